package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.calsalix.manicomix.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void mainActivityShowsFourTabs() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = activity.getActionBar();
		assertEquals(4, bar.getTabCount());
		assertEquals("Featured", bar.getTabAt(0).getText());
		assertEquals("Search", bar.getTabAt(3).getText());
	}
}
