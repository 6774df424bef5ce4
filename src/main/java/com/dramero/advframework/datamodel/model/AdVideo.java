/*
 * Serializable holder for three lists of VideoUrl entries (prerolls, postrolls and invideos), each
 * null until its setter runs. FanVideo keeps one in its ads field, so serializing either one needs
 * the list elements to be Serializable too.
 */
package com.dramero.advframework.datamodel.model;

import java.io.Serializable;
import java.util.List;

public class AdVideo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private List<VideoUrl> prerolls;
	private List<VideoUrl> postrolls;
	private List<VideoUrl> invideos;

	public List<VideoUrl> getPrerolls()
	{
		return prerolls;
	}

	public void setPrerolls(List<VideoUrl> prerolls)
	{
		this.prerolls = prerolls;
	}

	public List<VideoUrl> getPostrolls()
	{
		return postrolls;
	}

	public void setPostrolls(List<VideoUrl> postrolls)
	{
		this.postrolls = postrolls;
	}

	public List<VideoUrl> getInvideos()
	{
		return invideos;
	}

	public void setInvideos(List<VideoUrl> invideos)
	{
		this.invideos = invideos;
	}
}
