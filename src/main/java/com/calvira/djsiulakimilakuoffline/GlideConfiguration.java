package com.calvira.djsiulakimilakuoffline;

import com.bumptech.glide.f_2;

/**
 * Glide setup for the app.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder) {
		// Images are decoded as ARGB_8888, 4 bytes per pixel, for full colour and alpha.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
