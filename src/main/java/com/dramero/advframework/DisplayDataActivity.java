/*
 * Shows a read-only table of app version, device model, OS details and the installed data version,
 * built entirely in code. onCreate sets the generated TableLayout as content and enables the
 * action-bar Up button, which onOptionsItemSelected maps to finish. The data-version row comes
 * from the locally saved zip info JSON, or, when the info file isn't used, from a last-modified
 * timestamp in the package-named preferences.
 */
package com.dramero.advframework;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dramero.advframework.datamodel.parser.JSONParser;
import com.dramero.advframework.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Displays the app and device info and the version info of the installed data.zip
 */

public class DisplayDataActivity extends BaseActivity{
	/**
	 * Taken from the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanzState){
		super.onCreate(savedInstanzState);
		
		// BaseActivity.onCreate has already run, so the chosen locale is in effect when getString
		// resolves the row titles.
		setContentView(generateInfoTableView());
		
		// set the title of the activity
		setTitle(R.string.options_menu_info);
		
		// enable back button on titlebar
		getSupportActionBar().setHomeButtonEnabled(true);
		// Up is handled in onOptionsItemSelected by finishing this screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
     * Builds the info table in code, without a layout XML file.
     * @return Generated layout
     */
    private View generateInfoTableView(){

        // create layout as root
        TableLayout tbl = new TableLayout(this);

        tbl.setPadding(Tools.getPx(8), Tools.getPx(8), Tools.getPx(8), Tools.getPx(8));
        
        PackageManager manager = getPackageManager();
        
        // get the app version
        String appVersion = "";
        // If the package lookup fails, the version row shows an empty string.
        try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			appVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
       
        // get the device information
        String deviceModel = Build.MODEL + " " + Build.PRODUCT;
        
        // get the os data
         String deviceOS = "Android " + android.os.Build.VERSION.RELEASE +
        		 		   " (API Level: " + android.os.Build.VERSION.SDK + ")" + ", " + System.getProperty("os.name") +
        		 		    " " + System.getProperty("os.version");
                
        // create the view
        addTableRow(tbl, getString(R.string.info_app_version), appVersion);
        addTableRow(tbl, getString(R.string.info_device_model), deviceModel);
        addTableRow(tbl, getString(R.string.info_device_os), deviceOS);
        // A blank row serves as a spacer between the device rows and the data-version row.
        addTableRow(tbl, " ", " ");
       
        // show the zip creation date or version
        try {
        	// This flag picks the data-version source: the version field from the saved info JSON,
        	// or a formatted modification time.
        	if (FrameworkAppConfig.USES_INFO_ZIP_FILE) {
        		JSONParser jsonParser = new JSONParser();
	        	addTableRow(tbl, "Local zip Version", jsonParser.getLocalSavedZipInfoJson(this).getZipVersion());
	        	
        	} else {
	       		SharedPreferences sharedPrefs = this.getSharedPreferences(this.getPackageName(), 0);
		       	// Defaults to 0 when never stored, so the row then shows the epoch instant
		       	// formatted in the device time zone.
		       	long savedDataZipLastModified = sharedPrefs.getLong("data.zip.lastmodified", 0);
		       	String dateText = "";
		       	
		    	// Formats as day.month.year, hours:minutes:seconds on a 24-hour clock.
		    	SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
	        	dateText = df.format(new Date(savedDataZipLastModified));
		    	        	
	        	addTableRow(tbl, "Archive modified", dateText);
        	}
	       	        	
        } catch (Exception e) {
        	// A failure here drops only the data-version row; the device rows were already added.
        	Log.e(TAG, e.getMessage() + "");
        }
        
        // Column 1 holds the values; making it shrinkable lets long text such as the OS string
        // wrap within the screen width.
        tbl.setColumnShrinkable(1, true);
        
        // return generated layout
        return tbl;
    }
    
    /**
     * This method adds a row with a title and a text to the table
     * @param tl the table to add the row to
     * @param title the title of the content
     * @param text content text
     */
    private void addTableRow(TableLayout tl, String title, String text){
        // create the table row
        TableRow tr = new TableRow(this);

        // create view for key
        TextView key = new TextView(this);
        key.setPadding(Tools.getPx(6), Tools.getPx(6), Tools.getPx(6), Tools.getPx(6));
        // Sizes in sp, so the text follows the user's font-size setting.
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Multi-line so long titles wrap instead of being cut off.
        key.setSingleLine(false);
        key.setTypeface(null, android.graphics.Typeface.BOLD);
        key.setText(title);
        tr.addView(key);

        // create view for the text
        TextView value = new TextView(this);        
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        value.setSingleLine(false);
        value.setPadding(Tools.getPx(6), Tools.getPx(6), Tools.getPx(6), Tools.getPx(6));
        value.setText(text);
        tr.addView(value);

        // add the row to the view
        tl.addView(tr);
    }
    
    /**
     * Home finishes the activity, yet the call still falls through to the superclass so its own
     * handling runs too.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		break;
 	    }
    	
		return super.onOptionsItemSelected(item);
    }

}
