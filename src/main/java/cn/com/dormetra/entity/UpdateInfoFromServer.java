/*
 * Holds the version-check reply from the upgrade server, mapped by Jackson, which skips any JSON
 * fields this class does not declare, plus a download outcome that the client sets itself. Each
 * field is a plain value with a getter and a setter; nothing here checks or derives them.
 */
package cn.com.dormetra.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 升级服务器返回的版本信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfoFromServer {
	private String result;// "success" 表示查询成功
	private String version;// 服务器上的版本名
	private int forceUpdate;// 1 强制升级, 0 可选
	private String tips;// 升级说明
	private String url;// 安装包下载地址
	private String fileName;// 安装包保存的文件名
	/**
	 * A long, so sizes beyond the int range fit; Jackson leaves it 0 when the reply omits it.
	 */
	private long totalSize;// 安装包大小(字节)
	/**
	 * Not sent by the server: the download sets it, 0 failed, 1 done, 2 cancelled.
	 */
	private int downloadResult;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(int forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public int getDownloadResult() {
		return downloadResult;
	}

	public void setDownloadResult(int downloadResult) {
		this.downloadResult = downloadResult;
	}
}
