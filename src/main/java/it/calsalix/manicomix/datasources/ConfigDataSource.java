/*
 * Stores and reads the store language in a config table that the code treats as one row. A missing
 * row marks the session as a first run, and the device locale is used as the fallback. `open` must
 * be called before either method.
 */
package it.calsalix.manicomix.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import it.calsalix.manicomix.helpers.ConfigDataBaseHelper;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.utils.Util;

import java.util.Locale;

public class ConfigDataSource {

	// Database fields
	private SQLiteDatabase database;
	private ConfigDataBaseHelper dbHelper;

	/**
	 * Constructor
	 * @param context
	 */
	public ConfigDataSource(Context context) {
		dbHelper = new ConfigDataBaseHelper(context);
	}

	/**
	 * Open a connection to the DB
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// `database` stays null until this runs, and both query methods use it.
		database = dbHelper.getWritableDatabase();
	}
	/**
	 * Close connection to the DB
	 */
	public void close() {
		dbHelper.close();
	}



	
	/**
	 * Save the store language on DB
	 * @param language
	 */
	public void saveStoreLanguage(int language) {
		// Only the first row is read, so any extra rows are left unchanged.
		Cursor cursor = database.query(
				"config",
				new String[]{ 
						"_id",
						"store_language"}, 
						null, null, null, null, null);  
		ContentValues values = new ContentValues();
		// Keeps the first two characters of the language text; a text shorter than two characters
		// would throw here.
		String lang = Util.languageAsText(language).substring(0,2);
		values.put("store_language", lang);
		if(cursor.getCount() == 0)
			database.insert("config", null, values);
		else
		{
			cursor.moveToFirst();
			int id = cursor.getInt(0);
			// An existing row is updated in place by its `_id` instead of inserting a second row.
			database.update("config", values, "_id = " + id, null);

		}
		
		
		cursor.close();
		// A language is saved now, so the first-time prompt is no longer due.
		SessionManager.getInstance().removeState("firstTime");
	}
	
	public String getStoreLanguage() {
		String lang = null;
		Cursor cursor = database.query(
				"config",
				new String[]{ 
						"_id",
						"store_language"}, 
						null, null, null, null, null);  
		if(cursor.getCount() == 0)
		{
			cursor.close();
			SessionManager mSessionManager = SessionManager.getInstance();
			// An empty table means no language has been saved yet, so the session is flagged for
			// the first-time prompt.
			mSessionManager.addState("firstTime", true);
			lang = Locale.getDefault().getLanguage();
		}
		else
		{
			cursor.moveToFirst();
			lang = cursor.getString(1);
			cursor.close();
			// A row with a null language column also falls back to the device locale.
			if(lang == null) 
				lang = Locale.getDefault().getLanguage();
		}
		return lang;
	}


	
	
}
