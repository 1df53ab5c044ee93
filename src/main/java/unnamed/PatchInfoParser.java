/*
 * Parses a JSON patch descriptor from raw bytes into a PatchInfo, which HotPatchManager reads only
 * after a zero result.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchInfoParser {
	private static final String TAG = PatchInfoParser.class.getSimpleName();

	private PatchInfo patchInfo;

	public final PatchInfo getPatchInfo()
	{
		return this.patchInfo;
	}

	/**
	 * 返回码:0 解析成功 -1 解析出错
	 */
	public final int parsePatchInfo(byte[] bytes)
	{
		// Bytes are decoded with the platform default charset. Only retcode is always required;
		// url, md5 and patchver are read only when retcode is 1, and if any of those is missing
		// getString/getInt throws and -1 is returned.
		if (bytes != null && bytes.length > 0)
		{
			String jsonText = new String(bytes);
			if ((!(TextUtils.isEmpty(jsonText))))
			{
				try
				{
					JSONObject jsonObj = new JSONObject(jsonText);
					this.patchInfo = new PatchInfo();

					this.patchInfo.retCode = jsonObj.getInt("retcode");
					if (this.patchInfo.retCode == 1)
					{
						this.patchInfo.url = jsonObj.getString("url");
						this.patchInfo.md5 = jsonObj.getString("md5");
						this.patchInfo.patchVer = jsonObj.getInt("patchver");
					}

				}
				catch (JSONException e)
				{
					Log.e(TAG, "parser json text:" + jsonText + " ----cause error:" + e.getMessage());
					return -1;
				}

				return 0;
			}
		}
		return -1;
	}
}
