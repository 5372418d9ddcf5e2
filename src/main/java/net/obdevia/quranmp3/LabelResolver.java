/*
 * Maps a screen class to its index in a string-array resource, and an index back to that screen's
 * label from the package manager. It falls back to the app's label.
 */
package net.obdevia.quranmp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The screens' labels by their place in R.array.activity_000_classes (class names relative to
 * the package), e.g. for "I'm listening to Quran Audio" when there is no track to name.
 */
public final class LabelResolver {

	private LabelResolver() {
	}

	/** The place of the context's own class in activity_000_classes, or -1. */
	public static int findScreenIndex(Context context) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++) {
			// Compares the exact runtime class name with package name plus entry: entry
			// "ui.MainScreen" in package "a.b" matches class "a.b.ui.MainScreen".
			if (context.getClass().getName().equals(context.getPackageName() + "." + classes[i])) {
				return i;
			}
		}
		return -1;
	}

	/** The label of the screen at that place, or the app's name when there is none. */
	public static String getLabel(Context context, int index) {
		PackageManager packageManager = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// An index of -1 from findScreenIndex, or any other out-of-range value, goes straight to
		// the app's label.
		if (index >= 0 && index < classes.length) {
			try {
				ComponentName name = new ComponentName(context.getPackageName(),
						context.getPackageName() + "." + classes[index]);
				return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Not a declared screen: the app's name below.
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
