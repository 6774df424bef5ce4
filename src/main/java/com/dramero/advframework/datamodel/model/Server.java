package com.dramero.advframework.datamodel.model;

/**
 * An entry of the "servers" list of the config JSON; links to these servers count as internal.
 */
public class Server
{
	private String server;

	public String getServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		this.server = server;
	}
}
