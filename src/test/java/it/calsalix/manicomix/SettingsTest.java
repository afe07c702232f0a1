/*
 * Covers the store language, the info dialogs, the menus, offline behaviour and push registration.
 * storedLanguage opens a ConfigDataSource, reads the saved language and closes it again, so each
 * check sees what was stored after a step. Language tests compare that value with what the screens
 * then show. Menu tests compare the top activity after each item, and the offline tests switch the
 * host's connection off before acting.
 */
package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import it.calsalix.manicomix.activities.LibraryWishlistActivity;
import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.activities.RestoreItemsActivity;
import it.calsalix.manicomix.activities.ShowDialogActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.activities.preferences.LanguageSettingsActivity;
import it.calsalix.manicomix.datasources.ConfigDataSource;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.utils.Util;

/** J1's first launch and J18 to J22: store language, info dialogs, menus, offline, push. */
public class SettingsTest extends AppTestCase {

	private String storedLanguage() {
		ConfigDataSource config = new ConfigDataSource(RuntimeEnvironment.getApplication());
		config.open();
		String language = config.getStoreLanguage();
		config.close();
		return language;
	}

	/**
	 * The it-rIT qualifier makes the system language Italian, so OK on the first-launch dialog
	 * must store it and show Italian titles. A new process must then skip the dialog, because a
	 * language is already stored.
	 */
	@Test
	@Config(qualifiers = "it-rIT")
	public void firstLaunchAsksOnceAndOkKeepsTheSystemLanguage() {
		host.launch();
		assertShows("Store language", "[Change]", "[OK]");
		host.click("OK");
		assertEquals("it", storedLanguage());
		assertShows("La lunga rotta");

		newProcess();
		host.launch();
		assertNull(host.topDialog());
	}

	@Test
	public void firstLaunchChangeSavesTheLanguageAndOpensTheSettings() {
		host.launch();
		// Change stores the default system language, English here, before opening the settings.
		host.click("Change");
		assertEquals("en", storedLanguage());
		assertEquals(LanguageSettingsActivity.class, topClass());
	}

	/**
	 * The row of the current store language uses the default bold typeface, so an identity check
	 * against it tells which row is current.
	 */
	private static boolean bold(TextView view) {
		return view.getTypeface() == android.graphics.Typeface.defaultFromStyle(android.graphics.Typeface.BOLD);
	}

	@Test
	public void choosingAnotherStoreLanguageAsksThenRefreshesTheStore() {
		launchInEnglish();
		// A marker put in the session shows whether a language switch clears session state: it
		// survives No and is gone after Yes.
		SessionManager.getInstance().addState("marker", 1);
		host.menu("Store settings");
		assertTrue(bold((TextView) host.find("English")));
		assertFalse(bold((TextView) host.find("Italiano")));
		host.click("Italiano");
		assertShows("Change store language", "Do you want to see the store in italiano?");
		host.click("No");
		assertEquals("en", storedLanguage());
		assertEquals(MainActivity.class, topClass());

		host.menu("Store settings");
		host.click("Italiano");
		host.click("Yes");
		assertEquals("it", storedLanguage());
		assertFalse(SessionManager.getInstance().contains("marker"));
		assertEquals(MainActivity.class, topClass());
		assertShows("<Featured>", "La lunga rotta");
	}

	@Test
	public void languageChangedFromADetailReopensTheStoreInThatLanguage() {
		launchInEnglish();
		open(ComicDetailActivity.class, "storeproductid", "nh_001");
		host.menu("Store settings");
		host.click("Italiano");
		host.click("Yes");
		assertEquals(MainActivity.class, topClass());
		assertShows("La lunga rotta");
	}

	@Test
	public void infoDialogsShowTheirLinkifiedTexts() {
		launchInEnglish();
		String[][] dialogs = { { "About", "http://www.example.com" }, { "Feedback", "feedback@example.com" },
				{ "License agreement", "http://www.example.com/license" } };
		for (String[] dialog : dialogs) {
			host.menu(dialog[0]);
			assertEquals(ShowDialogActivity.class, topClass());
			TextView message = (TextView) host.topDialog().findViewById(android.R.id.message);
			// The message is a Spanned whose URLSpans come from linkifying its text; for each
			// dialog, the first span must contain the expected address.
			URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
			assertTrue(links[0].getURL().contains(dialog[1]));
			assertShows(dialog[0]);
			host.click("OK");
			assertEquals(MainActivity.class, topClass());
		}
	}

	@Test
	public void menusOpenTheirScreensAndRestoreIsDisabledOffline() {
		launchInEnglish();
		host.menu("Restore items");
		assertEquals(RestoreItemsActivity.class, topClass());
		host.menu("Library");
		assertEquals(LibraryWishlistActivity.class, topClass());
		host.up();
		assertEquals(MainActivity.class, topClass());
		open(ComicDetailActivity.class, "storeproductid", "sc_001");
		host.menu("Library");
		assertEquals(LibraryWishlistActivity.class, topClass());
		host.menu("Store settings");
		assertEquals(LanguageSettingsActivity.class, topClass());
		host.back();
		open(ComicDetailActivity.class, "storeproductid", "sc_001");
		host.up();
		// Up from a detail opened in the store must land on MainActivity, as named on the first
		// line of host.screen().
		assertEquals("[MainActivity]", host.screen().split("\n")[0]);

		Host.setOnline(false);
		// Offline, Restore items can't be chosen from the store or from a detail, so host.menu
		// returns false.
		assertFalse(host.menu("Restore items"));
		open(ComicDetailActivity.class, "storeproductid", "sc_001");
		assertFalse(host.menu("Restore items"));
	}

	@Test
	public void offlineTheAppLeadsToTheLibraryAndUpStays() {
		Host.setOnline(false);
		launchInEnglish();
		assertShows("No connection", "[OK]");
		host.click("OK");
		assertEquals("[LibraryWishlistActivity]", host.screen().split("\n")[0]);
		host.tab("Wishlist");
		assertShows("<Wishlist>");

		open(ComicDetailActivity.class, "storeproductid", "sc_001");
		host.up();
		// Offline, Up from a detail keeps the detail on top instead of returning to the store.
		assertEquals(ComicDetailActivity.class, topClass());
	}

	@Test
	public void startRegistersForPushes() {
		// No launch happens here, so the application's start-up alone must have set up Parse with
		// its context and id, set MainActivity as the default push callback and saved the
		// installation.
		assertEquals(RuntimeEnvironment.getApplication().getApplicationContext(), Parse.context);
		assertEquals("YOUR_PARSE_APPLICATION_ID", Parse.applicationId);
		assertEquals(MainActivity.class, PushService.defaultPushCallback);
		assertTrue(ParseInstallation.getCurrentInstallation().saved);
	}

	@Test
	public void storeLanguageIsKeptAsItsTwoLetterCodeAndItsAbsenceFlagsFirstTime() {
		// Before any choice, the stored language is the system locale's two-letter code and the
		// firstTime flag is set; saving a language clears the flag.
		assertEquals(Locale.getDefault().getLanguage(), storedLanguage());
		assertTrue(SessionManager.getInstance().contains("firstTime"));
		Util.saveStoreLanguage(RuntimeEnvironment.getApplication(), LanguageSettingsActivity.ITALIANO);
		assertFalse(SessionManager.getInstance().contains("firstTime"));
		assertEquals("it", storedLanguage());
		Util.saveStoreLanguage(RuntimeEnvironment.getApplication(), LanguageSettingsActivity.ENGLISH);
		assertEquals("en", storedLanguage());
	}
}
