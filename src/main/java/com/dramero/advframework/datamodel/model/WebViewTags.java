/*
 * Reads query parameters from URL strings: getValues collects every value of one named parameter,
 * and getValue returns the first of them or null. Before parsing, URLs for a fixed set of pages
 * have transition=push rewritten to transition=modal, so a transition lookup on those pages yields
 * modal. Only URLs containing the app's files directory or SERVER_BASE_URL, or starting with afxt,
 * are parsed; any other URL gives an empty list. A null URL or a parse failure also gives an empty
 * list, by way of the catch block.
 */
package com.dramero.advframework.datamodel.model;

import android.content.Context;

import com.dramero.advframework.FrameworkAppConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WebViewTags
{
	public static final String TRANSITION_VALUE_MODAL = "modal";
	public static final String TRANSITION_VALUE_PUSH = "push";
	public static final String TRANSITION_NAME = "transition";
	public static final String AFXT_NAME = "afxt";

	public static final String GOING_BACK_PUSH_TRANSITION = "GOING_BACK_PUSH_TRANSITION";

	public static ArrayList<String> getValues(String urlString, String name, Context c)
	{
		if (	urlString != null && (
				urlString.contains("analyse.html?") ||
				urlString.contains("news.html?") ||
				urlString.contains("teamderrunde.html?") ||
				urlString.contains("spielerderwoche.html?") ||
				urlString.contains("expertentipp.html?") ||
				urlString.contains("spielvorschaugallery.html?")))
		{
			// String.replace rewrites every occurrence, e.g. news.html?id=3&transition=push
			// becomes news.html?id=3&transition=modal.
			urlString = urlString.replace(TRANSITION_NAME + "=" + TRANSITION_VALUE_PUSH, TRANSITION_NAME + "=" + TRANSITION_VALUE_MODAL);
		}

		ArrayList<String> values = new ArrayList<String>();
		try
		{
			if (
					(
					 urlString != null &&
					 (
					  urlString.contains(FrameworkAppConfig.getFilesDirFile(c, null).toString())
					  ||
					  (FrameworkAppConfig.SERVER_BASE_URL != null && urlString.contains(FrameworkAppConfig.SERVER_BASE_URL))
					 )
					) || urlString.startsWith(WebViewTags.AFXT_NAME)
				)
			{
				URI uri = URI.create(urlString);
				// URLEncodedUtils.parse decodes the query as UTF-8 and keeps repeated names, so
				// ?tag=a&tag=b yields both a and b, in order.
				List<NameValuePair> parameters = URLEncodedUtils.parse(uri, "UTF-8");

				for (NameValuePair nameValuePair : parameters)
				{
					if (nameValuePair.getName().equals(name))
					{
						values.add(nameValuePair.getValue());
					}
				}
				return values;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return values;
	}

	public static String getValue(String urlString, String name, Context c)
	{
		// For ?tag=a&tag=b this returns a; when nothing matches it returns null.
		ArrayList<String> values = getValues(urlString, name, c);
		if (values != null && values.size() > 0)
		{
			return values.get(0);
		}
		return null;
	}

}
