/*
 * Phone-number and SMS-code screen used for both sign-up and login, chosen by the "signup"
 * argument from newInstance. initViews restores the last number and country from PrefsStore, and
 * the country-code field keeps the country label in step as the user types. The send-code button
 * is driven by a SmsCodeButtonHandler whose Host callbacks read this fragment's fields. Submit
 * validates the input, then chains ApiClient calls: sign up, log in, fetch profile on the sign-up
 * path, or just log in and fetch. The result reaches LoginActivity as messages or by opening
 * profile editing.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.activity.LoginActivity;

import org.json.JSONObject;

/**
 * 输入手机号、验证码、点击登录界面
 */
public final class LoginFragment extends BaseFragment {
	/**
	 * Set in initViews; every callback below uses it, so they depend on initViews having run.
	 */
	LoginActivity activity;
	
	private EditText phoneInput, codeInput;
	private Button submitButton, sendCodeButton;
	
	public TextView countryCodeView;
	public EditText countryCodeInput;
	private String countryCode;
	
	/**
	 * Read by the SMS handler, the error mapping and submit; set once from the arguments in
	 * initViews.
	 */
	boolean signUp = false;

	/**
	 * Filled from the inputs by prepare() or by submit before each request, so getPhone() returns
	 * the value captured at that moment.
	 */
	String phoneNumber, verifyCode;
	private SmsCodeButtonHandler verifyCodeHelper = new SmsCodeButtonHandler(new SmsCodeButtonHandler.Host() {
		@Override
		public Activity getActivity() {
			return LoginFragment.this.getActivity();
		}

		@Override
		public Button getButton() {
			return sendCodeButton;
		}

		@Override
		public String getPhone() {
			return phoneNumber;
		}

		@Override
		public boolean isSignUp() {
			return signUp;
		}

		@Override
		public void prepare() {
			// Captures the inputs and, for a valid number, saves the number, the bare country code
			// and a "code/name" pair so initViews can restore them; submit repeats the same steps.
			phoneNumber = ViewUtils.getTextTrimmed(phoneInput);
			verifyCode = ViewUtils.getTextTrimmed(codeInput);
			
			if (AppContext.isUserId(phoneNumber)) {
				PrefsStore.saveMobile(phoneNumber);
				PrefsStore.saveCountryCode(formatCountryCode(false));
				String countryCode = countryCodeInput.getText().toString();
				String countryName = countryCodeView.getText().toString();
				PrefsStore.saveDefaultConAndNum(countryCode+"/"+countryName);
			}
		}

		@Override
		public void onError(int code) {
			// Maps the server code to a hint by mode. A 404 during login means the number is
			// unknown, so the sign-up fragment is shown; 400 has separate hints for sign-up and
			// login; anything else gets the generic send failure. Example: 404 with signUp true
			// falls to the generic message.
			if (code == 404 && signUp==false)
			{
				activity.getActivityHelper().sendMessage(10004, R.string.login_mobile_hint);
				activity.showFragment(true);
			}
			else if (code == 400 && signUp)
			{
				activity.getActivityHelper().sendMessage(10004, R.string.signup_mobile_hint);
			}
			else if (code == 400 && signUp == false) {
				activity.getActivityHelper().sendMessage(10004, R.string.login_mobile_hint2);
			}
			else {
				activity.getActivityHelper().sendMessage(10004, R.string.sendcode_failed);
			}
		}

		@Override
		public String getCountryCode() {
			// The handler gets the code with the "00" prefix, matching the account string submit
			// builds.
			return formatCountryCode(true);
		}
	});

	/**
	 * The flag travels in the arguments Bundle and is read back in initViews.
	 */
	public static final LoginFragment newInstance(boolean isSignupFragment) {
		LoginFragment f = new LoginFragment();
		Bundle args = new Bundle();
		args.putBoolean("signup", isSignupFragment);
		f.setArguments(args);
		return f;
	}

	@Override
	public final int getLayoutId() {
		return R.layout.login_fragment;
	}

