/*
 * Stand-in for Glide's module interface under the obfuscated name the app implements; no image
 * loading happens here.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
	void a(GlideBuilder builder);
}
