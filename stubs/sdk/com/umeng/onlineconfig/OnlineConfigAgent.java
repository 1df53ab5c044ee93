/*
 * Stand-in for the umeng online-configuration agent (com.umeng.onlineconfig.OnlineConfigAgent),
 * which fetched key/value parameters from the vendor's server. That service is not available:
 * the parameters come from the local SharedPreferences file "online_config" (empty unless
 * something writes it), and an unknown key gives "".
 */
package com.umeng.onlineconfig;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public final class OnlineConfigAgent {
	private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

	private final HashMap<String, String> params = new HashMap<String, String>();

	private OnlineConfigAgent() {
	}

	public static OnlineConfigAgent getInstance() {
		return INSTANCE;
	}

	/** Reloads the parameters from the local store. */
	public synchronized void updateOnlineConfig(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("online_config", Context.MODE_PRIVATE);
		params.clear();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			params.put(e.getKey(), String.valueOf(e.getValue()));
		}
	}

	public synchronized String getConfigParams(Context context, String key) {
		String value = params.get(key);
		return value == null ? "" : value;
	}
}
