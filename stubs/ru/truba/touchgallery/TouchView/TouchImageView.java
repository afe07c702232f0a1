// Small replacement for the TouchGallery widget library (not served): an image view that reports
// taps with their position and zooms on a pinch. saveScale is the zoom of the page last pinched;
// while locked, pinches are ignored.
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Pinches multiply the shared saveScale, kept within 1 to 3, about the pinch focus, returning to
 * fit-centre at 1; a touch ending within touch slop of its start, with no pinch, reports a tap.
 */
public class TouchImageView extends ImageView {
	public static float saveScale = 1f;
	public static boolean locked = false;

	private static final float MAX_SCALE = 3f;

	public interface ClickListener {
		void onClick(float x, float y);
	}

	private ClickListener clickListener;
	private final ScaleGestureDetector scaleDetector;
	private float downX, downY;
	private boolean scaled;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						if (locked) {
							return false;
						}
						saveScale = Math.max(1f, Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
						scaled = true;
						applyScale(detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}

	private void applyScale(float focusX, float focusY) {
		if (saveScale <= 1f) {
			setScaleType(ScaleType.FIT_CENTER);
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(saveScale, saveScale, focusX, focusY);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			scaled = false;
			break;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!scaled && Math.abs(event.getX() - downX) < slop
					&& Math.abs(event.getY() - downY) < slop && clickListener != null) {
				clickListener.onClick(event.getX(), event.getY());
			}
			break;
		}
		return true;
	}
}
