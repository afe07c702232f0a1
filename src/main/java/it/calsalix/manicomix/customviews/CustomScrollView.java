package it.calsalix.manicomix.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that keeps the vertical offset handed to it.
 */
public class CustomScrollView extends ScrollView {

	private int vScroll = 0;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVScroll(int vScroll) {
		this.vScroll = vScroll;
	}
}
