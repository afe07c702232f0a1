/*
 * Creates and upgrades the SQLite database "comics.db", which holds a single "comics" table. The
 * public column constants give other code the names needed to query it.
 */
package it.calsalix.manicomix.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ComicDataBaseHelper extends SQLiteOpenHelper {

	  public static final String TABLE_COMICS = "comics";
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_STOREPRODUCTID = "storeproductid";
	  public static final String COLUMN_PATH = "path";
	  public static final String COLUMN_JSON = "json";
	  public static final String COLUMN_LANGUAGE = "language";
	  public static final String COLUMN_PAGE = "page";

	  private static final String DATABASE_NAME = "comics.db";
	  /**
	   * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created with an
	   * older version.
	   */
	  private static final int DATABASE_VERSION = 1;

	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_COMICS + "(" + COLUMN_ID
	      + " integer primary key autoincrement, " + COLUMN_STOREPRODUCTID
	      + " text not null, " + COLUMN_PATH + " text not null, " 
	      + COLUMN_JSON + " text not null, " + COLUMN_LANGUAGE + " text not null, " 
	      + COLUMN_PAGE + " integer"
	      + ");" ;

	  public ComicDataBaseHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    // Runs once, when the database file is first created. Every column except page is declared
	    // not null, so inserts must supply storeproductid, path, json and language.
	    database.execSQL(DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // An upgrade drops the table and recreates it empty, so every stored comic row is lost
	    // when DATABASE_VERSION is raised.
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMICS);
	    onCreate(db);
	  }

}
