/*
 * Lets the user switch the store language between English and Italian through two chained dialogs.
 * onCreate shows a dialog with one button per language, the current one bold and inert. Tapping
 * the other button stores its index in selection and opens a confirmation dialog. Confirming saves
 * the language, clears the SessionManager cache and finishes with RESULT_OK. Declining or
 * cancelling finishes with RESULT_CANCELED, while cancelling the first dialog just finishes.
 */
package it.calsalix.manicomix.activities.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.utils.Util;

public class LanguageSettingsActivity extends Activity {
	public static final String CHANGE_LANGUAGE_ACTION = "it.calsalix.manicomix.CHANGE_LANGUAGE_ACTION";
	/**
	 * Language indices passed to Util.languageAsText and Util.saveStoreLanguage.
	 */
	public static int ENGLISH = 0;
	public static int ITALIANO = 1;
	/**
	 * Stays ENGLISH when the stored language is neither "en" nor "it".
	 */
	private int selection = ENGLISH;
	/**
	 * The language-choice dialog, kept so that onDestroy can dismiss it.
	 */
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflator = getLayoutInflater();
		View view = inflator.inflate(R.layout.language_settings, null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
		TextView textView = (TextView) inflator.inflate(R.layout.alert_title_view, null);
		textView.setText(getString(R.string.store_setting_title));

		dialogBuilder.setCustomTitle(textView);
		dialogBuilder.setView(view);
		dialog = dialogBuilder.create();
		dialog.show();
		// Cancelling the first dialog finishes without calling setResult, so the caller sees
		// Android's default RESULT_CANCELED.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) { finish(); }
		});

		// Parallel arrays: index b pairs a button id with its language index.
		int[] buttons = new int []{R.id.english, R.id.italiano};
		int[] selections = new int []{ENGLISH, ITALIANO};

		String language = Util.getStoreLanguage(this);
		// set default language
		if(language == null)
			language = "en";
		// get selection index
		if(language.equalsIgnoreCase("en")) 
			selection = ENGLISH;
		else if(language.equalsIgnoreCase("it")) 
			selection = ITALIANO;

		for (int b = 0; b < buttons.length; b++) {
			Button button = (Button) dialog.findViewById(buttons[b]);
			final int sel = selections [b];
			// The current language gets no click listener, so only the other button leads to the
			// confirmation.
			if(selection == sel){
				button.setTypeface(null, Typeface.BOLD);
			} else {
				button.setTypeface(null, Typeface.NORMAL);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selection = sel;
						startLanguageChooser();
					}
				});
			}
		}
	}

	private void startLanguageChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
		String title = getString(R.string.language_popup_title1);
		builder.setTitle(title);
		String content = getString(R.string.language_popup_text1);
		String lang = Util.languageAsText(selection);
		// The message template gets the chosen language's name in its format placeholder.
		builder.setMessage(String.format(content,lang));
		builder.setPositiveButton(getString(R.string.language_popup_btn_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing SessionManager drops cached state such as serie details, whose download
				// URLs include the old store language.
				Util.saveStoreLanguage(LanguageSettingsActivity.this, selection);
				SessionManager mSessionManager = SessionManager.getInstance();
				mSessionManager.clear();
				dialog.dismiss();
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		builder.setNegativeButton(getString(R.string.language_popup_btn_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		// Cancelling the confirmation is treated like pressing the no button.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The language dialog goes with the activity, whichever dialog finished it.
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

}
