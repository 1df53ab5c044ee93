/*
 * Stand-in for the umeng share SDK's share request (com.umeng.socialize.ShareAction). SMS is sent
 * through the platform's SMS app (ACTION_SENDTO "smsto:" with the text as "sms_body"). WeChat
 * needs the WeChat client and the vendor SDK, neither of which exists here, so a WeChat share
 * reports an error to the listener.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.media.UMImage;

import unnamed.SharePlatform;

public class ShareAction {
	private final Activity activity;
	private String title;
	private String text;
	private UMImage media;
	private SharePlatform platform;
	private UMShareListener listener;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public ShareAction setPlatform(SharePlatform platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	public void share() {
		if (platform == SharePlatform.SMS) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", text == null ? "" : text);
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				if (listener != null) {
					listener.onError(platform, e);
				}
				return;
			}
			if (listener != null) {
				listener.onResult(platform);
			}
		} else if (listener != null) {
			listener.onError(platform, new IllegalStateException(platform + " client is not installed"));
		}
	}
}
