/*
 * Checks that a first launch, with English already saved as the store language, opens MainActivity
 * with exactly four action bar tabs, in the order Featured, Free, Latest, Search.
 */
package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;

import org.junit.Test;

import it.calsalix.manicomix.activities.MainActivity;

public class AppStartTest extends AppTestCase {

	@Test
	public void launcherShowsTheFourStoreTabs() {
		MainActivity activity = (MainActivity) launchInEnglish();
		ActionBar bar = activity.getActionBar();
		assertEquals(4, bar.getTabCount());
		String[] tabs = { "Featured", "Free", "Latest", "Search" };
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], bar.getTabAt(i).getText());
		}
	}
}
