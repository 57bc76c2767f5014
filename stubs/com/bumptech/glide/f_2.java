// Stand-in for Glide 3's GlideBuilder under its obfuscated name: g is the decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
	public DecodeFormat g = DecodeFormat.DEFAULT;
}
