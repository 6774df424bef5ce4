/*
 * Lets a web page ask for a photo or video, obtains it from the camera or gallery, prepares it and
 * posts it to a server as a multipart form. Requests start in showPickMediaDialog, which creates a
 * MediaData and launches an activity with its intentId as the request code. onActivityResult takes
 * the result together with that MediaData, resolves the file path and, for photos, runs the
 * confirmation and orientation checks. processPhotoAndUpload downsamples, rotates and re-encodes
 * photos with their EXIF data, then parks the request in mediaDataWaitingForUpload while the page
 * is asked for session data. A later call to startPhotoUpload runs UploadPhotoTask, which streams
 * the file, reports progress and shows the outcome.
 */
package com.dramero.advframework.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.dramero.advframework.FrameworkAppConfig;
import com.dramero.advframework.R;
import com.dramero.advframework.webview.JavaScriptFunctionsInterface;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.jpeg.JpegDirectory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class MediaUploads {
	
	/**
	 * Resolves to the simple class name when the object is built and tags most of the error and
	 * warning logs in this class.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	
	/**
	 * Describes one media request from launch through upload. As an inner class, each instance
	 * belongs to one MediaUploads and adds itself to that object's pendingMediaRequests list as
	 * soon as it is constructed.
	 */
	public class MediaData {
		/**
		 * Stream that writeVideoToFileForJS hands to the native video post, which reads it to the
		 * end and then closes it.
		 */
		public InputStream transientStreamForVid;
		/**
		 * Absolute path of the file to upload. For camera photos it is the external temp file; for
		 * gallery picks and recorded videos it is the DATA column of the media store row. Photo
		 * uploads send the re-encoded copy in the media directory instead, while video uploads
		 * stream this path directly.
		 */
		public String transientFilePath;
		public String intentType;
		/**
		 * Action that launched the request. onActivityResult chooses its branch from it, so it is
		 * assigned before startActivityForResult.
		 */
		public String intent;
		/**
		 * type and row_id are sent back to the server as the form fields filetag.type and
		 * filetag.row_id, after the file data.
		 */
		public String type;
		public String row_id;
		/**
		 * Session name and id become the name=value query parameter of the upload URL, so both
		 * must be filled in before startPhotoUpload runs.
		 */
		public String sessionId;
		public String sessionName;
		/**
		 * Random request code from the picker dialog. It also names the temp files: id 12345 gives
		 * TmpMediaFiles/12345 on external storage and 12345 in the media directory.
		 */
		public int intentId;
		/**
		 * Clockwise degrees derived from the EXIF orientation tag by setExifRotation: 0, 90, 180
		 * or 270.
		 */
		public int rotation = 0;
		public int requiredOrientation = ORIENTATION_UNDEFINED;	   	//required orientation of image
		public int userDeclaredOrientation = ORIENTATION_UNDEFINED;	//orientation confirmed by the user
		public boolean isFromGallery;
		/**
		 * Tag, width and height read from the file. It is null when the metadata could not be
		 * read, and then only userDeclaredOrientation can decide the orientation.
		 */
		public ImageInformation actualOrientation;
		
		public MediaData(String row_id, 
						 String requiredOrientation, 
						 String type, 
						 int intentId,
						 boolean isFromGallery) {
			this.row_id = row_id;
			
			// Any string other than landscape or portrait, including null, leaves the requirement
			// undefined, and checkOrientationBeforeUpload then processes the photo without
			// checking it.
			if (requiredOrientation != null && requiredOrientation.equals("landscape")) 
				this.requiredOrientation = ORIENTATION_LANDSCAPE;
			else if (requiredOrientation != null && requiredOrientation.equals("portrait")) 
				this.requiredOrientation = ORIENTATION_PORTRAIT;
			this.type = type;
			this.intentId = intentId;
			this.isFromGallery = isFromGallery;
			// Registration happens in the constructor, so merely creating a MediaData adds it to
			// the shared list. processPhotoAndUpload removes it once it has been processed.
			synchronized(pendingMediaRequestsLock) {
				pendingMediaRequests.add(this);
			}
		}		
	}
	
	/**
	 * The single request awaiting session data. A new getSessionInfoBeforePhotoUpload call
	 * replaces it, so startPhotoUpload uploads only the latest one.
	 */
	public MediaData mediaDataWaitingForUpload = null;
	public Object pendingMediaRequestsLock = new Object(); 	//save media files before getting the API session data
	public ArrayList<MediaData> pendingMediaRequests = new ArrayList<MediaData>(); 	//save media files before getting the API session data
	
	/**
	 * Supplies resources, the package manager, the content resolver, the layout inflater and
	 * startActivityForResult for the intents launched here.
	 */
	private Activity context;
	private WebView webView;
	
	/** intent types */
	public static final String INTENT_TYPE_PICK_IMAGE = "image/*";
	public static final String INTENT_TYPE_PICK_VIDEO = "video/*";
	
	/**
	 * Longest side in pixels that getScaleFactor compares against. Photo decoding in
	 * processPhotoAndUpload uses its own limit of 1333 instead.
	 */
	final int PHOTO_TARGET_SIZE_PIXELS = 1600;
	
	/*
	 * Constructor
	 */
	public MediaUploads(Activity context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}
	
	/*
	 * Start uploading the photo to the server after we got the session info
	 */
	public void startPhotoUpload() {		
		// Uploads whatever mediaDataWaitingForUpload holds at call time, so its session fields
		// must already be set. AsyncTask.execute has to be called from the UI thread.
		new UploadPhotoTask(context, mediaDataWaitingForUpload).execute();  	    
	}
	
	public void getSessionInfoBeforePhotoUpload(MediaData md) {
		// Injects the page script that requests session data for the current URL. The MediaData is
		// then stored so startPhotoUpload can pick it up from the field.
		JavaScriptFunctionsInterface.injectFanreportGetSessionInfosJavaScript(this.webView, this.webView.getUrl());
		//we need the mediaData-Object when we got the session info, so we save it
		mediaDataWaitingForUpload = md;
	}
	
	private String getFanreportServerBaseUrl() {
		String 	result = null;
    	
    	// The application package name, compared ignoring case, selects one of four base URLs. Any
    	// other package logs an error and returns null. The upload URL then starts with the text
    	// null, the URL constructor rejects it, and the upload task reports failure.
    	if (context.getPackageName().equalsIgnoreCase("com.dramero.advframework.fanreport")) {
    		result = "https://api.alpha-media.example/at";
    		
    	} else if (context.getPackageName().equalsIgnoreCase("com.dramero.advframework.fanreport_de")) {
    		result = "https://api.alpha-media.example/de";
    		
    	} else if (context.getPackageName().equalsIgnoreCase("com.dramero.advframework.fanreport_at_regionalliga")) {
    		result = "https://api.beta-media.example/at";
    		
    	} else if (context.getPackageName().equalsIgnoreCase("com.dramero.advframework.fanreport_de_regionalliga")) {
    		result = "https://api.beta-media.example/de";
    		
    	} else {
    		Log.e(this.getClass().getName(), context.getPackageName() + " - wrong package name!");
    	}
    	
    	return result;
    }
	
	
	/*
	 * Not used here
	 */
	public void addRemoveFavorite(String returnValue, String originalUrl) {
		// Not used here
	}
	
	/*
	 * Not used here
	 */
	public void isFavorite (String returnValue, String originalUrl) {
		// Not used here
	}
	
	/*
	 * Not used here
	 */
	public void showButton(String returnValue, String buttonName) {
	}
	
	/*
	 * Not used here
	 */
	public void saveUser(String userString) {
		// not nessesary here
	}
	
	/*
	 * Not used here
	 */
	public String getUser() {
		// not nessesary here
		return null;
	}
	
	/*
	 * Not used here
	 */
	public void setAppStorageVariable(String variableName, String value) {
		//nothing to do here
	}
	
	/*
	 * Not used here
	 */
	public String getAppStorageVariable(String variableName) {
		//nothing to do here
		return null;
	}
	
	/**
	 * Posts a stream as a one-part multipart form with a fixed boundary, reading at most 32 KiB
	 * per chunk as sized by available(). The response code and message are fetched and then
	 * discarded. Exceptions are only logged, so the method returns nothing about the outcome.
	 */
	private void uploadVideoToServerNative(InputStream inputStream, String fileName) {
    	
    	String urlServer = "https://stage.gamma-media.example/media/upload.php";
    	
    	String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "0763374518542869157";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 32*1024;
    	
    	try
        {
               URL url = new URL(urlServer);
               HttpURLConnection connection = (HttpURLConnection) url.openConnection();
               connection.setDoInput(true);
               connection.setDoOutput(true);
               connection.setUseCaches(false);
               connection.setRequestMethod("POST");
               
               connection.setRequestProperty("Connection", "Keep-Alive");
               // The boundary is declared without hyphens. The body puts two in front of each
               // delimiter and adds two more after the final one.
               connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
               
               DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );

               outputStream.writeBytes(twoHyphens + boundary + lineEnd);
               outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName +"\"" + lineEnd);
              
               outputStream.writeBytes(lineEnd);

               // Chunk size follows available(). When it reports 0, the first read asks for 0
               // bytes, returns 0, and the loop writes nothing.
               bytesAvailable = inputStream.available();
               bufferSize = Math.min(bytesAvailable, maxBufferSize);
               buffer = new byte[bufferSize];

               // read file and write it into form...
               bytesRead = inputStream.read(buffer, 0, bufferSize);
               while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = inputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = inputStream.read(buffer, 0, bufferSize);
                    
               }

               outputStream.writeBytes(lineEnd);
               outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

               // Responses from the server (code and message)
               connection.getResponseCode();
               connection.getResponseMessage();

               inputStream.close();
               outputStream.flush();
               outputStream.close();

        }
        catch (Exception e)
        {
               e.printStackTrace();
               Log.e(LOG_TAG, "Upload Problem: " + e.getMessage());
        }
    	
    	
    }
    
	/**
	 * returns full filepath for a file on sdcard
	 */
	public String getTempMediaPathSDCard(int fileId) {
		// Builds TmpMediaFiles at the external storage root, creating it on first use, and names
		// the file by the request id alone. Id 77 gives <root>/TmpMediaFiles/77.
		File f = new File(Environment.getExternalStorageDirectory() + File.separator + "TmpMediaFiles");
	    if(!f.exists()) f.mkdirs();
	    return new File(f, String.valueOf(fileId)).toString();
	}
	
	/**
	 * returns full filepath for a file in the app's media directory
	 */
	private String getTempMediaPathForJS(MediaData md, String filePrefix) {
		// A prefix, when given, goes before the id, so prefix thumb_ and id 42 give thumb_42.
		// Every call in this class passes null, which yields just the id.
		String fileName = String.valueOf(md.intentId);
		if (filePrefix != null) {
			fileName = filePrefix + fileName;
		}
	    // The directory comes from FrameworkAppConfig. The processed photo is written here and
	    // later uploaded from this same path, so both sides must build the name the same way.
	    return FrameworkAppConfig.getMediaDirFile(context.getApplicationContext(), fileName).toString();
	}
	
	/**
	 * Shows a dialog for choosing between taking a picture or video or using
	 * picture or video from gallery
	 */
	public void showPickMediaDialog(final String rowId, 
									final String orientation, 
									final String type,
									String mediaType) {
		// Each button builds a fresh MediaData with a new random id, so every tap registers a new
		// pending request before its intent is launched. isFromGallery is false for the two camera
		// buttons and true for the two gallery buttons.
		final Dialog dialog = new Dialog(context);
		final Random rand = new Random();
	    LayoutInflater li = context.getLayoutInflater();
	    View v= li.inflate(R.layout.media_picker, null);
	    ((Button)v.findViewById(R.id.btnMediaTakePicture)).setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	  takePicture(new MediaData(rowId, orientation, type, Math.abs(rand.nextInt()), false));	
	    	  dialog.cancel();
	      }
	    });
	    ((Button)v.findViewById(R.id.btnMediaPickPictureFromGallery)).setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  pickPictureFromFiles(new MediaData(rowId, orientation, type, Math.abs(rand.nextInt()), true));	
		    	  dialog.cancel();
		      }
		});
	    ((Button)v.findViewById(R.id.btnMediaCaptureVideo)).setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  captureVideo(new MediaData(rowId, orientation, type, Math.abs(rand.nextInt()), false));
		    	  dialog.cancel();
		      }
		    });
	    ((Button)v.findViewById(R.id.btnMediaPickVideoFromGallery)).setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  pickVideoFromFiles(new MediaData(rowId, orientation, type, Math.abs(rand.nextInt()), true));
		    	  dialog.cancel();
		      }
		    });

	    // Only the two photo buttons get the orientation hint added to their labels. This matches
	    // the orientation check, which runs only for photos.
	    if (orientation != null && orientation.equals("portrait")) {
	    	((Button)v.findViewById(R.id.btnMediaTakePicture)).setText(((Button)v.findViewById(R.id.btnMediaTakePicture)).getText() + " " + context.getString(R.string.mediaUploadOnlyPortrait));
	    	((Button)v.findViewById(R.id.btnMediaPickPictureFromGallery)).setText(((Button)v.findViewById(R.id.btnMediaPickPictureFromGallery)).getText() + " " + context.getString(R.string.mediaUploadOnlyPortrait));
	    } else if (orientation != null && orientation.equals("landscape")) {
	    	((Button)v.findViewById(R.id.btnMediaTakePicture)).setText(((Button)v.findViewById(R.id.btnMediaTakePicture)).getText() + " " + context.getString(R.string.mediaUploadOnlyLandscape));
	    	((Button)v.findViewById(R.id.btnMediaPickPictureFromGallery)).setText(((Button)v.findViewById(R.id.btnMediaPickPictureFromGallery)).getText() + " " + context.getString(R.string.mediaUploadOnlyLandscape));
	    }
	    
    	dialog.setContentView(v);
    	
    	dialog.setTitle(R.string.dialogTitleMediaUpload);
    	dialog.show();
	}
	
	private void takePicture(MediaData md) {
		// The action is recorded before launch because onActivityResult later picks its branch
		// from it.
		md.intent = MediaStore.ACTION_IMAGE_CAPTURE;
		if (!isIntentAvailable(md.intent)) {
			Toast.makeText(context, R.string.toastNoPictureCameraAppFound, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(md.intent);
		// The camera writes its output to the temp file named by intentId. onActivityResult
		// rebuilds that same path instead of reading the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getTempMediaPathSDCard(md.intentId))));
		context.startActivityForResult(intent, md.intentId);
	}
	
	private void pickPictureFromFiles(MediaData md) {
		md.intent = Intent.ACTION_PICK;
		Intent photoPickerIntent = new Intent(md.intent);
		// Storing the MIME type lets onActivityResult tell an image pick from a video pick, since
		// both use ACTION_PICK.
		md.intentType = INTENT_TYPE_PICK_IMAGE;
		photoPickerIntent.setType(md.intentType);
		context.startActivityForResult(photoPickerIntent, md.intentId);
	}
	
	private void captureVideo(MediaData md) {
		md.intent = MediaStore.ACTION_VIDEO_CAPTURE;
		if (!isIntentAvailable(md.intent)) {
			Toast.makeText(context, R.string.toastNoVideoCameraAppFound, Toast.LENGTH_LONG).show();
			return;
		}
		// EXTRA_DURATION_LIMIT is given in seconds, so 2*60 caps a recording at two minutes.
		// Quality 0 selects the low-quality setting.
		Intent intent = new Intent(md.intent);
		//limit length
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 2*60);
		//low quality to reduce filesize
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		context.startActivityForResult(intent, md.intentId);		
	}
	
	private void pickVideoFromFiles(MediaData md) {
		md.intent = Intent.ACTION_PICK;
		Intent videoPickerIntent = new Intent(md.intent);
		md.intentType = INTENT_TYPE_PICK_VIDEO;
		videoPickerIntent.setType(md.intentType);
		context.startActivityForResult(videoPickerIntent, md.intentId);				
	}
	
	/**
	 * Reports whether at least one installed activity handles the bare action with the default
	 * category. Camera launches check this first, so a missing app yields a toast rather than an
	 * ActivityNotFoundException from startActivityForResult.
	 */
	public boolean isIntentAvailable(String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
			packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * Dispatches on md.intent. Image picks, video captures and video picks resolve the file path
	 * through the content resolver and then ask for confirmation. Camera photos use the known temp
	 * path and go straight to the orientation check. Exceptions, such as a null returned intent,
	 * are logged, and out-of-memory errors are caught and printed.
	 */
	public void onActivityResult(MediaData md, Intent mediaReturnedIntent) {
        try {
            if (md.intent.equals(Intent.ACTION_PICK) && md.intentType != null && md.intentType.equals(INTENT_TYPE_PICK_IMAGE)){ 
            	//it is our bitmap
            	Uri _uri = mediaReturnedIntent.getData();
                // Projects only the DATA column, so getString(0) yields the file path of the
                // picked image. moveToFirst expects the query to have found the row.
                Cursor cursor = context.getContentResolver().query(_uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
                cursor.moveToFirst();
                md.transientFilePath = cursor.getString(0);
                cursor.close();
                
                // true marks a photo, so confirming leads to the orientation check rather than
                // straight to processing.
                buildAlertMessageReallyUploadPickedFile(md, true);
            } else if (md.intent.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            	
            	// The returned intent is not consulted because EXTRA_OUTPUT fixed where the camera
            	// saved the photo.
            	md.transientFilePath = getTempMediaPathSDCard(md.intentId);
            	checkOrientationBeforeUpload(md);
            	
            } else if (md.intent.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
            	//it is video
            	
            	Uri _uri = mediaReturnedIntent.getData();
                Cursor cursor = context.getContentResolver().query(_uri, new String[] { android.provider.MediaStore.Video.VideoColumns.DATA }, null, null, null);
                cursor.moveToFirst();
                md.transientFilePath = cursor.getString(0);
                cursor.close();
                
                buildAlertMessageReallyUploadPickedFile(md, false);
            
            } else if(md.intent.equals(Intent.ACTION_PICK) && md.intentType != null && md.intentType.equals(INTENT_TYPE_PICK_VIDEO)){
            	//it is video
            	Uri _uri = mediaReturnedIntent.getData();
                Cursor cursor = context.getContentResolver().query(_uri, new String[] { android.provider.MediaStore.Video.VideoColumns.DATA }, null, null, null);
                cursor.moveToFirst();
                md.transientFilePath = cursor.getString(0);
                cursor.close();
                buildAlertMessageReallyUploadPickedFile(md, false);
            } 
        } catch (Exception e) {
        	
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
            
        } catch(OutOfMemoryError e1) {
			
			e1.printStackTrace();

		}           
    }
	
	  /**
	   * Maps the EXIF tag to clockwise degrees: 3 gives 180, 6 gives 90, 8 gives 270, and any
	   * other positive tag gives 0. A tag of 0 or below also sets 0. When actualOrientation is
	   * null, md.rotation keeps its previous value.
	   */
	  private void setExifRotation(MediaData md) throws Exception
	  {
		    int rotation = 0;
		    if(md.actualOrientation != null) {
			    if (md.actualOrientation.orientation > 0) {
				    switch(md.actualOrientation.orientation)
				    {
				      case 3:
				        rotation = 180;
				        break;    
				      case 6:
					    rotation = 90;
					    break;    
				      case 8:
					    rotation = 270;
					    break;
				      default:
					    rotation = 0;
					    break;
					    }
			    }
	
			    md.rotation = rotation;
		    }
	  }
	    
	  /**
	   * Only informs the user; the photo is not processed.
	   */
	  private void buildAlertMessageWrongOrientation(){
			 final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			   builder.setTitle(R.string.titleWrongOrientation).setMessage(R.string.msgWrongOrientation)
			         .setCancelable(true)
			         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			             public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
			            	 dialog.cancel(); 
			             } 
			         });
			   final AlertDialog alert = builder.create();
			   // The flag is set on the window before show(), so the dialog opens full screen.
			   alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					               	  	  WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			   alert.show(); 	
	 }
	 
	  /**
	   * Shown from onPostExecute when the upload task did not get a 2xx response.
	   */
	  private void buildAlertMessageUploadNOTSuccessful(){
			 final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			   builder.setMessage(R.string.msgUploadNOTSuccessful)
			         .setCancelable(true)
			         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			             public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
			            	 dialog.cancel(); 
			             } 
			         });
			   final AlertDialog alert = builder.create();
			   alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					               	  	  WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			   alert.show(); 	
	 }
	  
	  /**
	   * Codes shared by requiredOrientation, userDeclaredOrientation and getPortraitOrLandscape. 0
	   * means no requirement or unknown.
	   */
	  private static int ORIENTATION_UNDEFINED = 0;
	  private static int ORIENTATION_PORTRAIT = 1;
	  private static int ORIENTATION_LANDSCAPE = 2;
	    
	  /*
	   * Determines if image is portrait or landscape.
	   */
	  private int getPortraitOrLandscape(MediaData md){
		  int imgorientation = ORIENTATION_UNDEFINED;
		  
		  if (md != null && md.actualOrientation != null) {
			  if (md.actualOrientation.orientation == 6 || 
				  md.actualOrientation.orientation == 8) {
				  // 90 or 270 degrees values returned in the exif orientation tag of the file
				  // now we look at the width and height, since these are taken after
				  // the rotation  to find the orientation of the image 
				  if (md.actualOrientation.width > md.actualOrientation.height) {
					  imgorientation = ORIENTATION_PORTRAIT;
				  } else {
					  imgorientation = ORIENTATION_LANDSCAPE;
				  }
			  } else if ( md.actualOrientation.orientation == 1 || 
					      md.actualOrientation.orientation == 3){
				  // 0 or 180 degree values returned in the exif orientation tag of the file
				  // now we look at the width and height for the orientation
				  if (md.actualOrientation.width < md.actualOrientation.height) {
					  imgorientation = ORIENTATION_PORTRAIT;
				  } else {
					  imgorientation = ORIENTATION_LANDSCAPE;
				  }
			  } else if (md.actualOrientation.orientation == 0) {
				  //in the case of no orientation we look at the width and height of the image
				  if (md.actualOrientation.width > md.actualOrientation.height) {
					  imgorientation = ORIENTATION_LANDSCAPE;
				  } else {
					  imgorientation = ORIENTATION_PORTRAIT;
				  }
			    }
			  } else if (md.userDeclaredOrientation != ORIENTATION_UNDEFINED){
				  imgorientation = md.userDeclaredOrientation;
		  }
		    return imgorientation;
	  }
	  
	  
	  /**
	   * this crops a photo so that it is either landscape (ratio: 1,77) or portrait (ratio: 0,565)
	   * @param bitmap
	   * @return
	   */
	  private Bitmap cropBitmapForFanreportLandscapeRatio(Bitmap bitmap) {
		  
		  // Center-crops so the short-to-long ratio lands near 0.565, whichever way the bitmap is
		  // turned. Ratios from 0.515 to 0.615 are left alone. Example: 4000x3000 has ratio 0.75,
		  // which is too high. The factor 0.565/0.75 = 0.753 gives a new short side of 2260, cut
		  // from y=370, leaving 4000x2260. A failure during cropping returns the input.
		  Bitmap tmpImg = null;
		  float targetRatio = 0.565f;
		  
		  try{
			  
			  // Height over width; inverting values above 1 makes the test independent of
			  // orientation, so 3000x4000 becomes 0.75 just like 4000x3000.
			  float ratio = (float)bitmap.getHeight() / (float)bitmap.getWidth();
			  //if picture is rotated, we normalize to landscape at this step
			  if (ratio > 1) ratio = 1 / ratio;
			  //we accept +-5% from target ratio
			  if ((ratio < (targetRatio -0.05)) || (ratio > (targetRatio + 0.05))) { 				                        
	              
				  //if bitmap is too landscape (e.g camera photos)
	              if (ratio > targetRatio) {
	            	  //we cut height
	            	  float factor = (float) targetRatio / (float) ratio;
	            	  // The short side shrinks by the factor while the long side stays whole; the
	            	  // offset centers the kept band.
	            	  int newSize = (int) (Math.min(bitmap.getWidth(), bitmap.getHeight()) * factor);
	            	  if (bitmap.getWidth() >= bitmap.getHeight()) {
	            		  tmpImg = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight()- newSize)/2, bitmap.getWidth(), newSize); 
	            	  } else {
	            		  tmpImg = Bitmap.createBitmap(bitmap, (bitmap.getWidth()- newSize)/2, 0, newSize, bitmap.getHeight());
	            	  }
		              
	              } else {
	            	  //we cut width
	            	  float factor = (float) ratio / (float) targetRatio;
	            	  // A ratio that is too low keeps the short side and trims the long one.
	            	  // 1000x500 has ratio 0.5 and factor 0.885, giving a new long side of 884 cut
	            	  // from x=58, which leaves 884x500.
	            	  int newSize = (int) (Math.max(bitmap.getWidth(), bitmap.getHeight()) * factor);
	            	  if (bitmap.getWidth() >= bitmap.getHeight()) {
	            		  tmpImg = Bitmap.createBitmap(bitmap, (bitmap.getWidth()- newSize)/2, 0, newSize, bitmap.getHeight()); 
	            	  } else {
	            		  tmpImg = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight()- newSize)/2, bitmap.getWidth(), newSize);
	            	  }
	              }
			  } 				  
		  } catch (Exception e) {
			  Log.e(LOG_TAG, "Error cropping image: " + e.getMessage());
		  } catch(OutOfMemoryError e) {
			  e.printStackTrace();
		  }
		  // The input is returned unchanged when no crop was needed or creating the crop failed.
		  // The source is not recycled here, so a caller that receives a new bitmap still owns the
		  // old one.
		  if (tmpImg == null) tmpImg = bitmap;
		  
		  return tmpImg;
		 
	  }
		
	  /**
	   * Rotates about the center with filtering. createBitmap computes the new bounds, so a
	   * 90-degree turn of 2000x1500 yields 1500x2000. The source is recycled when a new bitmap
	   * results, so callers must use only the returned one. 0 degrees or a null bitmap pass
	   * through unchanged.
	   */
	  private Bitmap rotateBitmap(Bitmap b, int degrees) {
	        if (degrees != 0 && b != null) {
	            Matrix m = new Matrix();
	            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
	            try {
	                Bitmap b2 = Bitmap.createBitmap(
	                        b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	                if (b != b2) {
	                    b.recycle();
	                    b = b2;
	                }
	            } catch (OutOfMemoryError ex) {
	                // We have no memory to rotate, pass the error on
	            	throw ex;
	            }
	        }
	        return b;
	    }
	  
	  /**
	   * Loads EXIF data into md, derives rotation and orientation, then processes the photo or
	   * stops at a dialog. Without a requirement the photo is processed at once. With one, a
	   * contrary known orientation shows the wrong-orientation alert, a matching one is processed,
	   * and an unknown one makes the user confirm. It runs on the UI thread, from onActivityResult
	   * or a dialog click.
	   */
	  private void checkOrientationBeforeUpload(final MediaData md) throws Exception{
		  // A null result, when metadata cannot be read, leaves the orientation undefined unless
		  // the user has already declared one.
		  ImageInformation imi = readImageInformation(new File(md.transientFilePath));
		  md.actualOrientation = imi;
		  int orientation = ORIENTATION_UNDEFINED;
		  
		  setExifRotation(md);
		  
		  // this works for regular landscape and portrait photos and photos with orientation tags,
		  // but if the user rotated an actual photo without metadata, we cannot get proper results
		  // here. We will have to ask the user if this was done... 
		  orientation = getPortraitOrLandscape(md);
		  
		  boolean correctOrientation = true;
		    if (md.requiredOrientation == ORIENTATION_PORTRAIT || 
		        md.requiredOrientation == ORIENTATION_LANDSCAPE)  {
		    	if (orientation != ORIENTATION_UNDEFINED) {
		    		if (md.requiredOrientation == ORIENTATION_LANDSCAPE) {
		    			if (orientation == ORIENTATION_PORTRAIT) {
		    				//wrong orientation
	    					correctOrientation = false;
	    				}
		    		} else if (md.requiredOrientation == ORIENTATION_PORTRAIT) {
		    			if (orientation == ORIENTATION_LANDSCAPE) {
		    				//wrong orientation
		    				correctOrientation = false;
		    			}
		    		}
		    		
		    		if (correctOrientation) {
		    			processPhotoAndUpload(md);
		    		} else {
		    			buildAlertMessageWrongOrientation();		    				
		    		}
		    	} else {
	    			//no orientation info in exif -> ask user
	    			buildAlertMessageAskIfCorrectOrientation(md);
		    	}
		    } else {
		    	processPhotoAndUpload(md);
		    }
	  }
	  
	  /**
	   * For photos, reads the EXIF set, decodes a downsampled bitmap, straightens it by
	   * md.rotation and writes it as JPEG with the EXIF copied back into the media directory.
	   * Videos skip all of that and are later uploaded from their original path. Both then leave
	   * pendingMediaRequests and start the session-info request. An exception before that point is
	   * only logged, and no upload follows.
	   */
	  private void processPhotoAndUpload(MediaData md) {
		  try {
			  File f = new File(md.transientFilePath);
			  Log.e("Process", f.exists() + "  -  " + md.transientFilePath);
			  TiffOutputSet exifImageData = null;
			  // md.intent holds the very constant assigned in captureVideo, so the reference
			  // comparison matches video captures. Video picks are recognised by their MIME type
			  // instead.
			  if (md.intent != MediaStore.ACTION_VIDEO_CAPTURE && !INTENT_TYPE_PICK_VIDEO.equals(md.intentType)){ //it is bitmap 
					
					// EXIF data
					try {
						// Read from the original file before it is rewritten. A failure leaves
						// exifImageData null, and the photo is then saved without EXIF data.
						exifImageData = getSanselanOutputSet(f);
					} catch(Exception e) {
						//there may be not exif data
						e.printStackTrace();
						Log.w(LOG_TAG, "" + e.getMessage());
					}
					
					if (f.exists())		// image is too large so we first determine size of the image and scale it down
				    {
					    InputStream in = new FileInputStream(f);
					    BitmapFactory.Options otmp = new BitmapFactory.Options();
					    // Bounds-only decoding fills outWidth and outHeight without allocating
					    // pixels. A second stream is opened below because this one has been
					    // consumed.
					    otmp.inJustDecodeBounds = true;
					    
					    BitmapFactory.decodeStream (in, null, otmp);
					    in.close();
					         
					    // halve the sample size until the longer side stays near the target size
					    int scale = 1;
					    int photoTargetSize = 1333;
					    // Example: a 4000x3000 photo gives 4000/1/2 = 2000 >= 1333, so scale
					    // becomes 2. Then 4000/2/2 = 1000 ends the loop, and the photo decodes at
					    // 2000x1500. A 2000-pixel side stays at scale 1, because 1000 is already
					    // below 1333.
					    while((Math.max(otmp.outWidth, otmp.outHeight)/scale/2) >= photoTargetSize) {
					        scale*=2;
					    }
					    BitmapFactory.Options o = new BitmapFactory.Options();
				        o.inSampleSize = scale;
				        in = new FileInputStream(f);
				        // Decoding can return null for unreadable data. rotateBitmap passes null
				        // through, and the write then fails inside its own catch, which deletes
				        // the target file.
				        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o);
				        in.close();
				        
				        if (md.rotation > 0) {
				        	bitmap = rotateBitmap(bitmap, md.rotation);
				        	// the pixels now stand upright, so the copied EXIF must not turn them again
				        	if (exifImageData != null) {
				        		exifImageData.removeField(TiffConstants.TIFF_TAG_ORIENTATION);
				        	}
				        }
				        
				        // Written to the media path named by intentId, which UploadPhotoTask reads
				        // for photos.
				        writeBitmapToFileForJS(bitmap, md, exifImageData);
				    }
			  } 
			  // Both the photo and the video path reach this point, so a processed request is no
			  // longer pending.
			  pendingMediaRequests.remove(md);
			  //we upload after getting the session info
			  getSessionInfoBeforePhotoUpload(md);
          
          } catch (Exception e) {
              e.printStackTrace();
              Log.e(LOG_TAG, "" + e.getMessage());
          }
	  }
	  
	    /**
	     * Confirmation before processing a picked or recorded file. photo true routes to the
	     * orientation check, false goes straight to processing. No closes the dialog without
	     * processing.
	     */
	    private void buildAlertMessageReallyUploadPickedFile(final MediaData md, final boolean photo){
		   final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		   builder.setTitle(R.string.titleReallyUploadMedia).setMessage(R.string.msgReallyUploadMedia)
		         .setCancelable(false)
		         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		             public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
		            	 
		            	 try {
		            		 if (photo) 
		            			 checkOrientationBeforeUpload(md);
		            		 else
		            			 processPhotoAndUpload(md);
		            	 } catch (Exception e) {
		            		 e.printStackTrace();
		            		 Log.e(LOG_TAG, e.getMessage());
		            	 }
		            	 dialog.cancel();
		             } 		        
		   })
		   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			   public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
		    		 dialog.cancel();
			   }
		   });
		   AlertDialog alert = builder.create();
		   
		   alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			               	  	  WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		   alert.show();  
		  
	   }
	  
	  /**
	   * Used when a requirement exists but the image gives no usable orientation; the message
	   * names the required orientation. Yes records the requirement as the user's declaration and
	   * processes the photo directly, without repeating the check.
	   */
	  private void buildAlertMessageAskIfCorrectOrientation(final MediaData md) {
		   final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		   
		   String msg = context.getString(R.string.msgCorrectOrientationQuestion);
		   
		   if (md.requiredOrientation == ORIENTATION_LANDSCAPE) {
			   msg += " " + context.getString(R.string.CorrectOrientationQuestionLandscape) + "?";
		   } else if (md.requiredOrientation == ORIENTATION_PORTRAIT) {
			   msg += " " + context.getString(R.string.CorrectOrientationQuestionPortrait) + "?";
		   }
		   
		   builder.setTitle(R.string.titleCorrectOrientationQuestion).setMessage(msg)
		         .setCancelable(false)
		         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		             public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
		            	 
		            	 //correct user declared orientation
		            	 md.userDeclaredOrientation = md.requiredOrientation;
		            	 
		            	 processPhotoAndUpload(md); 
		            	 dialog.cancel();
		             } 		        
		   })
		   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			   public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
		    		 dialog.cancel();
			   }
		   });
		   AlertDialog alert = builder.create();
		   
		   alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			               	  	  WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		   alert.show();  
		  
	   }	

	 
	/**
	 * Hands the transient stream to the native multipart post and names the part after intentId.
	 * Errors are logged here and inside that post.
	 */
	private void writeVideoToFileForJS(MediaData md) {
		
		try {
			
			uploadVideoToServerNative(md.transientStreamForVid, String.valueOf(md.intentId));
		    
		} catch (Exception e) {
			e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
		}


    }
	
	/**
	 * Copies an inputstream to an outputstream and closes both afterwards
	 */
	private void copy(InputStream fis, OutputStream fos) {
	    

	    // Reads in 65535-byte blocks until end of stream. finally closes both streams even after a
	    // read or write failure, and a failed close is printed without stopping the other close.
	    try {
	        byte[] buffer = new byte[0xFFFF];
	        for (int len; (len = fis.read(buffer)) != -1;)
	        	fos.write(buffer, 0, len);
	    } catch (IOException e) {
	        System.err.println(e);
	    } finally {
	        if (fis != null){
	            try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        if (fos != null){
	            try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    }
	}
	
	/**
	 * Re-encodes the bitmap as JPEG at quality 90. This drops the original metadata, so the saved
	 * EXIF set is written back afterwards through copyExifData.
	 */
	private void writeBitmapToFileForJS(Bitmap bitmap, MediaData md, TiffOutputSet exifImageData) {
		
		try {
			
			// A file left from the same id is overwritten.
			File f = new File(getTempMediaPathForJS(md, null));
			
			FileOutputStream fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();

			//put exif data back to file
			if (exifImageData != null) {
				copyExifData(exifImageData, f);
			}
		    
		} catch (Exception e) {
			e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
			// no earlier photo may be uploaded in place of this one
			new File(getTempMediaPathForJS(md, null)).delete();
		}


    }
	
	  /**
	    * calculates the scale factor of the pic for the upload
	    * 
	    * @param p bitmap size
	    * @return
	    */
	   private float getScaleFactor(Point p) {
	       // Returns the longest side divided by 1600, but never less than 1. 3200x2400 gives 2.0,
	       // 800x600 gives 0.5 and therefore 1, and 0x0 keeps 1.
	       float result = 1;
	       int sizePx = Math.max(p.x, p.y);
	       
	       if (sizePx > 0)
	    	   result = ((float) sizePx) / ((float) this.PHOTO_TARGET_SIZE_PIXELS);
	       
	       if (result > 1)
	           return result;
	       else
	    	   return 1;
	   }
	
	/**
     * copies all exif data from an exif set to a file
     * 
     * @param sourceSet
     * @param target
     */
    private void copyExifData(TiffOutputSet sourceSet, File target) {
        // Rewrites the JPEG's EXIF losslessly through a sibling file ending in .tmp. Fields from
        // every source directory replace same-tag fields in the target set, then the new file is
        // written, the target deleted and the temp renamed onto it. Errors from reading, writing
        // or I/O are only printed. finally deletes whatever temp file is left.
        final String TEMPORARY_FILE_EXTENSION = ".tmp";

        String targetFilePath = target.getAbsolutePath() + TEMPORARY_FILE_EXTENSION;

        File tempFile = null;
        OutputStream os = null;
        try {

            tempFile = new File(targetFilePath);
            TiffOutputSet targetSet = getSanselanOutputSet(target);
            // A target without directories gets a new set in the source's byte order, so the
            // copied values keep their encoding.
            if (targetSet.getDirectories().isEmpty())
                targetSet = new TiffOutputSet(sourceSet.byteOrder);

            // Ensures the target has an EXIF directory before the merge.
            targetSet.getOrCreateExifDirectory();
            List<?> sourceDirectories = sourceSet.getDirectories();

            for (int i = 0; i < sourceDirectories.size(); i++) {
                TiffOutputDirectory sourceDir = (TiffOutputDirectory)sourceDirectories.get(i);

                // Matches directories by type. A directory the target set refuses comes back null
                // and is skipped.
                TiffOutputDirectory targetDir = getOrCreateExifDirectory(targetSet, sourceDir);
                if (targetDir == null)
                    continue;

                List<?> fields = sourceDir.getFields();
                for (int j = 0; j < fields.size(); j++) {
                    TiffOutputField field = (TiffOutputField)fields.get(j);

                    // Removing first leaves one copy of each tag, and the source value replaces
                    // the target's.
                    targetDir.removeField(field.tagInfo);
                    targetDir.add(field);
                }
            }

            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            new ExifRewriter().updateExifMetadataLossless(target, os, targetSet);
            os.close();
            os = null;

            // The temp takes the target's name only after the old file has been deleted. If the
            // delete fails, finally removes the temp and the target keeps its previous content.
            if (target.delete()) {
                tempFile.renameTo(target);
            }
        } catch (ImageReadException e) {
            e.printStackTrace();
        } catch (ImageWriteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (IOException ioe) {
            }
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
                tempFile = null;
            }
        }

    }
    
    /**
     * Returns a writable copy of the file's EXIF fields. When the file has no metadata or no EXIF
     * block, it returns an empty set. Metadata of a kind other than JPEG fails the cast with a
     * ClassCastException, which reaches the caller.
     */
    private static TiffOutputSet getSanselanOutputSet(File jpegImageFile) throws IOException, ImageReadException, ImageWriteException {

        TiffOutputSet outputSet = null;

        // note that metadata might be null if no metadata is found.
        final IImageMetadata metadata = Sanselan.getMetadata(jpegImageFile);
        final JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
        if (null != jpegMetadata) {
            // note that exif might be null if no Exif metadata is found.
            final TiffImageMetadata exif = jpegMetadata.getExif();

            if (null != exif) {
                // TiffImageMetadata class is immutable (read-only).
                // TiffOutputSet class represents the Exif data to write.
                //
                // Usually, we want to update existing Exif metadata by
                // changing
                // the values of a few fields, or adding a field.
                // In these cases, it is easiest to use getOutputSet() to
                // start with a "copy" of the fields read from the image.
                outputSet = exif.getOutputSet();
            }
        }

        // if file does not contain any exif metadata, we create an empty
        // set of exif metadata. Otherwise, we keep all of the other
        // existing tags.
        if (null == outputSet) {
            outputSet = new TiffOutputSet();
        }

        return outputSet;
    }

    /**
     * Returns the target directory of the source's type, adding an empty one if needed. It returns
     * null when the set refuses the addition.
     */
    private static TiffOutputDirectory getOrCreateExifDirectory(TiffOutputSet outputSet,
            TiffOutputDirectory outputDirectory) {
        TiffOutputDirectory exifDirectory = outputSet.findDirectory(outputDirectory.type);

        if (null != exifDirectory) {
            return exifDirectory;
        }

        exifDirectory = new TiffOutputDirectory(outputDirectory.type);
        try {
            outputSet.addDirectory(exifDirectory);
        } catch (ImageWriteException e) {
            return null;
        }

        return exifDirectory;
    }
	
	  /**
	   * Reads the EXIF orientation tag and the JPEG frame size through ImageMetadataReader. Any
	   * exception while reading is logged as a warning and yields null.
	   */
	  private ImageInformation readImageInformation(final File imageFile)
	  {
		  ImageInformation i = null;
		  try
		  {		      
		    Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
		    Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
		    JpegDirectory jpegDirectory = metadata.getDirectory(JpegDirectory.class);
		    int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION); //1 , 3 , 6 or 8 is regular image
		    // Width and height are the frame as stored, before any EXIF rotation. This is why
		    // getPortraitOrLandscape reverses their meaning for tags 6 and 8.
		    int width = jpegDirectory.getImageWidth();
		    int height = jpegDirectory.getImageHeight();
		    i = new ImageInformation(orientation, width, height);
		  }
		  catch (Exception e)
		  {
		    Log.w(LOG_TAG, "Could not get orientation: " + e.getMessage());
		  }
		  return i;
		}

	  /**
	   * Holds an immutable tag and stored dimensions. toString prints width x height and then the
	   * tag, for example 4000x3000,6.
	   */
	  public static class ImageInformation {
	    public final int orientation;
	    public final int width;
	    public final int height;

	    public ImageInformation(int orientation, int width, int height) {
	      this.orientation = orientation;
	      this.width = width;
	      this.height = height;
	    }

	    @Override public String toString() {
	      return String.format("%dx%d,%d", width, height, orientation);
	    }
	  }
		
	/**
	 * The task uploads a photo to the server. This is done in the background and after a successfull
	 * upload a toast-message will be shown.
	 */
    private class UploadPhotoTask extends AsyncTask<Void, Integer, Boolean>{
    	
    	/**
    	 * Created in the constructor on the caller's thread and shown in onPreExecute, which runs
    	 * on the UI thread.
    	 */
    	ProgressDialog progressDialog;
    	MediaData mediaData;
    	
    	/*
		 * Constructor
		 */
		public UploadPhotoTask(final Context ctx, MediaData mediaData) {
			
			this.mediaData = mediaData;
			progressDialog = new ProgressDialog(ctx);
		}
	
		@Override
	    protected void onPreExecute() { 
    	    progressDialog.setIndeterminate(false);
    	    // A maximum of 100 matches the percentages sent by publishProgress.
    	    progressDialog.setMax(100);
    	    progressDialog.setCancelable(false);
    	    // The button dismisses the dialog and cancels the task with interruption.
    	    // doInBackground checks isCancelled() between chunks and stops writing. AsyncTask then
    	    // calls onCancelled instead of onPostExecute, so neither result message appears.
    	    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancel(true);
				}
    	    });
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	progressDialog.show();  
	    }
		    
	    /**
	     * Builds the multipart body on a worker thread: the file part, then the type and row_id
	     * fields, then the closing delimiter, reporting percent progress per chunk. Photos send
	     * the processed JPEG from the media directory; videos send the original file. Returns true
	     * only for a 2xx status. An exception before the status is read leaves the code at 0.
	     */
	    protected Boolean doInBackground(Void ... nothing) {
    	    	
    	    	int serverResponseCode = 0;
    	    	
    	    	// Session name and id form the single query parameter: name sid and id abc give
    	    	// ?sid=abc. Both are appended exactly as they are.
    	    	String urlServer = getFanreportServerBaseUrl() + "/rest/media/upload/?" + mediaData.sessionName + "=" + mediaData.sessionId;
    	    	        
    	        String lineEnd = "\r\n";
    	        String twoHyphens = "--";
    	        // A new random long gives each request its own boundary.
    	        String boundary = String.valueOf(new Random().nextLong());
    	        int bytesRead, bytesAvailable, bufferSize;
    	        byte[] buffer;
    	        int maxBufferSize = 32*1024;
    	       
    	        try
    	        {
    	       	     	      
    		          File f = new File(mediaData.transientFilePath);
    		          Log.e("File", f.exists() + "  -  " + mediaData.transientFilePath);
    		          
    		          // The original file is opened first even for photos. The photo branch closes
    		          // it and switches to the processed copy. If the original is missing, the
    		          // constructor throws and the task returns false.
    		          InputStream inputStream = new FileInputStream(new File(mediaData.transientFilePath));
    		          URL url = new URL(urlServer);
    		          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    		          connection.setDoInput(true);
    		          connection.setDoOutput(true);
    		          connection.setUseCaches(false);
    		          connection.setRequestMethod("POST");
    		          connection.setRequestProperty("Connection", "Keep-Alive");
    		          
    		          DataOutputStream outputStream;
    		          
    		          if (mediaData.intentType != INTENT_TYPE_PICK_VIDEO && mediaData.intent != MediaStore.ACTION_VIDEO_CAPTURE) {
    			          // Photos go as a part with the fixed filename Image and an image/jpeg
    			          // Content-Type. Videos go as a form-data part with the filename Video
    			          // and no type header.
    			          connection.setRequestProperty("content-type", "multipart/form-data; boundary=" + boundary);
    		        	  outputStream = new DataOutputStream( connection.getOutputStream() );
    		              
    		              outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    		              
    		              inputStream.close();
    		              // Reopened on the processed JPEG that writeBitmapToFileForJS wrote for
    		              // the same intentId.
    		              inputStream = new FileInputStream(getTempMediaPathForJS(mediaData, null));
    		        	  outputStream.writeBytes("Content-Disposition: file; name=\"file\"; filename=Image");
    			  		  outputStream.writeBytes(lineEnd + "Content-Type: image/jpeg" + lineEnd + lineEnd);
    			  		  
    			  	  } else {
    		              connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    		              
    		              outputStream = new DataOutputStream(connection.getOutputStream());
    		              outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    		        	  outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"Video\"" + lineEnd + lineEnd);
    			  	  } 
    		          	 
    		          // read file and write it into form...
    		          
    		          bytesAvailable = inputStream.available();
    		          
    		          // Chunks are capped at 32768 bytes. The buffer is sized from the first
    		          // available() call; for a file that value only shrinks as reading goes on,
    		          // so later reads fit the buffer.
    		          bufferSize = Math.min(bytesAvailable, maxBufferSize);
    		          buffer = new byte[bufferSize];
    		         			          
    		          bytesRead = inputStream.read(buffer, 0, bufferSize);
    		          // total is the file size from the first available() call. Progress is
    		          // 100*uploaded/total: 32768 of 500000 bytes gives 6 percent. An empty file
    		          // makes the first read return 0, so neither the loop nor the division runs.
    		          long total = bytesAvailable;
    		          long alreadyUploaded = 0;
    		          while (bytesRead > 0)
    		          {
    		                  // A cancel leaves the loop early, and the trailing fields and
    		                  // closing delimiter are then skipped.
    		                  if (isCancelled()) break;
    		                  outputStream.write(buffer, 0, bytesRead);
    		                  alreadyUploaded = alreadyUploaded + bytesRead;
    		                  
    		                  publishProgress((int) (100 * alreadyUploaded / total));
    		                  Log.e("BYTES", ""+alreadyUploaded);
    		                  
    		                  bytesAvailable = inputStream.available();
    		                  bufferSize = Math.min(bytesAvailable, maxBufferSize);
    		                  bytesRead = inputStream.read(buffer, 0, bufferSize);
    		                  
    		          }
    		          Log.e("UPLOAD", ""+total);

    		          
    		          if (!isCancelled()) {
	    		          outputStream.writeBytes(lineEnd);
	    		          outputStream.writeBytes(twoHyphens + boundary + lineEnd);
	    		          // Each extra field follows its own delimiter line, then its header, a
	    		          // blank line and its value. The last delimiter ends with two hyphens.
	    		          outputStream.writeBytes("Content-Disposition: form-data; name=\"filetag.type\"" + lineEnd + lineEnd);
	    				  outputStream.writeBytes(mediaData.type + lineEnd);
	    		          outputStream.writeBytes(twoHyphens + boundary + lineEnd);
	    		          outputStream.writeBytes("Content-Disposition: form-data; name=\"filetag.row_id\"" + lineEnd + lineEnd);
	    				  outputStream.writeBytes(mediaData.row_id + lineEnd);
	    		        	
	    				  outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
    		          }

    		          inputStream.close();
    		          // Responses from the server (code and message)
    		          serverResponseCode = connection.getResponseCode();
    		          String serverResponseMessage = connection.getResponseMessage();
    		          Log.e("Response from Server", serverResponseCode + " - " + serverResponseMessage);
    		          outputStream.flush();
    		          outputStream.close();
    		          InputStream response = connection.getInputStream();
    		          BufferedReader rd = new BufferedReader(new InputStreamReader(response));
    		          String line;
    		          Log.e("HIII", "1");
    		          // Drains the response body line by line into the message string.
    		          while((line = rd.readLine()) != null) 
    		          {
    		        	  serverResponseMessage = serverResponseMessage + line;
    		          }
    		          Log.e("HIII", "2");
    		          response.close();
    		   } catch (Exception e) {

    			   e.printStackTrace();
    			   Log.e(LOG_TAG, "Upload Problem: " + e.getMessage());
                 
    		   }
    	       
    	        // return true if response code is 2** (e.g 200, 201)
    	        if ((serverResponseCode / 100) == 2) {
    	        	return true;
    	        } else {
    	        	return false;
    	        }
    	    }
	    
	    @Override
         protected void onPostExecute(Boolean success) {
	    	 
	    	  // Runs on the UI thread after a run that was not cancelled. The dialog is dismissed
	    	  // only if it is still showing.
	    	  if (progressDialog.isShowing()){
                   progressDialog.dismiss();
              }
	    	  if (success.booleanValue()) {
	    		  //Show a toast-message if upload was successful
	    		  Toast.makeText(context, context.getString(R.string.msgUploadSuccessful), Toast.LENGTH_SHORT).show();
	    	  } else {
	    		  //Show AlertDialog if upload was NOT successful
	    		  buildAlertMessageUploadNOTSuccessful();
	    	  }
	      }
	    
	      @Override
          protected void onProgressUpdate(Integer... progress) {
	      	super.onProgressUpdate(progress);
	      	// Skips the update once the activity is finishing, so the dialog is not touched while
	      	// its window goes away.
	      	if (!context.isFinishing()) {
	      		progressDialog.setProgress(progress[0]);
	      	}
          }
    }	 
	     
}
