package net.obdevia.quranmp3;

/**
 * The styleables the custom views read by index.
 */
public final class ResIds {

	private ResIds() {
	}

	public static final class Styleable {
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
