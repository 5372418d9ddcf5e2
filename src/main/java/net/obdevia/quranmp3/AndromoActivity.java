/*
 * Base flow of every screen. onCreate first calls the subclass's setContentView hook, then
 * installs the layout's toolbar as the action bar, with an Up arrow only on reachable detail
 * screens. onPostCreate runs after the subclass's own onCreate. It reads the toolbar's colour for
 * onToolbarSwatchReady, then posts onDelayedAdLoad to the main thread's queue. The options-menu
 * helper and Up handling read the same toolbar and the isDetailActivity answer.
 */
package net.obdevia.quranmp3;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view through the {@link #setContentView()} hook,
 * puts the layout's Toolbar (id toolbar) in the action bar's place with the screen's title, gives a
 * detail screen an Up arrow back to its list, and once the screen's own views exist hands the
 * toolbar's colour to {@link #onToolbarSwatchReady} and asks for {@link #onDelayedAdLoad}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Checks the screens make before they offer a way back to their parent. */
	public static class ActivityHelper {

		/** "material": the device draws the material toolbar with its Up arrow (Android 5.0 on). */
		public boolean isReachable(Context context, String feature) {
			// True only for the name "material" on API 21 or later. The context is not used, and
			// any other feature name gives false.
			return "material".equals(feature)
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	/** A detail screen is opened from a list screen and gets an Up arrow back to it. */
	protected abstract boolean isDetailActivity();

	/** Calls setContentView with the screen's layout. */
	protected abstract void setContentView();

	/** The list screens' class names, relative to the package (R.array.activity_000_classes). */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Together with isDetailActivity this decides the Up arrow in onCreate; both must be true.
	 */
	protected abstract boolean isParentReachable();

	/** Names for analytics; the app sends none. */
	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * When false, onCreate leaves the action bar alone. onPostCreate and the menu tint still look
	 * up the toolbar by id.
	 */
	protected abstract boolean isToolbarEnabled();

	/** Whether the screen colours the window itself; the base leaves the window's colours alone. */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called once the screen's views exist, with the toolbar's background colour and an accent
	 * colour; -1 is no colour.
	 */
	protected abstract void onToolbarSwatchReady(int color, int accentColor);

	/** Called once the screen is shown, for the ad banner; screens load theirs and call super. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before the toolbar lookup, because findViewById only finds
		// views of a layout that has already been inflated.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			// A layout without a view with id toolbar keeps whatever action bar the theme gives.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				if (isDetailActivity() && isParentReachable()) {
					// getSupportActionBar is not null here, because setSupportActionBar has just
					// installed the toolbar.
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclasses' onCreate has inflated their control bars by now.
		Toolbar toolbar = findViewById(R.id.toolbar);
		// -1 stands for no colour. A toolbar whose background is not a plain ColorDrawable, such
		// as a gradient or image, also reports -1.
		int color = -1;
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
			color = ((ColorDrawable) toolbar.getBackground()).getColor();
		}
		// The accent colour is always passed as -1 from here.
		onToolbarSwatchReady(color, -1);
		// Posting defers the ad load until the main thread has finished the current lifecycle
		// steps. A screen that is finishing by then gets no ad load.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int stringRes) {
		// Before a toolbar becomes the action bar, or when there is none, the title is set on the
		// activity itself.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		} else {
			setTitle(stringRes);
		}
	}

	/**
	 * Ends a screen's onCreateOptionsMenu after it has inflated its menu; with tintIcons the action
	 * icons take the toolbar's text colour.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (tintIcons && toolbar != null) {
			// The toolbar's own context gives its themed text colour. A result of -1 leaves every
			// icon untinted.
			int color = ThemeUtils.getColorAttr(toolbar.getContext(), android.R.attr.textColorPrimary);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				Drawable icon = item.getIcon();
				if (icon != null && color != -1) {
					// mutate gives this icon its own state, so the tint does not spread to other
					// users of the same drawable.
					icon = DrawableCompat.wrap(icon.mutate());
					DrawableCompat.setTint(icon, color);
					item.setIcon(icon);
				}
			}
		}
		// Returns the superclass's answer, which decides whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up leads back to the list screen this detail screen was opened from.
		if (item.getItemId() == android.R.id.home && isDetailActivity()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
