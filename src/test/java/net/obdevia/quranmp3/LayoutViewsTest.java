/*
 * Builds AspectRatioImageView, ScrimInsetsFrameLayout and a RecyclerView with
 * ColumnGridLayoutManager by hand inside one Robolectric activity, then checks the sizes, pixels
 * and column count they produce. Attributes come from Robolectric's attribute-set builder in place
 * of a layout file.
 */
package net.obdevia.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LayoutViewsTest {

	/**
	 * A field initialiser, so JUnit's fresh instance per test gives each test its own set-up
	 * activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aspectRatioImageFollowsDrawableCappedByAncestorShare() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
		LinearLayout middle = new LinearLayout(activity);
		ancestor.addView(middle);

		// Only the height is adjusted: 400 wide times the 0.5 height ratio gives 200, inside the
		// 1000 allowed.
		AspectRatioImageView heightOnly = image(middle, "height", "@android:id/content");
		heightOnly.measure(exactly(400), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(200, heightOnly.getMeasuredHeight());

		// Both sides: the area is capped at the ancestor's 400 wide and half of its 300 high.
		AspectRatioImageView both = image(middle, "height|width", "@android:id/content");
		// With a 0.5 ratio, 400 wide would need 200 high, over the 150 cap, so the height bounds
		// the area and the width becomes 150 / 0.5 = 300.
		both.measure(exactly(600), exactly(1000));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageInAWindowWithoutItsAncestorFitsAFreeHeightToTheWidth() {
		LinearLayout content = new LinearLayout(activity);
		activity.setContentView(content);
		// No ancestor has the id: the search ends at the window's root
		AspectRatioImageView both = image(content, "height|width", "@android:id/list");
		// An unspecified height sets no limit, so the height follows the width: 400 × 0.5 = 200.
		both.measure(exactly(400), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(400, both.getMeasuredWidth());
		assertEquals(200, both.getMeasuredHeight());
	}

	private AspectRatioImageView image(ViewGroup parent, String adjust, String ancestor) {
		// The 0.5 height ratio matches the drawable's 200 by 100, so drawable and attribute agree
		// in every case here.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, adjust)
				.addAttribute(R.attr.aspectHeightRatio, "0.5")
				.addAttribute(R.attr.aspectParent, ancestor)
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		parent.addView(view);
		return view;
	}

	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scrimIsDrawnInTheInsetStripsOnly() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.scrimInsetForeground, "#ffff0000").build();
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
		// Insets of 10 on the left and 20 on the top, none on the right or bottom.
		layout.fitSystemWindows(new Rect(10, 20, 0, 0));
		layout.measure(exactly(100), exactly(100));
		layout.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// The NATIVE graphics mode makes this bitmap real, so its pixels can be read back.
		layout.draw(new Canvas(bitmap));

		// (50, 5) lies in the 20-pixel top strip and (5, 50) in the 10-pixel left strip; the
		// centre and the right edge, where the inset is 0, stay unpainted.
		assertEquals(Color.RED, bitmap.getPixel(50, 5));
		assertEquals(Color.RED, bitmap.getPixel(5, 50));
		assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
		assertNotEquals(Color.RED, bitmap.getPixel(95, 50));
	}

	@Test
	public void gridPicksTheColumnCountNearestTheIdealWidth() {
		// The screen is 320 px wide; one base column gives an ideal width of 320, and in 1000 px
		// three columns (333) come nearest.
		RecyclerView recycler = new RecyclerView(activity);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(recycler, new FrameLayout.LayoutParams(1000, 500));
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
		recycler.setLayoutManager(manager);
		activity.setContentView(frame);
		// Idling the main looper runs the pending layout, where the manager works out its span
		// count.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(320, ThemeUtils.getScreenWidth(activity));
		// Over 1000 px, 2 columns give 500, 3 give 333 and 4 give 250, and 333 is the nearest to
		// the ideal 320.
		assertEquals(3, manager.getSpanCount());

		// Attached again (as when a screen comes back), the count is worked out from the same base
		frame.removeView(recycler);
		frame.addView(recycler, new FrameLayout.LayoutParams(1000, 500));
		shadowOf(Looper.getMainLooper()).idle();
		// Still 3 after the second layout, the same result the 320 ideal width gave the first
		// time.
		assertEquals(3, manager.getSpanCount());
	}
}
