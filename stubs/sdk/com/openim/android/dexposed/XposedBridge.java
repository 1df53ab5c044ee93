/*
 * Stand-in for the dexposed method-hooking bridge (com.openim.android.dexposed.XposedBridge) used
 * by the IM hot patch. Method hooking does not exist on this runtime, so no hook is ever
 * installed; a() ("unhook all") therefore has nothing to remove.
 */
package com.openim.android.dexposed;

public final class XposedBridge {
	private XposedBridge() {
	}

	/** Removes every installed hook. */
	public static void a() {
	}
}
