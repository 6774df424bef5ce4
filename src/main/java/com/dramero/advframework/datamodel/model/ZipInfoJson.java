/*
 * Jackson target for a JSON object with the keys ios-force-install-app-version,
 * android-force-install-app-version and zip-version, each kept as a String. The iOS value is bound
 * through its annotated field but has no getter or setter here.
 */
package com.dramero.advframework.datamodel.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ZipInfoJson
{
	@JsonProperty("ios-force-install-app-version")
	private String iosForceInstallAppVersion;
	@JsonProperty("android-force-install-app-version")
	private String androidForceInstallAppVersion;
	@JsonProperty("zip-version")
	private String zipVersion;

	public String getZipVersion()
	{
		return zipVersion;
	}

	public void setZipVersion(String zipVersion)
	{
		this.zipVersion = zipVersion;
	}

	public String getAndroidForceInstallAppVersion()
	{
		return androidForceInstallAppVersion;
	}

	public void setAndroidForceInstallAppVersion(String androidForceInstallAppVersion)
	{
		this.androidForceInstallAppVersion = androidForceInstallAppVersion;
	}
}
