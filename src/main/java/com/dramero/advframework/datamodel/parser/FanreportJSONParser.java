/*
 * Keeps a JSON file of favorite leagues as an array of FanreportFavoriteLiga records and answers
 * whether a league is in it. initFavoriteJsonIfNecessary deletes an existing file once, tracked by
 * a reset key in shared preferences, then writes [] if no file is left. changeFavoritesJson and
 * isFavorite both parse the incoming league from a JSON string, read the whole file into a list
 * with the shared ObjectMapper, and match leagues by leagueid. changeFavoritesJson then rewrites
 * the file and shows a toast. Two private helpers send a form-encoded POST and read a 200 response
 * as a UTF-8 string.
 */
package com.dramero.advframework.datamodel.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.dramero.advframework.FrameworkAppConfig;
import com.dramero.advframework.R;
import com.dramero.advframework.datamodel.entities.FanreportFavoriteLiga;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class FanreportJSONParser
{

	static final String	LOG_TAG	= FanreportJSONParser.class
										.getSimpleName();

	/**
	 * Creates the streaming parsers over the favorites file, which the shared mapper then binds
	 * into lists.
	 */
	JsonFactory			jsonFactory;
	ObjectMapper		mapper	= new ObjectMapper();

	public FanreportJSONParser()
	{
		// ignore JSON fields that the model classes don't declare
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);

		this.jsonFactory = new JsonFactory();
	}

	/**
	 * Throws if favorite is not valid JSON or lacks shortname, longname, leagueid or stateurlcode,
	 * because JsonNode.get returns null for a missing key and asText then throws; both callers
	 * catch this and leave the file untouched.
	 */
	FanreportFavoriteLiga getFanreportFavoriteLiga(String favorite)
			throws Exception
	{
		JsonNode ligaNode = mapper.readTree(favorite);

		FanreportFavoriteLiga favLiga = new FanreportFavoriteLiga();
		favLiga.setShortname(ligaNode.get("shortname").asText());
		favLiga.setLongname(ligaNode.get("longname").asText());
		try
		{
			// imageurl is optional
			favLiga.setImageurl(ligaNode.get("imageurl").asText());
		} catch (NullPointerException npe)
		{
		}
		favLiga.setLeagueid(ligaNode.get("leagueid").asText());
		favLiga.setStateurlcode(ligaNode.get("stateurlcode").asText());

		return favLiga;
	}

	public static void initFavoriteJsonIfNecessary(Context ctx)
	{
		Log.e(LOG_TAG, "init json");

		// Mode 0 is MODE_PRIVATE, and the preferences file is named after the package.
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(),0);
		SharedPreferences.Editor editor=prefs.edit();

		File favoritesJson = FrameworkAppConfig.getRootDirFile(ctx, "favorites.json");

		//only reset once if necessary
		if(prefs.getString("reset", "").equals("")){
			Log.e("RESET","not resetted");

			//now reset if file exists
			if(favoritesJson.exists()){
				Log.e("RESET","file exists");
				if(favoritesJson.delete()){
					Log.e("RESET","resetted");
					editor.putString("reset", "resetted");
					editor.commit();
				}

			}else{
				Log.e("RESET","Nothing to reset");
				editor.putString("reset", "nothing-to-reset");
				editor.commit();
			}
		}else{
			Log.e("RESET","no reset necassary");
		}

		// Runs after the reset step, so a file deleted above is recreated at once as an empty
		// array.
		if (!favoritesJson.exists())
		{

			try
			{
				// The writer uses the platform default charset; any failure is only logged.
				FileOutputStream fOut = new FileOutputStream(favoritesJson);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);

				osw.write("[]");
				osw.flush();
				osw.close();
			} catch (Exception e)
			{
				Log.e(LOG_TAG, e.getMessage());
			}
		}
	}

	/**
	 * Adding does not check for an existing entry, so adding a league twice stores it twice.
	 * Removal takes out at most one element per call, so one of those duplicates remains.
	 */
	public void changeFavoritesJson(String favorite, boolean add,
			File favoritesJson, Context ctx)
	{
		try
		{
			FanreportFavoriteLiga favLiga = getFanreportFavoriteLiga(favorite);

			ArrayList<FanreportFavoriteLiga> favorites = null;
			if (favoritesJson.exists())
			{
				InputStream in = new FileInputStream(favoritesJson);
				JsonParser jp = jsonFactory.createJsonParser(in);
				// Unreadable file contents leave favorites null, and the empty list below replaces
				// them. For example, removing from a corrupt file leaves the file as [].
				try
				{
					favorites = mapper.readValue(jp,
							new TypeReference<ArrayList<FanreportFavoriteLiga>>()
							{
							});
				} catch (Exception e)
				{
				}
				jp.close();
				in.close();
			}

			if (favorites == null)
			{
				favorites = new ArrayList<FanreportFavoriteLiga>();
			}

			if (add && favLiga != null)
			{
				favorites.add(favLiga);
			} else
			{
				FanreportFavoriteLiga ligaToRemove = null;
				for (FanreportFavoriteLiga ffl : favorites)
				{
					// A stored entry without leagueid throws here; the catch below then logs it
					// and skips both the rewrite and the toast.
					if (ffl.getLeagueid().equals(favLiga.getLeagueid()))
					{
						ligaToRemove = ffl;
					}
				}
				favorites.remove(ligaToRemove);
			}

			// The whole list is serialized, and FileOutputStream without append truncates the file
			// before writing it.
			String jsonStrFavorites = mapper.writeValueAsString(favorites);
			FileOutputStream fOut = new FileOutputStream(favoritesJson);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(jsonStrFavorites);
			osw.flush();
			osw.close();

			// Toast.makeText needs a thread with a Looper; called from any other thread it throws
			// after the file is already written, and the catch logs it.
			if (add)
			{
				Toast.makeText(ctx, favLiga.getShortname() + " "
						+ ctx.getString(R.string.toastAddedToFavorites),
						Toast.LENGTH_SHORT).show();
			} else
			{
				Toast.makeText(ctx, favLiga.getShortname() + " "
						+ ctx.getString(R.string.toastRemovedFromFavorites),
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(LOG_TAG,
					"Problem manipulating JSON File for Favorites: "
							+ e.getMessage());
		}
	}

	/**
	 * Returns true only when a stored entry has the same leagueid. A missing or unreadable file,
	 * bad input or any exception gives false.
	 */
	public boolean isFavorite(String favorite, File favoritesJson)
	{

		boolean exists = false;

		try
		{
			FanreportFavoriteLiga favLiga = getFanreportFavoriteLiga(favorite);

			ArrayList<FanreportFavoriteLiga> favorites = null;
			if (favoritesJson.exists())
			{
				InputStream in = new FileInputStream(favoritesJson);
				JsonParser jp = jsonFactory.createJsonParser(in);
				try
				{
					favorites = mapper.readValue(jp,
							new TypeReference<ArrayList<FanreportFavoriteLiga>>()
							{
							});
				} catch (Exception e)
				{
				}
				jp.close();
				in.close();
			}

			if (favorites != null)
			{
				for (FanreportFavoriteLiga ffl : favorites)
				{
					if (ffl.getLeagueid().equals(favLiga.getLeagueid()))
					{
						exists = true;
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(LOG_TAG,
					"Problem manipulating JSON File for Favorites: "
							+ e.getMessage());
		}

		return exists;
	}

	/**
	 * Returns the body as UTF-8 text only for HTTP 200; a null URL, another status or any failure
	 * gives an empty string, never null.
	 */
	private String getJSONResponseForLogging(URL reqUrl, String reqUrlParams)
	{
		HttpURLConnection httpCon = null;
		String response = "";

		if (reqUrl != null)
		{
			httpCon = getJSONURLConnection(reqUrl, reqUrlParams);
		}

		try
		{
			if (httpCon != null)
			{
				// getResponseCode sends the request if it has not gone out yet.
				if (httpCon.getResponseCode() == java.net.HttpURLConnection.HTTP_OK)
				{
					InputStream in = httpCon.getInputStream();
					StringWriter writer = new StringWriter();
					IOUtils.copy(in, writer, "UTF-8");
					response = writer.toString();
					in.close();
				}
			}
		} catch (Exception e)
		{
		}

		return response;
	}

	/**
	 * Opens the connection and, when urlParameters is given, writes them as the POST body at once,
	 * so the caller only reads the response. Redirects are not followed, so a 3xx status ends as
	 * an empty result in getJSONResponseForLogging.
	 */
	private HttpURLConnection getJSONURLConnection(URL url, String urlParameters)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) url.openConnection();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		if (connection != null)
		{
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			try
			{
				connection.setRequestMethod("POST");
			} catch (ProtocolException e)
			{
				e.printStackTrace();
			}
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			connection.setUseCaches(false);
			if (urlParameters != null)
			{
				try
				{
					// Content-Length counts UTF-8 bytes, not characters: "a=ü" is 4 bytes for 3
					// characters.
					byte[] data = urlParameters.getBytes("utf-8");
					connection.setRequestProperty("Content-Length",
							"" + Integer.toString(data.length));
					DataOutputStream wr = new DataOutputStream(
							connection.getOutputStream());
					wr.write(data);
					wr.flush();
					// A failure while writing the body is swallowed, and the connection is still
					// returned.
					wr.close();
				} catch (IOException ioe)
				{
				}
			}
		}
		return connection;
	}
}
