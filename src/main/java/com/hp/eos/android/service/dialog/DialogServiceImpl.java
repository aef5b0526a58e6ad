/*
 * Manages a busy overlay and a progress overlay attached to one root view, plus modal alerts.
 * initDialogService must run before any other call. startBusy and stopBusy are reference-counted
 * through counter, and isBusyShowing records whether the overlay is shown or about to be. All view
 * changes are posted to the UI thread, so each posted runnable rechecks that shared state before
 * acting. The last requested position and message are cached, so repeated startBusy calls only
 * touch the views when something changed.
 */
package com.hp.eos.android.service.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.android.view.StandardProgressMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public class DialogServiceImpl implements DialogService {

	private static final String TAG = DialogServiceImpl.class.getSimpleName();

	public final int CONFIRM_OK = 1;
	public final int CONFIRM_CANCEL = 0;

	public static int location = 0;

	private ProgressDialog progressDialogView;

	private BusyDialog busyDialogView;

	private SizeManager rootViewSize;

	/**
	 * Counts startBusy calls not yet matched by stopBusy. The overlay stays up while it is
	 * positive.
	 */
	public int counter;

	private ViewGroup rootView;
	
	/**
	 * Starts at a value setProgress can never produce, so the first update is never skipped.
	 */
	private int previousProgress = Integer.MIN_VALUE;

	private int oldYPosition = 0;

	private String oldTitle = null;
	
	private AtomicBoolean isBusyShowing = new AtomicBoolean(false);

	@Override
	public void initDialogService(ViewGroup rootView, SizeManager eSize) {
		this.rootView = rootView;
		busyDialogView = DialogFactory.createBusyDialog(CAPManager.getCurrentActivity(), eSize);
		progressDialogView = DialogFactory.createProgressDialog(CAPManager.getCurrentActivity(), eSize);
		// params is the field declared below. Field initializers run at construction, so it is
		// already set here.
		params.gravity = Gravity.CENTER;
		busyDialogView.setLayoutParams(params);
		progressDialogView.setLayoutParams(params);
		rootViewSize = eSize;
	}
	/**
	 * Full-size parameters make each overlay cover the whole root, so its touch swallowing blocks
	 * everything underneath.
	 */
	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT);

	@Override
	public boolean isShowing() {
		return counter > 0;
	}

	@Override
	public void startBusy(final String y, String messageStr) {
		// Blank messages become null, so "" and "  " count as the same title when compared below.
		final String message = StringUtils.trimToNull(messageStr);
		
		int yPosition;
		String tempY = y;
		// A null y resets the cached position and falls back to 30% of the root height.
		if(tempY == null){
			oldYPosition = 0;
			tempY = "30%";
		}
		
		PNum yNum = PNum.pnumWithObject(tempY);
		if (yNum.isNull()) {
			yPosition = oldYPosition;
		} else if (yNum.isPercentage()) {
			// A percentage is taken of the root height. For example, "30%" of 1920 pixels gives
			// 576.
			yPosition = (int) (yNum.value * rootViewSize.getSize().height / 100.0f);
		} else {
			// A plain number is treated as dips and converted to pixels.
			yPosition = OSUtils.dip2pix(yNum.value);
		}

		// The count rises even when the overlay is already visible, so each startBusy needs its
		// own stopBusy.
		counter++;

		// getAndSet makes exactly one caller take the first-show branch while the flag is false.
		if(isBusyShowing.getAndSet(true)){
			//already displaying busy
			if(oldYPosition == yPosition){
				if(!StringUtils.equals(oldTitle, message)){
					oldTitle = message;
					CAPManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							busyDialogView.setMessage(oldTitle);
						}
					});
				}
			}else{
				
				if(StringUtils.equals(oldTitle, message)){
					oldYPosition = yPosition;
					CAPManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							busyDialogView.setPosition(FrameLayout.LayoutParams.WRAP_CONTENT, oldYPosition);
						}
					});
				}else{
					oldYPosition = yPosition;
					oldTitle = message;
					CAPManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							busyDialogView.setMessage(oldTitle);
							busyDialogView.setPosition(FrameLayout.LayoutParams.WRAP_CONTENT, oldYPosition);
						}
					});
				}
			}
		}else{
			// The cached values are set before posting, so the runnable shows the latest request.
			oldYPosition = yPosition;
			oldTitle = message;
			
			CAPManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A stopAllBusy, or a stopBusy that reached zero, may have run before this
					// runnable. Bailing out here keeps the overlay from reappearing.
					if(!isBusyShowing.get()){
						return;
					}
					busyDialogView.setMessage(oldTitle);
					busyDialogView.setPosition(FrameLayout.LayoutParams.WRAP_CONTENT,oldYPosition);
					// Adding a view that already has a parent would throw, so it is attached only
					// once.
					if(busyDialogView.getParent() == null){
						rootView.addView(busyDialogView);
					}
				}
			});
		}
		
	}

	@Override
	public void stopBusy() {
		counter--;
		// Clamping keeps extra stopBusy calls from driving the count negative.
		if(counter < 0){
			counter = 0;
		}
		if(isBusyShowing.get()){
			// Only the call that brings the count to zero schedules removal, and that also removes
			// the progress overlay.
			if(counter == 0){
				CAPManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A startBusy made after this was posted keeps the overlay showing.
						if(counter > 0){
							return;
						}
						rootView.removeView(busyDialogView);
						rootView.removeView(progressDialogView);
						isBusyShowing.set(false);
					}
				});
			}
		}
	}

	

	@Override
	public void alert(String title, String message, String ok) {
		final String finalTitle = title;
		final String finalMessage = message;
		final String finalOk = ok;
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(CAPManager.getCurrentActivity());
				// The dialog cannot be dismissed by back or an outside tap, only by its button.
				dialog.setCancelable(false);
				dialog.create();
				dialog.setTitle(finalTitle);
				dialog.setMessage(finalMessage);
				dialog.setPositiveButton(finalOk,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
	}

	/**
	 * Built the same way as alert: the dialog is posted to the UI thread and the method returns at
	 * once.
	 */
	@Override
	public void alertAsync(String title, String message, String ok) {
		final String finalTitle = title;
		final String finalMessage = message;
		final String finalOk = ok;
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(CAPManager.getCurrentActivity());
				dialog.setCancelable(false);
				dialog.create();
				dialog.setTitle(finalTitle);
				dialog.setMessage(finalMessage);
				dialog.setPositiveButton(finalOk,
						new DialogInterface.OnClickListener() {

							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
	}

	@Override
	public void setProgress(float progress) {
		// Progress is a fraction scaled to whole percent. For example, 0.456 becomes 45.
		final int newProgress = (int)(progress * 100);
		// Updates that round to the same percent are dropped, which avoids posting redundant UI
		// work.
		if(newProgress == previousProgress){
			return;
		}
		previousProgress = newProgress;
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reaching 100 detaches the progress overlay. The busy overlay stays until
				// stopBusy.
				if (newProgress == 100) {
					rootView.removeView(progressDialogView);
				} else {
					progressDialogView.setProgress(newProgress);
					// The progress overlay is attached only while the busy overlay is up or
					// pending.
					if(isBusyShowing.get()){
						if (progressDialogView.getParent() == null) {
							rootView.addView(progressDialogView);
						}
					}
				}
			}
		});
	}

	@Override
	public ProgressMonitor createProgressMonitor() {
		// The monitor works on the same root and progress view as setProgress, so the two can
		// affect each other's display.
		return new StandardProgressMonitor(rootView,progressDialogView);
	}

	@Override
	public void stopAllBusy() {
		// Drops every outstanding startBusy at once. Unlike stopBusy, the posted removal does not
		// recheck the count.
		counter = 0;
		if(isBusyShowing.get()){
			CAPManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rootView.removeView(busyDialogView);
					rootView.removeView(progressDialogView);
					isBusyShowing.set(false);
				}
			});
		}
	}

	

}
