/*
 * Holds three lists, of TabDef, Server and String values, behind public getters and setters; none
 * is initialized, so each getter returns null until its setter runs.
 */
package com.dramero.advframework.datamodel.model;

import java.util.ArrayList;

public class ConfigJson
{
	ArrayList<TabDef> tabs;
	ArrayList<Server> servers;
	ArrayList<String> refresh;

	public ArrayList<TabDef> getTabs()
	{
		return tabs;
	}

	public void setTabs(ArrayList<TabDef> tabs)
	{
		this.tabs = tabs;
	}

	public ArrayList<Server> getServers()
	{
		return servers;
	}

	public void setServers(ArrayList<Server> servers)
	{
		this.servers = servers;
	}

	public ArrayList<String> getRefresh()
	{
		return refresh;
	}

	public void setRefresh(ArrayList<String> refresh)
	{
		this.refresh = refresh;
	}
}
