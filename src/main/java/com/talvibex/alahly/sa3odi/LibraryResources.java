package com.talvibex.alahly.sa3odi;

/**
 * The app's generated resource ids under the names the library views read them by.
 */
public final class LibraryResources {
	private LibraryResources() {
	}

	public static final class StyleableIds {
		/**
		 * The same array object as R.styleable, so attribute indices match.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private StyleableIds() {
		}
	}
}
