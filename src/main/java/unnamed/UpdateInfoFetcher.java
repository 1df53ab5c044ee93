/*
 * Asks the current server environment's /upgrade/cu/update endpoint for update information. It
 * posts form fields describing this client, such as its version name, SDK level and a serial read
 * from PrefsStore, then maps a non-empty JSON reply onto UpdateInfoFromServer with Jackson. It
 * returns null for an empty or null reply and for any exception.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import cn.com.dormetra.entity.UpdateInfoFromServer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class UpdateInfoFetcher {

	private Context context = null;

	public UpdateInfoFetcher(Context context) {
		this.context = context;
	}

	public final UpdateInfoFromServer fetch() {
		try {
			List<NameValuePair> list = new ArrayList();
			list.add(new BasicNameValuePair("from", "mobile"));
			// The SDK level is sent as a decimal string, for example "28".
			String osVersion = String.valueOf(Build.VERSION.SDK_INT);
			String version = new NetworkUtils(context).getVersionName();
			list.add(new BasicNameValuePair("version", version));
			list.add(new BasicNameValuePair("osVersion", osVersion));

			list.add(new BasicNameValuePair("customer", "mx"));
			list.add(new BasicNameValuePair("other", ""));
			list.add(new BasicNameValuePair("sn", PrefsStore.getMobile("", true)));
			if (PrefsStore.isInternalUpgrade()) {
				list.add(new BasicNameValuePair("apkName", "phonecall-donghu"));
			} else {
				list.add(new BasicNameValuePair("apkName", "phonecall-donghu"));
			}

			String path = ServerEnvironment.getCurrent().getHttpsUrl() + "/upgrade/cu/update";
			FileLogger.infoFormat("path=%s, list=%s", path, list);
			String result = HttpUtils.post(list, path);
			FileLogger.info("result " + result);
			UpdateInfoFromServer updateInfo = null;
			if ((result != null) && (result.length() > 0)) {
				ObjectMapper mapper = new ObjectMapper();
				updateInfo = (UpdateInfoFromServer) mapper.readValue(result, UpdateInfoFromServer.class);
			}

			return updateInfo;

		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.info("exception " + e.getMessage());
		}
		return null;
	}
}
