package unnamed;

/**
 * 补丁检测结果：retCode 1 下载补丁，0 使用本地补丁，2 卸载补丁。
 */
public class PatchInfo {
	public int retCode;
	public String url;
	public String md5;
	public int patchVer;

	public PatchInfo() {
	}
}
