/*
 * Releases what a view tree holds on to, and separately clears tagged images. unbindReferences
 * walks the tree from the given view, or from the activity's content view when none is given. For
 * each view it nulls listeners, detaches background and image drawables and destroys WebViews, and
 * it empties each ViewGroup before descending into the children, then requests garbage collection.
 * unbindImageReferencesOnStop walks a tree and clears the drawable only on ImageViews that have a
 * non-empty String tag. Errors are swallowed throughout, so callers get no sign of a partial
 * unbind.
 */
package com.dramero.advframework.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.ArrayList;

public class UnbindReferences {

	public static void unbindReferences(Activity context, View v) {
		try {
			try {
				if(v == null){
					// With no view given, API 16 and above starts from the window's root view, so
					// the whole decor is unbound; older versions start from the content frame
					// only.
					if (Integer.valueOf(Build.VERSION.SDK)>=16) {
					      v = context.findViewById(android.R.id.content).getRootView();
					} else {
					      v = context.findViewById(android.R.id.content);
					}
				}
				if (v != null) {
					unbindViewReferences(v);
					if (v instanceof ViewGroup) {
						unbindViewGroupReferences((ViewGroup) v);
					}
				}
				System.gc();
			} catch (Throwable e) {

			}
		} finally {

		}
	}

	private static void unbindViewGroupReferences(ViewGroup view) {
		int nrOfChildren = view.getChildCount();

		// The children are copied first because removeAllViews empties the group, and after that
		// getChildAt could no longer reach them for the recursive unbind below.
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < nrOfChildren; i++) {
			View child = view.getChildAt(i);
			views.add(child);
		}

		try {
			view.removeAllViews();
		} catch (Throwable e) {

		}

		for (View v : views) {
			unbindViewReferences(v);
			if (v instanceof ViewGroup) {
				unbindViewGroupReferences((ViewGroup) v);
			}
		}
	}

	private static void unbindViewReferences(View view) {
		try {
			view.setOnClickListener(null);
		} catch (Throwable t) {

		}
		try {
			view.setOnCreateContextMenuListener(null);
		} catch (Throwable t) {

		}
		try {
			view.setOnFocusChangeListener(null);
		} catch (Throwable t) {

		}
		try {
			view.setOnKeyListener(null);
		} catch (Throwable t) {

		}
		try {
			view.setOnLongClickListener(null);
		} catch (Throwable t) {

		}
		try {
			view.setOnClickListener(null);
		} catch (Throwable t) {

		}
		setBackgroundToNull(view);
		if (view instanceof WebView) {
			((WebView)view).removeAllViews();
			((WebView)view).destroyDrawingCache();
			((WebView)view).destroy();
		}
	}

	
	public static  void setBackgroundToNull(View v) {
		Drawable d = v.getBackground();
		if (d != null)
			d.setCallback(null);

		if (v instanceof ImageView) {
			ImageView iv = (ImageView) v;
			d = iv.getDrawable();

			if (d != null)
				d.setCallback(null);
			iv.setImageDrawable(null);
			iv.setBackgroundDrawable(null);
		}

	}

	/******************************* Image surface ***************************************/
	public static void unbindImageReferencesOnStop(View view){
		// One catch wraps the whole loop, so an exception on one child skips that child's
		// remaining siblings at this level.
		try {
			if(view == null){
				return;
			}
			
			if(view instanceof ViewGroup) {
				int counter = ((ViewGroup) view).getChildCount();
				for(int i=0; i <counter; i++){
					View v = ((ViewGroup) view).getChildAt(i);
					if(v instanceof ViewGroup) {
						unbindImageReferencesOnStop(v);
					}else
						unbindDrawableOnStop(v);
				}
			}else{
				unbindDrawableOnStop(view);
			}
		}catch(Throwable t){

		}
	}

	private static void unbindDrawableOnStop(View iv){
		// Only ImageViews with a non-empty String tag lose their drawable; other tags are passed by.
		if (iv instanceof ImageView && iv.getTag() instanceof String && ((String)iv.getTag()).length() > 0) {
			((ImageView) iv).setImageDrawable(null);
		}
	}
	
}
