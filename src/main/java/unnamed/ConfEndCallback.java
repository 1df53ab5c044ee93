/*
 * Wraps a caller's callback for the server's end-conference request. On either outcome it logs,
 * ends the conference's SIP call when one exists and the matching flag allows, calls
 * setVibratorClockWise(800) on the core, and then passes the same result to the wrapped callback
 * if one was given.
 */
package unnamed;

import cn.com.dormetra.phonecall.CallManager;

import org.json.JSONObject;

final class ConfEndCallback implements ApiClient.ResultCallback {
    private final Conference conference;
    private final boolean terminateOnSuccess;
    private final ApiClient.ResultCallback callback;
    private final boolean terminateOnFailure;

    ConfEndCallback(Conference conf, ApiClient.ResultCallback callback,
                    boolean terminateOnFailure) {
        this.conference = conf;
        // Fixed to true, so a successful end always hangs up the call when one exists.
        this.terminateOnSuccess = true;
        this.callback = callback;
        this.terminateOnFailure = terminateOnFailure;
    }

    @Override
    public void onSuccess(JSONObject result) {
        FileLogger.debug("end conf successful");
        if (conference.confCall != null && terminateOnSuccess) {
            CallManager.getCore().terminateCall(conference.confCall);
            CallManager.getCore().setVibratorClockWise(800);
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    @Override
    public void onFailure(int errCode, JSONObject err) {
        FileLogger.debug("end conf fail, errCode=", errCode);
        // Only the failure path honours the constructor flag; when it is false the call stays up.
        if (conference.confCall != null && terminateOnFailure) {
            CallManager.getCore().terminateCall(conference.confCall);
            CallManager.getCore().setVibratorClockWise(800);
        }
        if (callback != null) {
            callback.onFailure(errCode, err);
        }
    }
}
