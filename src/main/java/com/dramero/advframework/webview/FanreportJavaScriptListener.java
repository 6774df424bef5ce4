package com.dramero.advframework.webview;

public interface FanreportJavaScriptListener {
	public void showButton(String name, String param1);
	public void isFavorite(String url, String statusCallback);
	public void getSessionInfos(String username, String userPass);
	public void addRemoveFavorite(String url, String status);
	public void setAppStorageVariable(String name, String param1);
	public String getAppStorageVariable(String name);
	public void saveUser(String user);
	public void showAdminButton(boolean visible, Integer buttonId);
	/**
	 * get the stored user profile
	 */
	public String getUser_2();
}
