package it.calsalix.manicomix;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import it.calsalix.manicomix.activities.preferences.LanguageSettingsActivity;
import it.calsalix.manicomix.billing.IabHelper;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.FontsManager;
import it.calsalix.manicomix.helpers.SearchCacher;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.utils.DiskCache;
import it.calsalix.manicomix.utils.MemCache;
import it.calsalix.manicomix.utils.UrlCache;
import it.calsalix.manicomix.utils.Util;

/**
 * Each test starts as a freshly started process: the app's singletons are new, nothing is owned,
 * and the store stand-in answers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Host host;

	@Before
	public void newProcess() {
		for (Class<?> singleton : new Class<?>[] { SessionManager.class, ComicDownloader.class, SearchCacher.class,
				DiskCache.class, UrlCache.class, FontsManager.class, MemCache.class }) {
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
		IabHelper.clearPurchases();
		host = new Host();
	}

	/** Launches the app as a user who already chose English for the store. */
	protected Activity launchInEnglish() {
		Util.saveStoreLanguage(RuntimeEnvironment.getApplication(), LanguageSettingsActivity.ENGLISH);
		return host.launch();
	}

	protected Activity open(Class<? extends Activity> cls, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return host.start(intent);
	}

	/** Downloads the first free comic, The Long Route, from the Free tab and closes its dialog. */
	protected void downloadTheLongRoute() {
		launchInEnglish();
		host.tab("Free");
		host.click("FREE");
		host.click("OK");
	}

	/** Fails unless the screen shows each text, in this order. */
	protected void assertShows(String... texts) {
		String screen = host.screen();
		int from = 0;
		for (String text : texts) {
			int at = screen.indexOf(text, from);
			if (at < 0) {
				throw new AssertionError("screen does not show \"" + text + "\" in order:\n" + screen);
			}
			from = at + text.length();
		}
	}

	protected Class<?> topClass() {
		return host.top().getClass();
	}
}
