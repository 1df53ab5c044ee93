/*
 * Always returns a failed PatchResult, whose message says either that hooking is unsupported or
 * that no loader handles the path.
 */
package unnamed;

import android.content.Context;

/**
 * 加载补丁包。补丁靠方法挂钩生效，不支持挂钩（PatchSupport.isSupported()为false）时加载失败。
 */
public final class PatchLoader {
	private PatchLoader() {
	}

	public static PatchResult load(Context context, String path) {
		if (!PatchSupport.isSupported()) {
			return new PatchResult(false, "method hooking is not supported");
		}
		return new PatchResult(false, "no patch loader for " + path);
	}
}
