/*
 * Drives a get-verification-code button. A click checks the phone number and asks ApiClient to
 * send a SIGN_UP or SIGN_IN code to the country code plus the number; on success, a 60-second
 * cooldown starts. A background loop then refreshes the button label every 100 ms on the host
 * activity's UI thread until the cooldown ends or the activity is gone. The Host supplies the
 * inputs, the button and error handling.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public final class SmsCodeButtonHandler implements View.OnClickListener {

	public interface Host {
		void prepare();

		String getPhone();
		String getCountryCode();
		Activity getActivity();
		Button getButton();

		boolean isSignUp();

		void onError(int code);
	}

	Host host;

	public SmsCodeButtonHandler(Host activity) {
		this.host = activity;
	}

	private Calendar sendTime = null;

	/**
	 * Seconds left in the cooldown, or -1 before any successful send. For example, 12,300 ms after
	 * sending, 12,300 / 1000 truncates to 12, giving 48.
	 */
	final int getRemainingSeconds() {
		return sendTime == null? -1 : (int) (60 - (GregorianCalendar.getInstance().getTimeInMillis() - sendTime.getTimeInMillis()) / 1000);
	}

	private void updateCountdownButton() {
		int remainingSeconds = getRemainingSeconds();
		if (remainingSeconds > 0) {
			host.getButton().setText(remainingSeconds + "s");
			host.getButton().setEnabled(false);
		} else {
			host.getButton().setText(R.string.login_get_code_btn_label);
			host.getButton().setEnabled(true);
		}
	}

	/**
	 * Returns false when the host has no activity, which ends the countdown loop.
	 */
	private boolean postCountdownUpdate() {
		Activity activity = host.getActivity();
		if (activity == null) {
			return false;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateCountdownButton();
			}
		});
		return true;
	}

	@Override
	public void onClick(View v) {
		// Clicks during a running cooldown are ignored.
		if (getRemainingSeconds() > 0) {
			return;
		}

		host.prepare();

		final String phone = host.getPhone();
		if (!AppContext.isUserId(phone)) {
			ViewUtils.showToastRes(R.string.login_phone_format_error);
			return;
		}

		final String phoneFull = host.getCountryCode() + phone;
		host.getButton().setEnabled(false);
		final ProgressDialog progressDialog = ProgressDialog.show(host.getActivity(), "",
				host.getActivity().getText(R.string.progress_dialog_loading));

		ApiClient.requestVerifyCode(phoneFull, host.isSignUp() ? "SIGN_UP" : "SIGN_IN", new ApiClient.ResultCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				// The cooldown starts only on success, so a failed request leaves the button
				// usable again.
				sendTime = GregorianCalendar.getInstance();
				host.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						ViewUtils.showToast(host.getActivity().getString(R.string.login_code_sent_prompt, phone));
					}
				});
				MainThread.runInBackground(new Runnable() {
					@Override
					public void run() {
						while (getRemainingSeconds() > 0) {
							boolean uiAlive = postCountdownUpdate();
							if (!uiAlive) {
								break;
							}
							AppContext.sleepQuietly(100);
						}
						// One last update after the loop restores the default label and re-enables
						// the button.
						postCountdownUpdate();
					}
				});
			}

			@Override
			public void onFailure(int statusCode, final JSONObject result) {
				host.onError(statusCode);
				host.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						host.getButton().setEnabled(true);
						progressDialog.dismiss();
						if (result != null) {
							ViewUtils.showToast(result.toString());
						}
					}
				});
			}
		});
	}
}
