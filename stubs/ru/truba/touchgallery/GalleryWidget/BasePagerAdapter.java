// Small replacement for the TouchGallery widget library (not served): one TouchImageView a page,
// reporting the current item and the taps on a page.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.truba.touchgallery.TouchView.TouchImageView;

/**
 * Pages are built by the subclass's loadImage and pass taps to whatever click listener is set at
 * tap time; a change of primary page resets the shared zoom before the item-change listener hears
 * of it.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

	public interface OnItemChangeListener {
		void onItemChange(int currentPosition);
	}

	protected final Context mContext;
	protected final List<String> mResources;
	private OnItemChangeListener mOnItemChangeListener;
	private TouchImageView.ClickListener mClickListener;
	private int mCurrentPosition = -1;

	public BasePagerAdapter(Context context, List<String> resources) {
		mContext = context;
		mResources = resources;
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		mOnItemChangeListener = listener;
	}

	public void setClickListener(TouchImageView.ClickListener listener) {
		mClickListener = listener;
	}

	/** Shows the page's image in the view. */
	protected abstract void loadImage(TouchImageView view, String resource);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView view = new TouchImageView(mContext);
		view.setClickListener(new TouchImageView.ClickListener() {
			@Override
			public void onClick(float x, float y) {
				if (mClickListener != null) {
					mClickListener.onClick(x, y);
				}
			}
		});
		loadImage(view, mResources.get(position));
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (mCurrentPosition != position) {
			mCurrentPosition = position;
			TouchImageView.saveScale = 1f;
			if (mOnItemChangeListener != null) {
				mOnItemChangeListener.onItemChange(position);
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return mResources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
