/*
 * Declares one no-argument callback that is run when patch handling finishes.
 */
package unnamed;

/**
 * 补丁处理完成的回调
 */
public interface PatchCallback {
	void onComplete();
}
