/*
 * Resolves framework classes to app-specific subclasses by naming: for a class X it looks for X
 * plus "Extended" in a configured package and falls back to X itself. It uses that lookup to build
 * intents and the web view client constructor.
 */
package com.dramero.advframework.util;

import android.content.Context;
import android.content.Intent;

import com.dramero.advframework.BaseWebViewActivity;
import com.dramero.advframework.FrameworkAppConfig;
import com.dramero.advframework.webview.AdvWebViewClient;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class ClassUtils
{
	String packageNameForExtendedClasses = null;

	public ClassUtils(String packageNameForExtendedClasses) {
		this.packageNameForExtendedClasses = packageNameForExtendedClasses;
	}
	
    /**
     * Example: with package "com.app" and BaseWebViewActivity the lookup is
     * "com.app.BaseWebViewActivityExtended"; a missing class prints a stack trace and returns the
     * argument.
     */
    public Class<?> getClass(Class<?> clazz) {
    	String extClassName = packageNameForExtendedClasses 
				+ "." + clazz.getSimpleName() + "Extended";
		Class<?> extendedClass = null;
		try {
			extendedClass = Class.forName(extClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			extendedClass = clazz;
		}
    	return extendedClass;
    }
    
    public Intent createIntent(Context context, Class<?> currentClass){
        return new Intent(context, this.getClass(currentClass));
    }
    
    
    /**
     * Get the WebViewClient constructor taking (BaseWebViewActivity, ArrayList),
     * using the extended class if one exists.
     */
    public static Constructor getWebViewClientConstructor() throws Exception {
        // Needs FrameworkAppConfig.classUtils set first; getConstructor finds only a public
        // constructor with exactly these two parameter types and throws otherwise.
        return FrameworkAppConfig.classUtils.getClass(AdvWebViewClient.class).getConstructor(BaseWebViewActivity.class, ArrayList.class);
	}
    
    
}
