/*
 * Stand-in for the umeng share SDK's image holder (com.umeng.socialize.media.UMImage): keeps the
 * bitmap to share.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
	private final Bitmap bitmap;

	public UMImage(Context context, Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
