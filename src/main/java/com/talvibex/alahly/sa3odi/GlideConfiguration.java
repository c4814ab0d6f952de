package com.talvibex.alahly.sa3odi;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
	/**
	 * Prefers 32-bit ARGB_8888 decoding for images loaded through Glide.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
