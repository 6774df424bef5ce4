/*
 * Holds one favourite league as five plain string fields with getters and setters, so an entry of
 * favorites.json can be mapped onto it field by field.
 */
package com.dramero.advframework.datamodel.entities;

/**
 * A favourite league as stored in favorites.json.
 */
public class FanreportFavoriteLiga
{
	private String shortname;
	private String longname;
	private String imageurl;
	/**
	 * The favourites tests match entries by this field alone: two leagues with the same leagueid
	 * count as one, even if their names differ.
	 */
	private String leagueid;
	private String stateurlcode;

	public String getShortname()
	{
		return shortname;
	}

	public void setShortname(String shortname)
	{
		this.shortname = shortname;
	}

	public String getLongname()
	{
		return longname;
	}

	public void setLongname(String longname)
	{
		this.longname = longname;
	}

	public String getImageurl()
	{
		return imageurl;
	}

	public void setImageurl(String imageurl)
	{
		this.imageurl = imageurl;
	}

	public String getLeagueid()
	{
		return leagueid;
	}

	public void setLeagueid(String leagueid)
	{
		this.leagueid = leagueid;
	}

	public String getStateurlcode()
	{
		return stateurlcode;
	}

	public void setStateurlcode(String stateurlcode)
	{
		this.stateurlcode = stateurlcode;
	}
}
