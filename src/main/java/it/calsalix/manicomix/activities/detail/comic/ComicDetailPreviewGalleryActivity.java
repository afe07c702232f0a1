package it.calsalix.manicomix.activities.detail.comic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.utils.Util;

import java.util.Arrays;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;
import ru.truba.touchgallery.TouchView.TouchImageView;

/**
 * This activity shows all previews of the comic, starting from the selected
 * one.
 */
public class ComicDetailPreviewGalleryActivity extends Activity {
	private GalleryViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comic_reader);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(
				getResources()
						.getDrawable(R.drawable.ab_transparent_background));

		// On phone apply the portrait orientation
		if ((getString(R.string.screen_type)).equals("phone")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Load the object from intent
		final String[] urls = getIntent().getStringArrayExtra("previews_url");
		// Defaults to the first preview when no position is passed. The URL array must be present,
		// because Arrays.asList on a null array throws when the adapter is built.
		int position = getIntent().getIntExtra("previews_position", 0);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.title_view, null);
		((TextView) v.findViewById(R.id.title)).setText("Preview");
		getActionBar().setCustomView(v);

		// Initialize images adapter
		UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(this,
				Arrays.asList(urls));

		// Get view pager that show preview
		mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
		// Keeps two pages on each side of the current one loaded, so neighbouring previews are
		// ready before the user swipes.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(position);

		pagerAdapter.setClickListener(new TouchImageView.ClickListener() {
			@Override
			public void onClick(float x, float y) {
				// Move to the previous preview if the user touches the left
				// side of the screen, to the next one on the right side
				int[] dimensions = Util
						.getScreenDimensions(ComicDetailPreviewGalleryActivity.this);
				// Tap zones are the outer 18% of the screen width on each side. For example, 1080
				// px gives x1 = 194.4 and x2 = 885.6; taps between them do nothing.
				float x1 = dimensions[0] / 100f * 18f;
				float x2 = dimensions[0] / 100f * 82f;

				if (x < x1) {
					int pos = mViewPager.getCurrentItem();

					if (pos > 0) {
						mViewPager.setCurrentItem(--pos);
					}
				} else if (x > x2) {
					int pos = mViewPager.getCurrentItem();

					// Stops at the last URL, so a tap on the right edge of the final preview does
					// nothing.
					if (pos < (urls.length - 1)) {
						mViewPager.setCurrentItem(pos + 1);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; returning true still shows the action bar with the Up button.
		return true;
	}

	/**
	 * This method handle the click on item of the menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}

		return true;
	}
}
