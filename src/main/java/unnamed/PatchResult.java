/*
 * Immutable pair of a success flag and an error message, as returned by PatchLoader.load.
 */
package unnamed;

/**
 * 补丁加载结果
 */
public final class PatchResult {
	private final boolean success;
	private final String error;

	public PatchResult(boolean success, String error) {
		this.success = success;
		this.error = error;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}
}
