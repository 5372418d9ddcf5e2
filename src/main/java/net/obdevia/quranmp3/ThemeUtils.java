/*
 * Static helpers that resolve theme attributes to resource ids or colours, and read screen size
 * and layout flags from resources. All colour look-ups go through getColor, which resolves the
 * attribute and follows references. A colour resource or selector yields its default colour, a
 * literal colour yields its raw value, and an unresolved attribute yields the caller's fallback.
 */
package net.obdevia.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Theme and screen look-ups shared by the screens and the list layout.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id a theme attribute refers to, or 0 when the theme lacks it. */
	public static int getResourceAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	public static Resources.Theme obtainTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// The theme starts empty, not copied from the context's theme; force true lets the style's
		// values win.
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The theme's primary text colour, or -1 when it has none. */
	public static int getPrimaryColor(Resources.Theme theme) {
		// Opaque white is also -1 as an int, so a white primary colour cannot be told apart from a
		// missing one.
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	public static int getSecondaryColor(Resources.Theme theme, int fallback) {
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	public static int getColorAttr(Context context, int attr) {
		return getColor(context.getTheme(), attr, -1);
	}

	public static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.use_adaptive_columns);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true)) {
			return fallback;
		}
		if (value.resourceId != 0) {
			// getColorStateList accepts both a plain colour and a selector; getDefaultColor picks
			// the colour used when no state matches.
			return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
		}
		return value.data;
	}
}
