/*
 * Stand-in for the dexposed runtime check used by HotPatchManager ("can this device hook
 * methods?"). This runtime cannot, so hot patches are never applied.
 */
package unnamed;

public final class PatchSupport {
	private PatchSupport() {
	}

	public static boolean isSupported() {
		return false;
	}
}
