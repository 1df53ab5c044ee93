/*
 * Login landing screen offering phone or mobile login, with two hidden tap gestures: eight quick
 * taps on one image switch the server environment, and eight on another toggle the upgrade route.
 * initViews first shows a one-time warning when the session was kicked out. onActivityViewCreated
 * wires the buttons and both gestures. The two gestures share dialogShowing so only one switch
 * dialog is open at a time, and choices are only written through PrefsStore, not applied here.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.ui.activity.LoginActivity;

import java.util.ArrayList;

public final class EnvSwitchFragment extends BaseFragment {

	/**
	 * Time of each tap on the environment image, appended in tap order; the gesture check only
	 * reads the last eight entries.
	 */
	private ArrayList<Long> envClickTimes = new ArrayList<Long>();
	/**
	 * Same role for the upgrade-route image, kept separate so taps on one image never count toward
	 * the other gesture.
	 */
	private ArrayList<Long> upgradeClickTimes = new ArrayList<Long>();

	/**
	 * True while either switch dialog is open. It is set after show() and cleared by each dialog
	 * button, which are the only exits because both dialogs are not cancelable; it stops further
	 * taps from stacking a second dialog.
	 */
	boolean dialogShowing = false;

	@Override
	public final int getLayoutId() {
		return R.layout.env_switch_fragment;
	}

	@Override
	public final void initViews(View rootView) {
		// The dialog is not cancelable, so OK is the only way out and the only place the
		// application flag is reset.
		if (PhoneCallApplication.isKickedOut) {
			new AlertDialog.Builder(getActivity())
					.setTitle("登录")
					.setMessage("您的账号在别处登录")
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {
									// Clearing the flag stops the warning from showing again the
									// next time initViews runs.
									PhoneCallApplication.isKickedOut = false;
								}
							}).show();
		}
	}

	@Override
	public void onActivityViewCreated(Activity activity, View rootView) {
		((Button) rootView.findViewById(R.id.phoneLoginBtn))
				.setOnClickListener(new View.OnClickListener() {
					// The boolean tells LoginActivity.showFragment which login fragment to show:
					// false here, true for the mobile button.
					@Override
					public void onClick(View v) {
						((LoginActivity) getActivity()).showFragment(false);
					}
				});

		((Button) rootView.findViewById(R.id.mobileLoginBtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((LoginActivity) getActivity()).showFragment(true);
					}
				});

		rootView.findViewById(R.id.envFlagImage).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						envClickTimes.add(System.currentTimeMillis());
						int tapTimes = 8;
						int size = envClickTimes.size();
						// 2秒内连点8次才弹出切换对话框
						if (size >= tapTimes && !dialogShowing) {
							// The eighth most recent tap, counting this one, sits at index size -
							// 8. Example: with 10 taps, index 2 is compared to now; if it was at
							// 5000 ms and now is 6900 ms, diff 1900 is under 2000 and the dialog
							// opens, while 7100 ms gives 2100 and nothing happens.
							long startAt = envClickTimes.get(size - tapTimes);
							long tapAt = System.currentTimeMillis();
							long diff = tapAt - startAt;
							if (diff < 2000) {
								// Three environments are involved: the current one names the
								// message, and the next two in ServerEnvironment's sequence label
								// the neutral and positive buttons by display name.
								String curEnv = ServerEnvironment.getEnvName();
								String nextEnv = ServerEnvironment
										.getNextEnvironmentName();
								String nextNextEnv = ServerEnvironment
										.nextEnvironment(nextEnv);
								String curEnvName = ServerEnvironment
										.getEnvDisplayName(curEnv);
								String nextEnvName = ServerEnvironment
										.getEnvDisplayName(nextEnv);
								String nextNextEnvName = ServerEnvironment
										.getEnvDisplayName(nextNextEnv);
								new AlertDialog.Builder(getActivity())
										.setTitle("切换环境")
										.setMessage(
												String.format("当前为%s环境，您想切换为其他环境吗？",curEnvName))
										.setCancelable(false)
										.setNegativeButton(
												android.R.string.cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														dialogShowing = false;
													}
												})
										.setNeutralButton(
												"切为" + nextEnvName + "环境",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialogShowing = false;
														// The host of ServerEnvironment.getCurrent() is read
														// after the chosen type is saved; both values are
														// only persisted here, with no restart or reconnect
														// in this code.
														PrefsStore.saveServerHostType(nextEnv);
														PrefsStore.savePgmHost(ServerEnvironment.getCurrent().getHost());
													}
												})
										.setPositiveButton(
												"切为" + nextNextEnvName + "环境",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialogShowing = false;
														PrefsStore.saveServerHostType(nextNextEnv);
														PrefsStore.savePgmHost(ServerEnvironment.getCurrent().getHost());
													}
												}).show();
								// Set after show() returns; the handlers that clear it only run on
								// later user input, so the reset is not lost.
								dialogShowing = true;
							}
						}
					}
				});

		rootView.findViewById(R.id.upgradeFlagImage).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						upgradeClickTimes.add(System.currentTimeMillis());
						int tapTimes = 8;
						int size = upgradeClickTimes.size();
						if (size >= tapTimes && !dialogShowing) {
							long startAt = upgradeClickTimes.get(size - tapTimes);
							long tapAt = System.currentTimeMillis();
							long diff = tapAt - startAt;
							if (diff < 2000) {
								// Labels are swapped so curPath always names the active route and
								// dstPath the one OK switches to.
								boolean isInternal = PrefsStore.isInternalUpgrade();
								String curPath = "【内部】";
								String dstPath = "【发布】";
								if (!isInternal) {
									curPath = "【发布】";
									dstPath = "【内部】";
								}
								new AlertDialog.Builder(getActivity())
										.setTitle("切换升级路线")
										.setMessage(
												String.format(
														"当前为%s版本升级路线，您想切换为%s版本升级路线吗？",
														curPath, dstPath))
										.setCancelable(false)
										.setNegativeButton(
												android.R.string.cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,	int which) {
														dialogShowing = false;
													}
												})
										.setPositiveButton(android.R.string.ok,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialogShowing = false;
														// Stores the inverse of the value read when the
														// dialog was built, not one read again at click
														// time.
														PrefsStore.setInternalUpgrade(!isInternal);
													}
												}).show();
								dialogShowing = true;
							}
						}
					}
				});
	}

}
