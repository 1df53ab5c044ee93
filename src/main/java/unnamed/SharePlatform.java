/*
 * Enumerates the three platforms a share can go to.
 */
package unnamed;

/**
 * 分享的目标平台
 */
public enum SharePlatform {
	WEIXIN,
	SMS,
	WEIXIN_FAVORITE
}
