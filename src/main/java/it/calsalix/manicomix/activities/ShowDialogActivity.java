/*
 * Shows a modal alert whose title and message come from the launching intent, with a progress
 * dialog covering the load. onCreate shows the spinner and creates the shared builder, then starts
 * a worker thread. That thread renders the "title" extra as HTML, and sets the message from either
 * the "content" extra or the string resource named by "contentId". It then signals the handler,
 * which adds the OK button, shows the alert and dismisses the spinner. Pressing OK closes the
 * dialog and finishes the activity.
 */
package it.calsalix.manicomix.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.utils.Util;

public class ShowDialogActivity extends BaseActivity {
	AlertDialog.Builder builder = null;
	ProgressDialog dialog = null;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs only after the worker thread has finished setting the title and message, so the
			// builder is complete here.
			builder.setPositiveButton(getString(R.string.language_popup_btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					});

			AlertDialog alert = builder.create();
			// Back presses and outside touches cannot close the alert, so OK is the only way out,
			// and it also ends the activity.
			alert.setCanceledOnTouchOutside(false);
			alert.setCancelable(false);
			// show() must come before the message view lookup below, because that view exists only
			// once the dialog is shown. The LinkMovementMethod makes the linkified spans react to
			// taps.
			alert.show();
			dialog.dismiss();
			((TextView) alert.findViewById(android.R.id.message))
					.setMovementMethod(LinkMovementMethod.getInstance());

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dialog = ProgressDialog.show(this, "", getString(R.string.loading),
				true);
		builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Dialog));

		new Thread(new Runnable() {
			@Override
			public void run() {
				String title = getIntent().getStringExtra("title");
				builder.setTitle(Html.fromHtml(title));

				String content = getIntent().getStringExtra("content");

				// The "content" extra takes precedence over "contentId". If both are absent, no
				// message is set and the alert shows only its title.
				if (content != null) {
					final SpannableString linkableContent = new SpannableString(
							content);
					Linkify.addLinks(linkableContent, Linkify.ALL);
					builder.setMessage(linkableContent);
				} else {
					// A value of -1 means no resource id was passed. The resource text is parsed
					// as HTML by Util.linkifyHtml, unlike the plain "content" extra.
					int contentId = getIntent().getIntExtra("contentId", -1);

					if (contentId != -1) {
						Spannable linkable = Util.linkifyHtml(
								getString(contentId), Linkify.ALL);

						builder.setMessage(linkable);
					}
				}

				// The message value 0 carries no meaning, since handleMessage never reads msg.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
}
