/*
 * Declares callbacks a listener implements for favourites, button and admin-button visibility,
 * session details, named storage variables and the stored user profile; only the two getters
 * return values.
 */
package com.dramero.advframework.webview;

public interface FanreportJavaScriptListener {
	public void showButton(String returnValue, String buttonName);
	public void isFavorite(String returnValue, String originalUrl);
	public void getSessionInfos(String sessionId, String sessionName);
	public void addRemoveFavorite(String returnValue, String originalUrl);
	public void setAppStorageVariable(String variableName, String value);
	public String getAppStorageVariable(String variableName);
	public void saveUser(String userString);
	public void showAdminButton(boolean isAdmin, Integer buttonId);
	/**
	 * get the stored user profile
	 */
	public String getUserString();
}
