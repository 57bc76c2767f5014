package com.talvalia.anna.Nancy.Aajram2018;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	public GlideConfiguration() {
	}

	@Override
	public final void a(final f_2 builder) {
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