	@Override
	public final void initViews(View rootView) {
		activity = (LoginActivity)getActivity();
		
		phoneInput = (EditText) rootView.findViewById(R.id.phoneInput);
		codeInput = (EditText) rootView.findViewById(R.id.codeInput);
		submitButton = (Button) rootView.findViewById(R.id.submitButton);
		sendCodeButton = (Button) rootView.findViewById(R.id.sendCode);
		
		phoneInput.setText(PrefsStore.getMobile("", null));
		codeInput.setText("");
		countryCodeInput = (EditText) rootView.findViewById(R.id.countryCodeInput);
		countryCodeView = (TextView) rootView.findViewById(R.id.countryCode);
		
		// Stored as "code/name"; an empty value falls back to 86 and its country name. Element 0
		// fills the code field and element 1 the country label.
		String default_con_num = PrefsStore.getDefaultConAndNum("");
		if (default_con_num.equals("")) {
			default_con_num = "86/中国";
		}
		
		String[] default_con_nums = default_con_num.split("/");
		countryCodeInput.setText(default_con_nums[0]);
		countryCodeView.setText(default_con_nums[1]);
		
		//注册或登录
		Bundle args = getArguments();
		// No arguments, or no "signup" key, means login mode.
		signUp = args == null ? false : args.getBoolean("signup", false);
		
		if(submitButton != null) {
			int textId = signUp ? R.string.sign_up : R.string.do_login;
			submitButton.setText(textId);
		}
		
		// 初始化服务器环境
		if (PrefsStore.getPgmHost(null) == null) PrefsStore.savePgmHost(ServerEnvironment.getCurrent().getHost());
	
	}

