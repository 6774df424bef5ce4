package com.dramero.advframework.datamodel.model;

/**
 * A language the project offers, with the config JSON file that holds its content.
 */
public class SupportedLanguage
{
	private String name;
	private String twoLetterCode;
	private String configJsonFileName;

	public SupportedLanguage(String name, String twoLetterCode, String configJsonFileName)
	{
		this.name = name;
		this.twoLetterCode = twoLetterCode;
		this.configJsonFileName = configJsonFileName;
	}

	public String getName()
	{
		return name;
	}

	public String getTwoLetterCode()
	{
		return twoLetterCode;
	}

	public String getConfigJsonFileName()
	{
		return configJsonFileName;
	}
}
