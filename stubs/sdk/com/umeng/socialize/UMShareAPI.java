/*
 * Stand-in for the umeng share SDK's entry point (com.umeng.socialize.UMShareAPI). The stand-in
 * ShareAction reports its result at once, so no activity result is waited for here.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.utils.f;

public final class UMShareAPI {
	private static final UMShareAPI INSTANCE = new UMShareAPI();

	private UMShareAPI() {
	}

	public static UMShareAPI get(Context context) {
		return INSTANCE;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		f.c("UMShareAPI", "onActivityResult " + requestCode + " " + resultCode);
	}
}
