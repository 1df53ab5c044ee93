/*
 * Abstracts downloading; how params are sent is left to implementations.
 */
package unnamed;

import java.util.Map;

/**
 * 下载数据：返回url内容，失败时返回null。
 */
public interface DataFetcher {
	byte[] fetchData(String url, Map<String, String> params);
}
