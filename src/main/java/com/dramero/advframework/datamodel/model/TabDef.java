/*
 * Describes one tab with an id, tab and link strings, a tabitem path and a list of ColorDef
 * colors. Jackson fills navbar_color from the hyphenated JSON key navbar-color. getTabItemDrawable
 * loads the tabitem image from the assets directory that FrameworkAppConfig resolves.
 */
package com.dramero.advframework.datamodel.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dramero.advframework.FrameworkAppConfig;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TabDef
{
	private Integer id;
	private String tab;
	private String link;
	private String tabitem;
	@JsonProperty("navbar-color")
	private List<ColorDef> navbar_color;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getTab()
	{
		return tab;
	}

	public void setTab(String tab)
	{
		this.tab = tab;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public String getTabitem()
	{
		return tabitem;
	}

	public void setTabitem(String tabitem)
	{
		this.tabitem = tabitem;
	}

	public List<ColorDef> getNavbar_color()
	{
		return navbar_color;
	}

	public void setNavbar_color(List<ColorDef> navbar_color)
	{
		this.navbar_color = navbar_color;
	}

	public Drawable getTabItemDrawable(Context ctx)
	{
		String t = tabitem;
		// Everything up to and including "icons/" is cut, so "/icons/a.png" and "icons/a.png" both
		// become "a.png".
		if (tabitem != null && tabitem.contains("icons/"))
		{
			// indexOf finds the first icons/, so "x/icons/y/icons/a.png" becomes "y/icons/a.png".
			t = tabitem.substring(tabitem.indexOf("icons/") + "icons/".length());
		}
		// Drawable.createFromPath returns null when the file cannot be decoded, so callers get a
		// null drawable in that case.
		return Drawable.createFromPath(FrameworkAppConfig.getAssetsDirFile(ctx, t).toString());
	}

	@Override
	public String toString()
	{
		// navbar_color is not part of this text.
		return "TabDef [id=" + id + ", tab=" + tab + ", link=" + link + ", tabitem=" + tabitem + "]";
	}
}
