package com.dramero.advframework.fanreport_de;

public final class BuildConfig {
	
    public final static boolean DEBUG = false;

}