	@Override
	public void onActivityViewCreated(Activity activity, View rootView) {
		submitButton.setOnClickListener(submitListener);
		// The SmsCodeButtonHandler is itself the click listener for the send-code button.
		sendCodeButton.setOnClickListener(verifyCodeHelper);
		rootView.findViewById(R.id.back).setOnClickListener(backListener);
		
		countryCodeInput.addTextChangedListener(countryCodeWatcher);
		countryCodeView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { LoginFragment.this.activity.onCountryClick(v); } });
	}
	
	private TextWatcher countryCodeWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable v) {
			// Strips a leading "+" and parses the rest as a number; a lone "+", empty text or
			// non-digits give 0. Example: "+852" gives 852 and "86a" gives 0. The code is then
			// looked up through LoginActivity.getCountryName and shown in the label.
			char[] temp = null;
			int len = 0;
			int area_code = 0;
			String num = "0";
			if (v != null) {
				num = v.toString();
				temp = num.toCharArray();
				len = temp.length;
				if (num.startsWith("+")) {
					if (len > 1) {
						char[] real_num = new char[len-1];
						for (int i = 0; i < len -1 ; i++) {
							real_num[i] = temp[i + 1];
						}
						num = new String(real_num);
						area_code = parseAreaCode(num);
					} else {
						num = "0";
						area_code = Integer.parseInt(num);
					}
				} else {
					if (num.equals("")) {
						area_code = 0;
					} else {
						area_code = parseAreaCode(num);
					}
				}
			}
			
			if (num.equals("")) {
				String temp_name = "";
			}
			
			String temp_name = ((LoginActivity)getActivity()).getCountryName(area_code);
			countryCodeView.setText(temp_name);
		}
	};

	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The number is saved before the code is checked, so a valid number is kept even when
			// the code is rejected.
			phoneNumber = ViewUtils.getTextTrimmed(phoneInput);
			verifyCode = ViewUtils.getTextTrimmed(codeInput);
			
			if (AppContext.isUserId(phoneNumber)) {
				PrefsStore.saveMobile(phoneNumber);
				PrefsStore.saveCountryCode(formatCountryCode(false));
				String countryCode = countryCodeInput.getText().toString();
				String countryName = countryCodeView.getText().toString();
				PrefsStore.saveDefaultConAndNum(countryCode+"/"+countryName);
			}
			
			// Checks run in order (number, numeric code, then the request), and only the first
			// failure shows a toast.
			if (!AppContext.isUserId(phoneNumber))
				ViewUtils.showToastRes(R.string.login_invalid_userid);
			
			else if (!AppContext.isNumericCode(verifyCode)) 
				ViewUtils.showToastRes(R.string.login_invalid_verifycode);
			
			else if (signUp) {
				activity.getActivityHelper().showProgress(R.string.signup_progress_hint);
				// The account sent to the server is "00" + country code + number; for example
				// field "+86" and number 13800000000 give "008613800000000".
				ApiClient.signUp(formatCountryCode(true) + phoneNumber, verifyCode, "", new ApiClient.ResultCallback() {
					@Override
					public void onFailure(int code, JSONObject data) {
						activity.getActivityHelper().showToast(
								signUp ? R.string.signup_error : R.string.login_error);
					}
					@Override
					public void onSuccess(JSONObject data) {
						FileLogger.info("signup ok");
						// After sign-up succeeds, the local self contact takes the number and is
						// stored before logging in with the same code.
						Contact.self.setPhone(phoneNumber);
						ChatDatabase.getInstance().updateContact(Contact.self);
						
						ApiClient.login(formatCountryCode(true) + phoneNumber, verifyCode, new ApiClient.FetchCallback() {
							@Override
							public void onFailure(int code, Object error) {
								activity.getActivityHelper().showToast(
										signUp ? R.string.signup_error : R.string.login_error);
							}
							@Override
							public void onSuccess(Object data) {
								FileLogger.info("login server ok");
								ApiClient.fetchProfile(new ApiClient.ResultCallback() {
									@Override
									public void onFailure(int code, JSONObject data) {
										activity.getActivityHelper().showToast(
												signUp ? R.string.signup_error : R.string.login_error);
									}
									@Override
									public void onSuccess(JSONObject data) {
										// 10001 is sent before the profile is applied; then 10002
										// follows if a nickname exists, otherwise profile editing
										// opens so the user sets one.
										activity.getActivityHelper().sendMessage(10001, null);
										Contact.updateSelf(data);
										if (Contact.self.getNickname().length() > 0)
											activity.getActivityHelper().sendMessage(10002, null);
										else {
											activity.showProfileEdit();
										}
									}
								});
							}
						});
					}
				});
			} 
			else {
				activity.getActivityHelper().showProgress(R.string.login_progress_hint);
				// The login path skips sign-up but ends with the same profile fetch and message
				// sequence.
				ApiClient.login(formatCountryCode(true) + phoneNumber, verifyCode, new ApiClient.FetchCallback() {
					@Override
					public void onFailure(int code, Object error) {
						activity.getActivityHelper().showToast(
								signUp ? R.string.signup_error : R.string.login_error);
					}
					@Override
					public void onSuccess(Object data) {
						FileLogger.info("login server ok");
						ApiClient.fetchProfile(new ApiClient.ResultCallback() {
							@Override
							public void onFailure(int code, JSONObject data) {
								activity.getActivityHelper().showToast(
										signUp ? R.string.signup_error : R.string.login_error);
							}
							@Override
							public void onSuccess(JSONObject data) {
								activity.getActivityHelper().sendMessage(10001, null);
								Contact.updateSelf(data);
								if (Contact.self.getNickname().length() > 0)
									activity.getActivityHelper().sendMessage(10002, null);
								else
									activity.showProfileEdit();
							}
						});
					}
				});
			}
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.goBack();
		}
	};
	
	private String formatCountryCode(boolean canPlus)
	{
		// Recomputed from the current field text on every call. A leading "+" is dropped and a
		// lone "+" yields 86; other text is used as typed, empty included. Example: "+44" gives
		// "0044" with canPlus and "44" without.
		countryCode = null;
		String countryCodeInputStr = ViewUtils.getTextTrimmed(countryCodeInput);
		if (countryCodeInputStr.startsWith("+"))
		{
			char[] temp_code = countryCodeInputStr.toCharArray();
			int len = temp_code.length;
			if (len > 1)
			{
				char[] code = new char[len-1];
				for (int i = 0; i < len -1 ; i++)
				{
					code[i] = temp_code[i + 1];
				}
				countryCode = new String(code);
			} else {
				countryCode = "86";
			}
		}
		else
		{
			countryCode = countryCodeInputStr;
		}
		return canPlus ? "00" + countryCode : countryCode;
	}

	private static int parseAreaCode(String num) {
		// Any text that is not a valid int, including numbers too large for int, yields 0, so the
		// watcher never throws on it.
		try {
			return Integer.parseInt(num);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
