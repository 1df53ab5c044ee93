/*
 * Stand-in for the umeng share SDK's result listener (com.umeng.socialize.UMShareListener). The
 * platform type is the app's own unnamed.SharePlatform.
 */
package com.umeng.socialize;

import unnamed.SharePlatform;

public interface UMShareListener {
	void onResult(SharePlatform platform);

	void onError(SharePlatform platform, Throwable t);

	void onCancel(SharePlatform platform);
}
