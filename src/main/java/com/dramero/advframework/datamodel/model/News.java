/*
 * Holds the title, teaser and URL a page supplies for sharing; the share texts are built from
 * these three fields.
 */
package com.dramero.advframework.datamodel.model;

/**
 * The share data a page hands over as JSON.
 */
public class News
{
	private String title;
	private String teaser;
	private String url;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTeaser()
	{
		return teaser;
	}

	public void setTeaser(String teaser)
	{
		this.teaser = teaser;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
}
