/*
 * Drives the photo and video upload path of SimpleWebViewActivity from end to end. askForPhoto
 * registers a camera for both capture actions and the media provider, then opens index.html. It
 * feeds the WebView client an AFXTPhoto link with id 42, type spielbericht and an optional
 * orientation parameter, and presses a picker button. The intent that button starts is answered
 * with a JPEG or a picked file. Once the page hands over its session through ANDROIDJSFUNCTIONS,
 * the tests check the recorded HTTPS request, the uploaded parts under AppHost.uploads, and the
 * toasts or dialogs. screen is set by askForPhoto, so every later helper needs askForPhoto to have
 * run first.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dramero.advframework.webview.JavaScriptFunctionsInterface;

import org.apache.commons.io.FileUtils;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Photo upload from the camera, through the stand-in upload API. */
public class MediaUploadTest extends AppTest {

	/**
	 * Set by askForPhoto; takePhoto, confirmPickedFile and pageSendsSession all read it.
	 */
	private SimpleWebViewActivity screen;

	/**
	 * Android's media provider, as far as the app uses it: it registers a file and hands back its
	 * URI, and tells the file of a picture or video picked or recorded.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static because the provider instance is created by Robolectric, not the test. A test
		 * must set it after the picker opens and before the app queries the content URI.
		 */
		static File pickedFile;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Any method name is answered the same way: arg is wrapped as a file URI under
			// EXTRA_STREAM, so the app gets back a URI for the path it passed.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Adds one row holding the picked file's path. addRow needs one value per column, so
			// this works only when the app projects a single column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { pickedFile.toString() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The page asks for a photo, the user takes one with the camera app. */
	private void takePhoto(String orientationParameter, int width, int height, Integer exifOrientation) throws Exception {
		Intent cameraIntent = askForPhoto(orientationParameter, R.id.btnMediaTakePicture);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
		// The JPEG is written at the EXTRA_OUTPUT path before the OK result arrives, as a camera
		// app would, so the file exists when the app handles the result.
		writeJpeg(new File(((Uri) cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, height, exifOrientation);
		shadowOf(screen).receiveResult(cameraIntent, Activity.RESULT_OK, null);
		AppHost.settle();
	}

	private Intent askForPhoto(String orientationParameter, int pickerButton) throws Exception {
		AppHost.installContent();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Camera";
		// A resolver for both capture actions makes the camera intents resolvable on the shadow
		// package manager.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		screen = AppHost.launch(SimpleWebViewActivity.class,
				new Intent(app, SimpleWebViewActivity.class).putExtra(BaseWebViewActivity.ARGUMENT_URI, "index.html"));

		// The afxt value is the Base64 form of the function name. A non-empty orientation
		// parameter is appended after the type.
		String link = "file://" + FrameworkAppConfig.getWWWDirFile(app, "index.html") + "?afxt="
				+ Base64.getEncoder().encodeToString("AFXTPhoto".getBytes(StandardCharsets.UTF_8)) + "&id=42&type=spielbericht"
				+ orientationParameter;
		// Calling shouldOverrideUrlLoading directly acts as the page navigating to the link, which
		// opens the media picker dialog.
		shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, link);
		ShadowDialog.getLatestDialog().findViewById(pickerButton).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	private static void writeJpeg(File photo, int width, int height, Integer exifOrientation) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank RGB image of the given size. Width greater than height makes it landscape in
		// pixels, which the orientation tests rely on.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		try (OutputStream out = new FileOutputStream(photo)) {
			if (exifOrientation == null) {
				out.write(jpeg.toByteArray());
			} else {
				// big-endian, as Android's ExifInterface writes it
				TiffOutputSet exif = new TiffOutputSet(TiffConstants.BYTE_ORDER_MOTOROLA);
				// Orientation goes in the root IFD and ISO 400 in the EXIF IFD; the ISO value lets
				// the tests check that EXIF survives the upload.
				exif.getOrCreateRootDirectory().add(TiffOutputField.create(TiffTagConstants.TIFF_TAG_ORIENTATION, exif.byteOrder, exifOrientation));
				exif.getOrCreateExifDirectory().add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_ISO, exif.byteOrder, 400));
				// The lossless rewrite keeps the encoded image data and only inserts the EXIF
				// segment.
				new ExifRewriter().updateExifMetadataLossless(jpeg.toByteArray(), out, exif);
			}
		}
	}

	/** The app hands back the media file as a content URI; the user confirms its upload. */
	private void confirmPickedFile(Intent request, String contentUri) {
		// The result carries the content URI as data, and the app resolves it through
		// MediaProvider.query to pickedFile.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(contentUri)));
		AppHost.settle();
		assertEquals(app.getString(R.string.titleReallyUploadMedia), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		AppHost.tap(DialogInterface.BUTTON_POSITIVE);
	}

	/** The page hands over its session, as the injected script asks it to. */
	private void pageSendsSession() {
		// The loaded script calls getSessionInfos; the test then calls the interface itself with
		// session id abc123 under the name PHPSESSID.
		assertTrue(shadowOf(screen.webView).getLastLoadedUrl().contains("ANDROIDJSFUNCTIONS.getSessionInfos("));
		((JavaScriptFunctionsInterface) shadowOf(screen.webView).getJavascriptInterface("ANDROIDJSFUNCTIONS")).getSessionInfos("abc123", "PHPSESSID");
		AppHost.awaitBackgroundTasks();
	}

	private String uploaded(String part) throws Exception {
		// Upload parts are read from uploads/1/<part>, where each part name is one field of the
		// first upload.
		return FileUtils.readFileToString(new File(AppHost.uploads, "1/" + part), StandardCharsets.UTF_8);
	}

	@Test
	public void portraitPhotoIsWrittenAndUploadedWithSession() throws Exception {
		takePhoto("&orientation=portrait", 60, 80, 1);
		assertFalse(screen.isFinishing());
		// The single file in the media directory is the photo the app kept after the camera
		// result; it is read before the upload.
		File written = FrameworkAppConfig.getMediaDirFile(app, null).listFiles()[0];
		pageSendsSession();

		// The session id is appended to the upload URL as a query parameter named after the
		// session name.
		assertTrue(AppHost.httpsRequests.contains("https://api.alpha-media.example/de/rest/media/upload/?PHPSESSID=abc123"));
		assertEquals("PHPSESSID=abc123", uploaded("query"));
		assertEquals("spielbericht", uploaded("filetag.type"));
		assertEquals("42", uploaded("filetag.row_id"));
		// Byte equality shows a portrait photo with orientation 1 is uploaded unchanged.
		assertArrayEquals(FileUtils.readFileToByteArray(written), FileUtils.readFileToByteArray(new File(AppHost.uploads, "1/file")));
		JpegImageMetadata exif = (JpegImageMetadata) Sanselan.getMetadata(new File(AppHost.uploads, "1/file"));
		assertEquals(400, exif.getExif().findField(ExifTagConstants.EXIF_TAG_ISO).getIntValue());
		assertEquals(app.getString(R.string.msgUploadSuccessful), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void landscapePhotoForPortraitPageShowsWrongOrientationAlert() throws Exception {
		// 80 by 60 pixels with orientation 1 is landscape while the page asks for portrait. The
		// alert shows, and no session is requested, so no upload starts.
		takePhoto("&orientation=portrait", 80, 60, 1);
		assertEquals(app.getString(R.string.titleWrongOrientation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(shadowOf(screen.webView).getLastLoadedUrl().contains("getSessionInfos"));
	}

	@Test
	public void photoForPageAskingNoOrientationIsUploaded() throws Exception {
		// EXIF orientation 6 asks for a 90 degree turn, so the 80 by 60 pixels become portrait.
		// The page asks for no orientation, so the photo is uploaded either way.
		takePhoto("", 80, 60, 6);
		pageSendsSession();
		assertEquals("42", uploaded("filetag.row_id"));
		// the pixels were turned, so the uploaded EXIF asks for no further turn
		JpegImageMetadata exif = (JpegImageMetadata) Sanselan.getMetadata(new File(AppHost.uploads, "1/file"));
		assertEquals(null, exif.getExif().findField(TiffTagConstants.TIFF_TAG_ORIENTATION));
	}

	@Test
	public void photoWithoutOrientationInfoAsksTheUserFirst() throws Exception {
		// Without an orientation tag the app cannot tell how the photo is turned, so it asks
		// whether the photo is landscape before going on.
		takePhoto("&orientation=landscape", 80, 60, null);
		assertEquals(app.getString(R.string.msgCorrectOrientationQuestion) + " "
				+ app.getString(R.string.CorrectOrientationQuestionLandscape) + "?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		AppHost.tap(DialogInterface.BUTTON_POSITIVE);

		// the upload API cannot be reached: the failure dialog shows
		try (ServerSocket closed = new ServerSocket(0)) {
			// Nothing listens on the port of a socket that was just closed, so a connection routed
			// through that proxy port is refused.
			System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		}
		pageSendsSession();
		assertEquals(app.getString(R.string.msgUploadNOTSuccessful), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void galleryPhotoIsConfirmedThenUploaded() throws Exception {
		Intent gallery = askForPhoto("&orientation=landscape", R.id.btnMediaPickPictureFromGallery);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// pickedFile is set after the picker opens and before the result arrives, because the
		// provider reads it only when the app queries the URI.
		MediaProvider.pickedFile = new File(app.getFilesDir(), "holiday.jpg");
		writeJpeg(MediaProvider.pickedFile, 80, 60, 1);
		confirmPickedFile(gallery, "content://media/external/images/media/7");
		pageSendsSession();
		assertEquals("42", uploaded("filetag.row_id"));
	}

	@Test
	public void recordedVideoIsConfirmedThenUploaded() throws Exception {
		Intent camera = askForPhoto("", R.id.btnMediaCaptureVideo);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		MediaProvider.pickedFile = new File(app.getFilesDir(), "goal.mp4");
		FileUtils.writeStringToFile(MediaProvider.pickedFile, "video bytes", StandardCharsets.UTF_8);
		confirmPickedFile(camera, "content://media/external/video/media/3");
		pageSendsSession();
		// The video bytes are uploaded unchanged and carry the same type tag as photos.
		assertEquals("video bytes", uploaded("file"));
		assertEquals("spielbericht", uploaded("filetag.type"));
	}
}
