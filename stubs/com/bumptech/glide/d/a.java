// Stand-in for Glide 3's GlideModule under its obfuscated name: a(builder) applies the options.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
	void a(f_2 builder);
}
