/*
 * Holder for one list of AFXTButton entries, null until setButtons runs.
 */
package com.dramero.advframework.datamodel.model;

import java.util.ArrayList;

public class ButtonsJson
{
	ArrayList<AFXTButton> buttons;

	public ArrayList<AFXTButton> getButtons()
	{
		return buttons;
	}

	public void setButtons(ArrayList<AFXTButton> buttons)
	{
		this.buttons = buttons;
	}
}
