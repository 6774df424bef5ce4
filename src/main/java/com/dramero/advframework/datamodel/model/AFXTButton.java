package com.dramero.advframework.datamodel.model;

import java.util.List;

/**
 * An entry of the buttons JSON. available lists URL parts of the pages that show the button, or
 * "ALL".
 */
public class AFXTButton
{
	public static final int BUTTON_EDIT = 1;
	public static final int BUTTON_DELETE_EVENTS = 2;
	public static final int BUTTON_REFRESH = 3;
	public static final int BUTTON_PROFILE = 4;

	private int id;
	private String text;
	private String action;
	private List<String> available;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public List<String> getAvailable()
	{
		return available;
	}

	public void setAvailable(List<String> available)
	{
		this.available = available;
	}
}
