/*
 * Opens config.db, whose one table holds store language rows with an autoincrement id, and creates
 * that table on first open.
 */
package it.calsalix.manicomix.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConfigDataBaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_CONFIG = "config";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_STORE_LANGUAGE = "store_language";
	
	private static final String DATABASE_NAME = "config.db";
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	  private static final String DATABASE_CREATE = "create table " 
	      + TABLE_CONFIG + "(" 
	      + COLUMN_ID + " integer primary key autoincrement, " 
	      + COLUMN_STORE_LANGUAGE + " text not null" 
	      + ");";
	
	public ConfigDataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops the table and recreates it empty, so stored languages are lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIG);
		onCreate(db);
	}
}
