/*
 * Provides a dialog in the alert_PopupDialog theme that, after the default back handling, calls an
 * optional back listener, together with a Builder that gathers title, message, button texts with
 * their listeners, a custom view and a cancelable flag. Builder.create inflates dialog_common,
 * fills in whatever was set and hides each part left unset, while createCustomView wraps a view
 * supplied by the caller. Both finish with setDialogStyle, which makes the window match the screen
 * width minus side padding and wrap its content in height.
 */
package com.pelroria.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eos.android.R;

public class PopupDialog extends Dialog {

	public static interface OnBackListener {
		public void onBack();
	}

	private OnBackListener onBackListener;

	public PopupDialog(Context context) {
		super(context, R.style.alert_PopupDialog);
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	};

	public void setOnBackListener(OnBackListener listener) {
		this.onBackListener = listener;
	}

	/**
	 * The listener runs after the default handling and is called whether or not the dialog was
	 * cancelable, so it also fires when the dialog stays open.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		if (this.onBackListener != null) {
			this.onBackListener.onBack();
		}
	}

	/**
	 * 构造器
	 * 
	 * @ClassName: Builder
	 */
	public static class Builder {

		private Context context;

		private String message;

		/**
		 * This is assigned only inside create(), so setContentGravity needs create() to have run
		 * first.
		 */
		private TextView content;

		private String title;

		private String confirmButtonText;

		private OnClickListener confirmButtonClickListener;

		private String cancelButtonText;

		private OnClickListener cancelButtonClickListener;

		/**
		 * Defaults to false, so dialogs from create() cannot be cancelled by back or an outside
		 * touch unless setCancelable(true) is called; createCustomView ignores this flag.
		 */
		private boolean isCancleAble;

		private View contentView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return
		 */

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setCancelable(boolean isCancleAble) {
			this.isCancleAble = isCancleAble;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * 
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.confirmButtonText = (String) context.getText(positiveButtonText);
			this.confirmButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the positive button text and it's listener
		 * 
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.confirmButtonText = positiveButtonText;
			this.confirmButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 * 
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.cancelButtonText = (String) context.getText(negativeButtonText);
			this.cancelButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button text and it's listener
		 * 
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.cancelButtonText = negativeButtonText;
			this.cancelButtonClickListener = listener;
			return this;
		}

		/**
		 * Acts on the already built content view and returns void, so it cannot be chained like
		 * the setters.
		 */
		public void setContentGravity(int gravity) {
			this.content.setGravity(gravity);
		}

		/**
		 * Create the custom dialog
		 */
		public PopupDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final PopupDialog dialog = new PopupDialog(context);
			View layout = inflater.inflate(R.layout.dialog_common, null);
			dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			// The separator line shows only when both buttons have text; a missing button on
			// either side hides it.
			View btnLine = layout.findViewById(R.id.dialog_btn_line);
			if (!TextUtils.isEmpty(confirmButtonText)) {
				((TextView) layout.findViewById(R.id.btn_confirm))
						.setText(confirmButtonText);

				// The click only calls the listener with the dialog and BUTTON_POSITIVE; the
				// dialog is not dismissed unless the listener does it.
				if (confirmButtonClickListener != null) {
					layout.findViewById(R.id.btn_confirm).setOnClickListener(
							new View.OnClickListener() {

								public void onClick(View v) {
									confirmButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.btn_confirm).setVisibility(View.GONE);
				btnLine.setVisibility(View.GONE);
			}
			// set the cancel button
			if (!TextUtils.isEmpty(cancelButtonText)) {
				((TextView) layout.findViewById(R.id.btn_cancel)).setText(cancelButtonText);
				// As with confirm, the dialog stays open unless the listener dismisses it; the
				// listener receives BUTTON_NEGATIVE.
				if (cancelButtonClickListener != null) {
					layout.findViewById(R.id.btn_cancel).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									cancelButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.btn_cancel).setVisibility(View.GONE);

				btnLine.setVisibility(View.GONE);
			}
			// without any button text, show the confirm button to dismiss the dialog
			if (TextUtils.isEmpty(confirmButtonText)
					&& TextUtils.isEmpty(cancelButtonText)) {
				// With neither button text set, both buttons were hidden above, so confirm is
				// shown again with its layout text and made to dismiss the dialog.
				layout.findViewById(R.id.btn_confirm).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.btn_confirm).setOnClickListener(
						new View.OnClickListener() {

							public void onClick(View v) {
								dialog.dismiss();
							}
						});
			}

			// set the content message
			content = ((TextView) layout.findViewById(R.id.txt_content));
			// Only null hides the message; an empty string leaves an empty but visible text view.
			// The title check below follows the same rule.
			if (message != null) {
				content.setText(message);
			} else {
				content.setVisibility(View.GONE);
			}

			// set the dialog title
			if (title != null) {
				((TextView) layout.findViewById(R.id.txt_title)).setText(title);
			} else {
				layout.findViewById(R.id.txt_title).setVisibility(View.GONE);
			}
			// set the content view
			if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.layout_customer)).addView(
						contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
			} else {
				layout.findViewById(R.id.layout_customer).setVisibility(View.GONE);
			}
			// Styling and cancelable are applied after the content is in place, and the window is
			// sized by setDialogStyle.
			dialog.setContentView(layout);
			setDialogStyle(dialog);
			dialog.setCancelable(isCancleAble);
			return dialog;

		}

		/**
		 * No cancelable setting is applied here, so the dialog keeps Dialog's default, which is
		 * cancelable.
		 */
		public PopupDialog createCustomView(View v) {

			// instantiate the dialog with the custom Theme
			final PopupDialog dialog = new PopupDialog(context);
			dialog.addContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			dialog.setContentView(v);
			setDialogStyle(dialog);
			return dialog;

		}

		/**
		 * 设置普通对话框尺寸，在这里可统一修改
		 * 
		 * @param dialog
		 */
		public void setDialogStyle(Dialog dialog) {
			// Side padding is one ninth of the display width on each side; for a 1080 px wide
			// screen that is 120 px, which leaves 840 px for the content.
			WindowManager m = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Window d = dialog.getWindow();
			d.getDecorView().setPadding(
					m.getDefaultDisplay().getWidth() / 9,
					0,
					m.getDefaultDisplay().getWidth() / 9,
					0);
			WindowManager.LayoutParams p = d.getAttributes();
			p.width = WindowManager.LayoutParams.MATCH_PARENT;
			p.height = WindowManager.LayoutParams.WRAP_CONTENT;
			d.setAttributes(p);
		}

	}

}
