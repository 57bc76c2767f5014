/*
 * Sets Glide's app-wide options before Glide is built: decoders are asked to prefer full-colour
 * ARGB_8888 bitmaps, and no custom components are registered.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	public GlideConfiguration() {
	}

	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide) {
	}

}
