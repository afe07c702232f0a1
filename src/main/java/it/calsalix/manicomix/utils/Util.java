/*
 * Groups static Android helpers: pixel and density conversion, reading a text file, library and
 * store-language access through ComicDataSource and ConfigDataSource, HTML linkifying, and a
 * wishlist kept in SharedPreferences. Each data-source helper opens its source, makes one call and
 * closes it again, so no connection outlives the call. populateLibrary and getWishList also
 * publish their results into the SessionManager singleton under "library", "productIds",
 * "wishlist" and "refreshWishlist" for other screens to read.
 */
package it.calsalix.manicomix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import it.calsalix.manicomix.activities.preferences.LanguageSettingsActivity;
import it.calsalix.manicomix.datasources.ComicDataSource;
import it.calsalix.manicomix.datasources.ConfigDataSource;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.ComicDetail;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class Util {

	/**
	 * Names the SharedPreferences file that holds only wishlist entries; getWishList treats every
	 * key in it as a product id.
	 */
	private static final String PREFS_NAME = "MadForComicsWishlist";

	/**
	 * Returns the display density scale, for example 1.5 on a 240 dpi screen; both conversions
	 * below use it.
	 */
	public static float getDensity(Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return scale;
	}

	public static int[] getScreenDimensions(Context context) {

		int width = context.getResources().getDisplayMetrics().widthPixels;

		int height = context.getResources().getDisplayMetrics().heightPixels;

		// Returns width first, then height, both in pixels.
		return new int[] { width, height };
	}

	public static int convertDiptoPix(Context context, int dip) {
		final float scale = getDensity(context);
		// Adding 0.5 before the cast rounds to the nearest value for non-negative input: at
		// density 1.5, 11 dip gives 16.5 + 0.5 = 17.0, so 17 px.
		return (int) (dip * scale + 0.5f);
	}

	public static int convertPixtoDip(Context context, int pix) {
		float scale = getDensity(context);
		// Performs the inverse conversion with the same rounding: at density 1.5, 17 px gives
		// 11.33 + 0.5, which casts to 11 dip.
		return (int) (pix / scale + 0.5f);
	}

	public static String readFile(String path) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(path));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		// A separator is appended after every line, including the last, so any non-empty result
		// ends with one.
		String ls = System.getProperty("line.separator");

		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
			stringBuilder.append(ls);
		}
		reader.close();
		return stringBuilder.toString();
	}

	public static void populateLibrary(Context context) {
		ComicDataSource mComicDataSource = new ComicDataSource(context);
		mComicDataSource.open();
		List<ComicDetail> library = mComicDataSource.getLibrary();
		mComicDataSource.close();
		SessionManager stateContainer = SessionManager.getInstance();
		// Both entries are removed first, so an empty or null library leaves neither set instead
		// of stale values.
		stateContainer.removeState("library");
		stateContainer.removeState("productIds");
		if (library != null && library.size() > 0) {
			stateContainer.addState("library", library);

			String productIds = "";
			for (ComicDetail comicDetail : library) {
				// Ids a1 and b2 produce "a1 b2 ".
				productIds += comicDetail.storeproductid + " ";
			}
			stateContainer.addState("productIds", productIds);

		}

	}

	/**
	 * True when the "productIds" string stored by populateLibrary holds this whole id. Each id in
	 * it is followed by a space, so the id is searched with its spaces around it.
	 */
	public static boolean containsProductId(String productIds, String storeproductid) {
		return productIds != null && (" " + productIds).contains(" " + storeproductid + " ");
	}

	public static ComicDetail getLibraryItem(Context context,
			String storeproductid) {
		ComicDataSource mComicDataSource = new ComicDataSource(context);
		mComicDataSource.open();
		ComicDetail comic = mComicDataSource.getLibraryItem(storeproductid);
		mComicDataSource.close();
		return comic;
	}

	public static ComicDetail getLibraryItem(Context context, int _id) {
		ComicDataSource mComicDataSource = new ComicDataSource(context);
		mComicDataSource.open();
		ComicDetail comic = mComicDataSource.getLibraryItem(_id);
		mComicDataSource.close();
		return comic;
	}

	public static void updateComic(Context context, ComicDetail comic) {
		ComicDataSource mComicDataSource = new ComicDataSource(context);
		mComicDataSource.open();
		mComicDataSource.updateComic(comic);
		mComicDataSource.close();

	}

	public static boolean deleteComic(Context context, String storeProductId) {
		ComicDataSource mComicDataSource = new ComicDataSource(context);
		mComicDataSource.open();
		boolean val = mComicDataSource.deleteComic(storeProductId);
		mComicDataSource.close();
		return val;
	}

	public static String getStoreLanguage(Context context) {
		ConfigDataSource mConfigDataSource = new ConfigDataSource(context);
		mConfigDataSource.open();
		String val = mConfigDataSource.getStoreLanguage();
		mConfigDataSource.close();
		return val;
	}

	public static void saveStoreLanguage(Context context, int language) {
		ConfigDataSource mConfigDataSource = new ConfigDataSource(context);
		mConfigDataSource.open();
		mConfigDataSource.saveStoreLanguage(language);
		mConfigDataSource.close();
	}

	public static String languageAsText(int selection) {
		// Any selection other than ITALIANO or ENGLISH, including unknown values, maps to
		// "espanol".
		String language = selection == LanguageSettingsActivity.ITALIANO ? "italiano"
				: selection == LanguageSettingsActivity.ENGLISH ? "english" : "espanol";
		return language;

	}

	public static Spannable linkifyHtml(String html, int linkifyMask) {
		Spanned text = Html.fromHtml(html);
		// Linkify.addLinks removes existing URLSpans from the buffer, so the HTML links are
		// captured here and put back afterwards at the same offsets.
		URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);

		SpannableString buffer = new SpannableString(text);
		Linkify.addLinks(buffer, linkifyMask);

		for (URLSpan span : currentSpans) {
			int end = text.getSpanEnd(span);
			int start = text.getSpanStart(span);
			buffer.setSpan(span, start, end, 0);
		}

		return buffer;
	}

	public static void addToWishlist(Context context, String storeProductId) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		// The id serves as both key and value; getWishList reads back only the keys.
		prefsEditor.putString(storeProductId, storeProductId);
		prefsEditor.commit();
	}

	public static void removeFromWishlist(Context context, String storeProductId) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.remove(storeProductId);
		prefsEditor.commit();
	}

	public static List<String> getWishList(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		List<String> productIds = new Vector<String>(settings.getAll().keySet());
		SessionManager stateContainer = SessionManager.getInstance();
		stateContainer.removeState("wishlist");
		// The list is republished and "refreshWishlist" is set to true on every call, even when
		// nothing has changed.
		stateContainer.addState("wishlist", productIds);
		stateContainer.addState("refreshWishlist", true);
		return productIds;
	}
}
