package it.calsalix.manicomix.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import it.calsalix.manicomix.helpers.ComicDataBaseHelper;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.JsonUtil;
import it.calsalix.manicomix.utils.Util;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the "comics" table. open must be called before any query.
 */
public class ComicDataSource {

	// Database fields
	private SQLiteDatabase database;
	private ComicDataBaseHelper dbHelper;
	private String[] allColumns = { "_id", "storeproductid", "path", "json", "language", "page"};
	private Context context;

	/**
	 * Constructor
	 * @param context
	 */
	public ComicDataSource(Context context) {
		this.context = context;
		dbHelper = new ComicDataBaseHelper(context);
	}

	/**
	 * Open a connection to the DB
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	/**
	 * Close connection to the DB
	 */
	public void close() {
		dbHelper.close();
	}


	/**
	 * Delete from the DB the comic with the given store product id, together with its files
	 * @param storeproductid store product id
	 * @return true if the comic is deleted, false otherwise
	 */
	public boolean deleteComic(String storeproductid) {
		// comic is null when no row matches, but then delete returns 0 and path is never read.
		ComicDetail comic = getLibraryItem(storeproductid);
		if (database.delete("comics", "storeproductid = ?", new String[]{String.valueOf(storeproductid)}) > 0) {
			File dir = new File(comic.path);
			// Only direct children are deleted. If the folder still holds a subfolder, or is gone,
			// dir.delete fails and false is returned although the row is already gone.
			File[] children = dir.listFiles();
			if (children != null)
				for (File child : children)
					child.delete();
			if (dir.delete())
				return true;
		}
		return false; 
	}

	/**
	 * Save a comic on the DB
	 * @param jsonString
	 * @param detail
	 * @return the row id of the inserted comic
	 */
	public long saveComic(String jsonString, ComicDetail detail) {
		ContentValues values = new ContentValues();
		values.put("json", jsonString);
		values.put("storeproductid", detail.storeproductid);
		values.put("path", detail.path);
		values.put("language", Util.getStoreLanguage(context));
		// New comics start at page 0.
		values.put("page", 0);
		// insert returns -1 when the row cannot be written.
		long insertId = database.insert("comics", null, values);
		return insertId;
	}
	
	public void updateComic(ComicDetail comic) {
		ContentValues values = new ContentValues();
		values.put("page", comic.page);
		// Only the page column is written.
		database.update("comics", values, "_id = " + comic._id, null);
	}

	/**
	 * Retrieve from the DB the comics list
	 * @return the List of object ComicDetail
	 */
	public List<ComicDetail> getLibrary() {
		List<ComicDetail> library = new ArrayList<ComicDetail>();

		Cursor cursor = database.query("comics",
				allColumns, null, null, null, null, "_id desc");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ComicDetail detail = cursorToComicDetail(cursor);
			library.add(detail);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return library;
	}

	/**
	 * Get a ComicDetail from a cursor
	 * @param cursor
	 * @return the comic detail
	 */
	private ComicDetail cursorToComicDetail(Cursor cursor) {
		// Indexes follow allColumns: 0 is _id, 2 is path, 3 is json and 5 is page, so reordering
		// that array breaks this. The stored JSON must hold a "comic" object.
		String json = cursor.getString(3);
		JsonObject jsonObj = JsonObject.readFrom(json).get("comic").asObject();	
		ComicDetail detail = JsonUtil.JsonObject2ComicDetail(jsonObj);	
		detail.path 	= cursor.getString(2);
		detail.page		= cursor.getInt(5);
		detail._id		= cursor.getInt(0);
		return detail;
	}

	/**
	 * Get the comic with the given store product id
	 * @param storeproductid store product id
	 * @return the corresponding ComicDetail, or null if not found
	 */
	public ComicDetail getLibraryItem(String storeproductid) {
		ComicDetail comic;
		Cursor cursor = database.query("comics",
				new String[]{
						"json", 
						"path",
						"page", 
						"_id"}, "storeproductid = ?", new String[]{String.valueOf(storeproductid)}, null, null, null);
		// If several rows share the product id, only the first is returned.
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			String json = cursor.getString(0);
			JsonObject jsonObj = JsonObject.readFrom(json).get("comic").asObject();	
			comic = JsonUtil.JsonObject2ComicDetail(jsonObj);	
			comic.path 	= cursor.getString(1);
			comic.page	= cursor.getInt(2);
			comic._id = cursor.getInt(3);
			cursor.close();
			return comic;
		}
		else
		{
			cursor.close();
			return null;
		}
	}

	/**
	 * Get the comic with the given row id
	 * @param _id row id
	 * @return the corresponding ComicDetail
	 */
	public ComicDetail getLibraryItem(int _id) {
		Cursor cursor = database.query("comics",
				new String[]{"json", "path", "page", "_id"}, "_id = " + _id, null, null, null, null);

		// The row must exist, since getString on an empty cursor throws.
		cursor.moveToFirst();
		String json = cursor.getString(0);
		JsonObject jsonObj = JsonObject.readFrom(json).get("comic").asObject();	
		ComicDetail comic = JsonUtil.JsonObject2ComicDetail(jsonObj);	
		comic.path 	= cursor.getString(1);
		comic.page	= cursor.getInt(2);
		comic._id = cursor.getInt(3);
		cursor.close();
		return comic;
	}
}
