/*
 * Serializable bundle for one video: playlist and share URLs, a title, an AdVideo holding its ad
 * lists, a skipad flag and an int skipadtimer. Every field is set through its setter, and until
 * then the getters return null, false or 0. Because ads is serialized with the rest, AdVideo must
 * stay Serializable.
 */
package com.dramero.advframework.datamodel.model;

import java.io.Serializable;

public class FanVideo implements Serializable
{

	private static final long serialVersionUID = 1L;
	private String playlisturl;
	private AdVideo ads;
	private String shareurl;
	private String title;
	private boolean skipad;
	private int skipadtimer;

	public String getPlaylisturl()
	{
		return playlisturl;
	}

	public void setPlaylisturl(String playlisturl)
	{
		this.playlisturl = playlisturl;
	}

	public AdVideo getAds()
	{
		return ads;
	}

	public void setAds(AdVideo ads)
	{
		this.ads = ads;
	}

	public String getShareurl()
	{
		return shareurl;
	}

	public void setShareurl(String shareurl)
	{
		this.shareurl = shareurl;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isSkipad()
	{
		return skipad;
	}

	public void setSkipad(boolean skipad)
	{
		this.skipad = skipad;
	}

	public int getSkipadtimer()
	{
		return skipadtimer;
	}

	public void setSkipadtimer(int skipadtimer)
	{
		this.skipadtimer = skipadtimer;
	}
}
