package it.calsalix.manicomix;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import store.StoreServer;

/**
 * Plays Android's part for the app under Robolectric: it keeps the stack of activities, starts
 * the ones the app asks for (with their flags), hands results back, lets the main thread and the
 * app's background work run, and lets a user tap, press Back and pick menu items. It also starts
 * the store stand-in on this machine.
 */
public class Host {
	private static class Entry {
		ActivityController<? extends Activity> controller;
		int requestCode;
		boolean stopped;
		boolean stopDue;
	}

	private final List<Entry> stack = new ArrayList<Entry>();
	private int toastsSeen = 0;
	public final List<Intent> external = new ArrayList<Intent>();
	private int externalSeen = 0;
	private Throwable crash;

	public Host() {
		StoreServer.ensureRunning();
		// as on Android, an exception that ends one of the app's threads ends the app
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (online) {
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
					org.robolectric.shadows.ShadowNetworkInfo.newInstance(
							android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
							0, true, android.net.NetworkInfo.State.CONNECTED));
		} else {
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		}
	}

	/** Starts the launcher activity, as Android does when the user opens the app. */
	public Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
					"it.calsalix.manicomix.activities.MainActivity");
		}
		return start(intent);
	}

	public Activity start(Intent intent) {
		open(intent, -1);
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			external.add(intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
			while (!stack.isEmpty()) {
				destroy(stack.remove(stack.size() - 1));
			}
		} else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			int found = -1;
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).controller.get().getClass() == cls) {
					found = i;
				}
			}
			while (found >= 0 && stack.size() > found) {
				destroy(stack.remove(stack.size() - 1));
			}
		}
		if (!stack.isEmpty()) {
			Entry below = stack.get(stack.size() - 1);
			below.controller.pause();
		}
		Entry entry = new Entry();
		entry.requestCode = requestCode;
		entry.controller = Robolectric.buildActivity(cls, intent);
		stack.add(entry);
		entry.controller.setup();
		if (stack.size() > 1 && !isTranslucent(entry.controller.get())) {
			// as on Android, the covered activity stops once the new one has settled
			stack.get(stack.size() - 2).stopDue = true;
		}
	}

	private static boolean isTranslucent(Activity activity) {
		android.content.res.TypedArray a = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowIsTranslucent });
		boolean translucent = a.getBoolean(0, false);
		a.recycle();
		return translucent;
	}

	private void destroy(Entry entry) {
		ActivityController<? extends Activity> c = entry.controller;
		try {
			if (!entry.stopped) {
				c.pause().stop();
			}
			c.destroy();
		} catch (RuntimeException e) {
			// an activity that already ended on its own
		}
	}

	/** Starts what the app asked for and closes what it finished; true when anything changed. */
	private boolean handleActivities() {
		boolean changed = false;
		ShadowActivity.IntentForResult next;
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		if (stack.isEmpty()) {
			return false;
		}
		ShadowActivity shadow = shadowOf(top());
		while ((next = shadow.getNextStartedActivityForResult()) != null) {
			started.add(next);
		}
		while (shadow.getNextStartedActivity() != null) {
			// the same starts, listed without their request codes
		}
		Collections.reverse(started);
		for (ShadowActivity.IntentForResult s : started) {
			open(s.intent, s.requestCode);
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			Activity activity = entry.controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			changed = true;
			stack.remove(i);
			boolean wasTop = i == stack.size();
			if (wasTop && !entry.stopped) {
				entry.controller.pause();
			}
			entry.stopDue = false;
			if (wasTop && !stack.isEmpty()) {
				Entry below = stack.get(stack.size() - 1);
				if (entry.requestCode >= 0) {
					ShadowActivity sa = shadowOf(activity);
					shadowOf(below.controller.get()).callOnActivityResult(entry.requestCode,
							sa.getResultCode(), sa.getResultIntent());
				}
				if (below.stopped) {
					below.controller.restart();
					below.stopped = false;
				}
				below.stopDue = false;
				below.controller.resume();
			}
			if (!entry.stopped) {
				entry.controller.stop();
				entry.stopped = true;
			}
			entry.controller.destroy();
		}
		return changed;
	}

	private boolean stopCovered() {
		boolean any = false;
		for (Entry entry : stack) {
			if (entry.stopDue && !entry.stopped) {
				entry.controller.saveInstanceState(new android.os.Bundle()).stop();
				entry.stopped = true;
				any = true;
			}
			entry.stopDue = false;
		}
		return any;
	}

	/** Lets the main thread and the app's background work run until the screen is quiet. */
	public void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 15000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline) {
			if (crash != null) {
				throw new IllegalStateException("the app crashed", crash);
			}
			boolean busy = !main.isIdle();
			main.idleFor(Duration.ofMillis(100));
			if (top() != null) {
				scroll(top().getWindow().getDecorView());
			}
			busy |= handleActivities();
			if (!busy) {
				busy = stopCovered();
			}
			long now = System.currentTimeMillis();
			if (busy) {
				quietSince = now;
			} else if (now - quietSince > 600) {
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Moves on the scrolling views (pager pages), as the screen's drawing does. */
	private static void scroll(View view) {
		view.computeScroll();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				scroll(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Rebuilds the top activity from its saved state, as Android does on a rotation. */
	public void recreate() {
		stack.get(stack.size() - 1).controller.recreate();
		settle();
	}

	public void back() {
		Dialog dialog = topDialog();
		if (dialog != null) {
			dialog.onBackPressed();
		} else {
			top().onBackPressed();
		}
		settle();
	}

	/** Picks an options menu item by its title, as the user does; false when it is disabled. */
	public boolean menu(String title) {
		Activity activity = top();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				if (!item.isEnabled() || !item.isVisible()) {
					return false;
				}
				activity.onOptionsItemSelected(item);
				settle();
				return true;
			}
		}
		throw new IllegalArgumentException("no menu item " + title + " on " + activity.getClass().getSimpleName());
	}

	/** The Up button of the action bar. */
	public void up() {
		top().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle();
	}

	/** Picks an item of the contextual action bar the activity has open. */
	public void action(String title) throws Exception {
		ActionMode mode = (ActionMode) top().getClass().getField("mActionMode").get(top());
		Menu menu = mode.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("no action " + title);
	}

	public void tab(String text) {
		ActionBar bar = top().getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			if (text.equals(String.valueOf(bar.getTabAt(i).getText()))) {
				bar.getTabAt(i).select();
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("no tab " + text);
	}

	/**
	 * Finds a view on the top window: "text" (the first view showing it), "@id" (by its id name),
	 * either followed by "#n" for the n-th match from 1.
	 */
	public View find(String selector) {
		int n = 1;
		int hash = selector.lastIndexOf('#');
		if (hash > 0) {
			n = Integer.parseInt(selector.substring(hash + 1));
			selector = selector.substring(0, hash);
		}
		List<View> found = new ArrayList<View>();
		Dialog dialog = topDialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
		collect(root, selector, found);
		if (found.size() < n) {
			throw new IllegalArgumentException("nothing shows " + selector + " (" + n + ")\n" + screen());
		}
		return found.get(n - 1);
	}

	private void collect(View view, String selector, List<View> found) {
		if (!onScreen(view)) {
			return;
		}
		if (selector.startsWith("@")) {
			if (view.getId() > 0 && selector.substring(1).equals(idName(view))) {
				found.add(view);
			}
		} else if (view instanceof TextView
				&& selector.equals(((TextView) view).getText().toString().replace('\u00a0', ' '))) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), selector, found);
			}
		}
	}

	private static String idName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	public void click(String selector) {
		View view = find(selector);
		if (!view.performClick()) {
			// a tab of the action bar or a view whose parent takes the click
			((View) view.getParent()).performClick();
		}
		settle();
	}

	/** Presses a view and lifts the finger once the long press has fired, as the user does. */
	public void longClick(String selector) {
		View view = find(selector);
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Chooses an entry of a spinner, as the user does from its drop-down list. */
	public void select(String spinnerId, String entry) {
		Spinner spinner = (Spinner) find("@" + spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (entry.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
				spinner.setSelection(i);
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("no entry " + entry + " in " + spinnerId);
	}

	/** Scrolls a list or grid, and the scroll views around it, until its item at a position shows. */
	public void scrollTo(String selector, int position) {
		AbsListView list = (AbsListView) find(selector);
		list.setSelection(position);
		settle();
		View item = list.getChildAt(position - list.getFirstVisiblePosition());
		item.requestRectangleOnScreen(new Rect(0, 0, item.getWidth(), item.getHeight()), true);
		settle();
	}

	/** Taps the page shown in a gallery at a share of the screen's width (0 to 100). */
	public void tapPage(int percent) {
		View pager = find("@viewer");
		View page = null;
		for (int i = 0; i < ((ViewGroup) pager).getChildCount(); i++) {
			View child = ((ViewGroup) pager).getChildAt(i);
			if (child.getLeft() - pager.getScrollX() == 0) {
				page = child;
			}
		}
		float x = it.calsalix.manicomix.utils.Util.getScreenDimensions(top())[0] * percent / 100f;
		float y = page.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	public Dialog topDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (showing(shown.get(i))) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** A dialog shows while it is not dismissed and the activity it belongs to is alive. */
	private static boolean showing(Dialog dialog) {
		Context context = dialog.getContext();
		while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
			context = ((android.content.ContextWrapper) context).getBaseContext();
		}
		return dialog.isShowing() && !(context instanceof Activity && ((Activity) context).isDestroyed());
	}

	/** What the screen shows: activity, action bar, texts, dialog, new toasts and outside intents. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity activity = top();
		List<String> names = new ArrayList<String>();
		for (Entry entry : stack) {
			names.add(entry.controller.get().getClass().getSimpleName());
		}
		out.append("[").append(names.isEmpty() ? "no activity" : String.join(" > ", names)).append("]\n");
		if (activity == null) {
			return out.toString();
		}
		ActionBar bar = activity.getActionBar();
		if (bar != null && bar.isShowing()) {
			List<String> parts = new ArrayList<String>();
			if (bar.getCustomView() != null) {
				texts(bar.getCustomView(), parts);
			}
			for (int i = 0; i < bar.getTabCount(); i++) {
				ActionBar.Tab tab = bar.getTabAt(i);
				parts.add(tab == bar.getSelectedTab() ? "<" + tab.getText() + ">" : String.valueOf(tab.getText()));
			}
			out.append("action bar: ").append(String.join(" | ", parts)).append("\n");
		}
		List<String> parts = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), parts);
		out.append("screen: ").append(String.join(" · ", parts)).append("\n");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (showing(dialog)) {
				List<String> d = new ArrayList<String>();
				texts(dialog.getWindow().getDecorView(), d);
				out.append("dialog: ").append(String.join(" · ", d)).append("\n");
			}
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		}
		toastsSeen = ShadowToast.shownToastCount();
		for (int i = externalSeen; i < external.size(); i++) {
			Intent intent = external.get(i);
			Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			out.append("outside the app: ").append(intent.getAction()).append(" ")
					.append(inner != null ? inner.getStringExtra(Intent.EXTRA_TEXT) : intent.getDataString()).append("\n");
		}
		externalSeen = external.size();
		return out.toString();
	}

	/** Shown: what scrolls below the fold counts, pages of a pager beside the current one do not. */
	private static boolean onScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return view.isShown() && at[0] < view.getResources().getDisplayMetrics().widthPixels
				&& at[0] + view.getWidth() > 0;
	}

	private static void texts(View view, List<String> out) {
		if (!onScreen(view)) {
			return;
		}
		if (view instanceof Spinner) {
			Object item = ((Spinner) view).getSelectedItem();
			out.add("(" + (item == null ? "" : item) + " ▾)");
			return;
		}
		if (view instanceof ru.truba.touchgallery.GalleryWidget.GalleryViewPager) {
			android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) view;
			out.add("(page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + ")");
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().replace('\u00a0', ' ').trim();
			if (!text.isEmpty()) {
				out.add(view instanceof android.widget.Button ? "[" + text + "]" : text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}

	/**
	 * Forgets removed views kept only for their exit animation. Robolectric ends a view animation
	 * on its own clock without telling the parent, so a list's old rows would be drawn over its
	 * new ones for good; on Android they go when their animation ends while drawn.
	 */
	private static void clearRemoved(View view) {
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clearRemoved(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Draws the screen, with a dialog over it, into a PNG file. */
	public void snapshot(File file) throws Exception {
		View decor = top().getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// a first drawing starts the fade-ins of the covers; the second shows them done
		decor.draw(canvas);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		clearRemoved(decor);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		Dialog dialog = topDialog();
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			canvas.drawARGB(120, 0, 0, 0);
			canvas.save();
			canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
