/*
 * Builds the busy and progress overlays. Each implementation class and layout name sit in public
 * static fields that callers may replace. The layout name is resolved to a resource id in the
 * current activity's package, the class is instantiated, and initLayout is called with the id
 * before the dialog is returned.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.content.res.Resources;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.conf.CAPManager;

public class DialogFactory {

	/**
	 * These hold the stock classes, so the factories can tell whether a replacement has been set.
	 */
	private static final Class<? extends BusyDialog> DEFAULT_BUSY_DIALOG = DefaultBusyDialog.class;
	private static final Class<? extends ProgressDialog> DEFAULT_PROGRESS_DIALOG = DefaultProgressDialog.class;

	/**
	 * A replacement class must have a public constructor taking a single Context, or creation
	 * falls back to the default.
	 */
	public static Class<? extends BusyDialog> BUSY_DIALOG = DEFAULT_BUSY_DIALOG;
	public static String BUSY_DIALOG_LAYOUT = "default_busy_dialog";

	public static Class<? extends ProgressDialog> PROGRESS_DIALOG = DEFAULT_PROGRESS_DIALOG;
	public static String PROGRESS_DIALOG_LAYOUT = "default_progress_dialog";

	public static BusyDialog createBusyDialog(Context context, SizeManager eSize) {
		// getIdentifier returns 0 when no such layout exists, and initLayout then builds the
		// DefaultView.
		int layout = getLayout(context.getResources(), BUSY_DIALOG_LAYOUT);
		return createBusyDialog(context, layout,eSize);
	}

	public static BusyDialog createBusyDialog(Context context, int layout,
			SizeManager eSize) {
		BusyDialog busyDialog;
		// The identity check constructs the stock class directly and skips reflection.
		if (BUSY_DIALOG == DEFAULT_BUSY_DIALOG) {
			busyDialog = new DefaultBusyDialog(context);
		} else {
			try {
				// Any reflective failure, such as a missing constructor, is logged and replaced by
				// a DefaultBusyDialog.
				busyDialog = BUSY_DIALOG.getConstructor(Context.class)
						.newInstance(context);
			} catch (Exception e) {
				e.printStackTrace();
				busyDialog = new DefaultBusyDialog(context);
			}
		}
		busyDialog.initLayout(layout, eSize);
		return busyDialog;
	}

	public static ProgressDialog createProgressDialog(Context context, SizeManager eSize) {
		int layout = getLayout(context.getResources(), PROGRESS_DIALOG_LAYOUT);
		return createProgressDialog(context, layout, eSize);
	}

	public static ProgressDialog createProgressDialog(Context context,
			int layout, SizeManager eSize) {
		ProgressDialog progressDialog;
		if (PROGRESS_DIALOG == DEFAULT_PROGRESS_DIALOG) {
			progressDialog = new DefaultProgressDialog(context);
		} else {
			try {
				progressDialog = PROGRESS_DIALOG.getConstructor(Context.class)
						.newInstance(context);
			} catch (Exception e) {
				// Unlike the busy variant, the failure here is swallowed without being logged.
				progressDialog = new DefaultProgressDialog(context);
			}
		}
		progressDialog.initLayout(layout, eSize);
		return progressDialog;
	}
	
	public static int getTheme(Resources r, String name) {
		// Looks up a style resource in the current activity's package, returning 0 if it is
		// absent.
		return r.getIdentifier(name,
				"style", CAPManager.getCurrentActivity().getPackageName());
	}

	public static int getLayout(Resources r, String name) {
		return r.getIdentifier(name,
				"layout", CAPManager.getCurrentActivity().getPackageName());
	}
	
}
