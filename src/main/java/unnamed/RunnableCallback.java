/*
 * Runs the wrapped action when a request succeeds and ignores failures.
 */
package unnamed;

import org.json.JSONObject;

final class RunnableCallback implements ApiClient.ResultCallback {
    private final Runnable action;

    RunnableCallback(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public final void onSuccess(JSONObject json) {
        this.action.run();
    }

    @Override
    public final void onFailure(int i, JSONObject json) {
    }
}
