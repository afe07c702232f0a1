/*
 * Full-screen page viewer for a downloaded comic. It builds file paths by joining the "comic_path"
 * extra with each name in "comic_url", shows them in a GalleryViewPager, and keeps a strip of
 * thumbnails in a sliding drawer in step with the current page. The library record loaded by
 * "comic_id" supplies the starting page, the per-page links and the share URL, and onPause writes
 * the current page back through Util.updateComic. The pager, thumbnail and tap listeners share
 * pos, while fromGallery marks page changes caused by a thumbnail click so the pager listener does
 * not scroll the strip a second time.
 */
package it.calsalix.manicomix.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.adapters.ComicReaderThumbAdapter;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.BasePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.FilePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.TouchView.TouchImageView;

@SuppressLint("NewApi")
public class ComicReaderActivity extends BaseActivity
{
	private GalleryViewPager mViewPager;
	/**
	 * Current page index; it starts at the saved page and is updated by the pager and thumbnail
	 * listeners, and the tap listener reads it to pick a link.
	 */
	private int pos = 0;
	private int _id = 0;
	private ComicDetail detail = null;
	/**
	 * Set by a thumbnail click and cleared by the next pager change.
	 */
	private boolean fromGallery = false;
	
	private LinearLayout gallery;
	private LinearLayout infoImage;
	private ComicReaderThumbAdapter comicThumbAdapter;
	@SuppressWarnings("deprecation")
	private SlidingDrawer gallerySlidingDrawer;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comic_reader);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		gallerySlidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);
		// The reader opens with the drawer closed and the action bar hidden; a tap in the middle
		// brings both back.
		gallerySlidingDrawer.close();
		
		getActionBar().setTitle("");
		getActionBar().hide();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_background));
		
		String screenType = getString(R.string.screen_type);
		// Phones are locked to portrait, while other screen types may rotate.
		if(screenType.equals("phone"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		final String[] urls = getIntent().getStringArrayExtra("comic_url");
		String path = getIntent().getStringExtra("comic_path");
		String comicTitle = getIntent().getStringExtra("comic_title");
		_id = getIntent().getIntExtra("comic_id", 0);
		// The comic_id extra must name a library item, because detail.links and detail.page are
		// read right away.
		detail = Util.getLibraryItem(this, _id);

		final String[] links = detail.links;
		
		// Rebuilds the options menu now that detail is loaded, so onCreateOptionsMenu can decide
		// whether sharing is shown.
		invalidateOptionsMenu();
		
		pos = detail.page;
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.title_view, null); 
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(comicTitle);
        getActionBar().setCustomView(v);
		
		List<String> items = new ArrayList<String>();
		
		for(String filename : urls)
		{
			// For example, path "/comics/a" and filename "01.jpg" give "/comics/a/01.jpg"; list
			// order follows the order of the names in the extra.
			String page = path + File.separator + filename;
			items.add(page);
		}
		
		final HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.comic_thumb1);
		
		FilePagerAdapter pagerAdapter = new FilePagerAdapter(this, items);
		pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener()
		{
			@Override
			public void onItemChange(int currentPosition)
			{
				pos = currentPosition;
				
				// The strip follows the pager only while it is visible and the change came from
				// swiping; after a thumbnail click the flag skips this once and is then cleared.
				if(gallery.getVisibility() == View.VISIBLE && !fromGallery)
				{
					// The scroll target is computed from index pos-1, which is -1 on the first
					// page.
					scroller.smoothScrollTo(comicThumbAdapter.getScrollPosition(pos-1), 0);
					comicThumbAdapter.select(pos);
				}
				
				fromGallery = false;
			}
		});
		
		infoImage = (LinearLayout) findViewById(R.id.infoImage);
		// Both views are looked up before the pager adapter is attached, because the pager and tap
		// callbacks read gallery's visibility.
		gallery = (LinearLayout) findViewById(R.id.comic_thumb);

		comicThumbAdapter = new ComicReaderThumbAdapter(this, urls, path, gallery, new ComicReaderThumbAdapter.OnClickListener()
		{
			@Override
			public void onClick(int position, View v)
			{
				pos = position;
				fromGallery = true;
				mViewPager.setCurrentItem(pos);
				scroller.smoothScrollTo(comicThumbAdapter.getScrollPosition(pos-1), 0);
			}
		}, new ComicReaderThumbAdapter.OnFinishListener() {
			
			@Override
			public void onFinish() {
				
				// Runs once the thumbnails are ready, to scroll to and highlight the page that is
				// already open.
				scroller.smoothScrollTo(comicThumbAdapter.getScrollPosition(pos-1), 0);
				comicThumbAdapter.select(pos);
			}
		});
	
		
		pagerAdapter.setClickListener(new TouchImageView.ClickListener()
		{
			@Override
			public void onClick(float x, float y)
			{
				// A page's link opens only while the controls are hidden, and links is indexed by
				// page, so it needs at least as many entries as there are pages.
				if(links[pos] != null && !links[pos].equals("") && gallery.getVisibility() == View.INVISIBLE)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(links[pos]));
					startActivity(intent);
				}
				
				// When zoomed beyond 1.2, the drawer is hidden and the tap goes no further, so
				// taps while panning neither turn pages nor toggle the controls.
				if(TouchImageView.saveScale > 1.2F)
				{
					gallerySlidingDrawer.setVisibility(View.GONE);
					return;
				}

				gallerySlidingDrawer.setVisibility(View.VISIBLE);
				int[] dims = Util.getScreenDimensions(ComicReaderActivity.this);

				// taps in the outer 18% on either side turn the page, the middle toggles the controls
				float left   = dims[0] / 100F * 18;
				// With dims[0] = 1080, left is 194.4 and center is 885.6, so a tap at x = 100 goes
				// back, x = 1000 goes forward, and x = 500 toggles the controls.
				float center = dims[0] / 100F * 82;
				
				if(x > left && x < center && TouchImageView.saveScale < 1.2F)
				{
					if(gallery.getVisibility() == View.VISIBLE && TouchImageView.saveScale < 1.2F)
					{
						gallery.setVisibility(View.INVISIBLE);
						gallerySlidingDrawer.animateClose();
						// The static locked flag is set while the controls are shown and cleared
						// when they are hidden.
						TouchImageView.locked = false;

						getActionBar().hide();

						infoImage.setVisibility(View.INVISIBLE);
					}
					else if(TouchImageView.saveScale < 1.2F)
					{
						gallery.setVisibility(View.VISIBLE);
						gallerySlidingDrawer.animateOpen();
						TouchImageView.locked = true;
						scroller.smoothScrollTo(comicThumbAdapter.getScrollPosition(pos-1), 0);
						comicThumbAdapter.select(pos);
						
						getActionBar().show();
					}
				}

				// While the controls are shown, taps never turn pages.
				if(gallery.getVisibility() == View.VISIBLE) return;
				
				if(x < left)
				{
					// This local pos hides the field; the field catches up through onItemChange
					// once the pager moves.
					int pos = mViewPager.getCurrentItem();
					if(pos > 0)
					{
						mViewPager.setCurrentItem(--pos);
					}
				}
				else if(x > center)
				{
					int pos = mViewPager.getCurrentItem();

					// Stops at the last page; for example, with 20 pages index 19 does not
					// advance.
					if(pos < urls.length - 1)
					{
						mViewPager.setCurrentItem(++pos);
					}
				}
			}
		});
		
		mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
		mViewPager.setOffscreenPageLimit(0);
		mViewPager.setAdapter(pagerAdapter);
		// Opens at the page saved in the library record.
		mViewPager.setCurrentItem(pos);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.reader, menu);
		// Sharing appears only when the record has a non-empty share_url.
		if(detail != null && !detail.share_url.equals(""))
			menu.findItem(R.id.action_share).setVisible(true);
		else
			menu.findItem(R.id.action_share).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_share:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, detail.share_url);
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
				break;
			case R.id.action_info:
				
				if(infoImage.getVisibility() == View.VISIBLE)
				{
					infoImage.setVisibility(View.INVISIBLE);
				}
				else
				{
					infoImage.setVisibility(View.VISIBLE);
				}
				
				break;
			case android.R.id.home:
				// Up returns to LibraryWishlistActivity, and super is not called, so
				// BaseActivity's menu cases get no handling in the reader.
				Intent intent = new Intent(this, LibraryWishlistActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
		}		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		// Saving in onPause stores the reading position whenever the reader leaves the foreground.
		int pos = mViewPager.getCurrentItem();
		detail.page = pos;
		
		Util.updateComic(this, detail);
		super.onPause();
	}
}
