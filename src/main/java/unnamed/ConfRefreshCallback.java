/*
 * Applies a fetched conference JSON to its conference through updateFromJson; the only constructor
 * sets the chained callback to null, so nothing else runs and failures are dropped.
 */
package unnamed;

import org.json.JSONObject;

final class ConfRefreshCallback implements ApiClient.ResultCallback {
    final Conference conference;
    private final ApiClient.ResultCallback callback;

    ConfRefreshCallback(Conference conference) {
        this.conference = conference;
        this.callback = null;
    }

    @Override
    public void onSuccess(JSONObject result) {
        conference.updateFromJson(result);
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    @Override
    public void onFailure(int errCode, JSONObject err) {
        if (callback != null) {
            callback.onFailure(errCode, err);
        }
    }
}
