/*
 * Stand-in for Glide's builder: holds the decode format a module sets; no image loading here.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
	/** The decode format images are loaded with. */
	public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
