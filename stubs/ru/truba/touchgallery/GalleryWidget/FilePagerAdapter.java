// Small replacement for the TouchGallery widget library (not served): pages from image files.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.util.List;

import ru.truba.touchgallery.TouchView.TouchImageView;

public class FilePagerAdapter extends BasePagerAdapter {

	public FilePagerAdapter(Context context, List<String> paths) {
		super(context, paths);
	}

	@Override
	protected void loadImage(TouchImageView view, String path) {
		view.setImageBitmap(BitmapFactory.decodeFile(path));
	}
}
