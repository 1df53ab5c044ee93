/*
 * Hosts the login flow in one container. On first creation it adds the login page directly when
 * "step" is 1, otherwise the welcome page. Later pages are pushed over the current one onto the
 * back stack. The country list is loaded and sorted on every initViews and handed to the picker,
 * which writes the chosen code and name into the tracked login page. loginFragment tracks the
 * login page: it is set when one is created and again in onFragmentChanged. Message 10002 sets the
 * login flag and swaps this screen for the main one.
 */
package cn.com.dormetra.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.R;
import cn.com.dormetra.entity.Country;

import java.util.Collections;
import java.util.List;

import unnamed.CountryLoader;
import unnamed.CountryPickerFragment;
import unnamed.EnvSwitchFragment;
import unnamed.LoginFragment;
import unnamed.ProfileEditFragment;

/**
 * 登录界面。"step"为0时先显示欢迎页（手机号登录、注册），为1时（已保存手机号和token）直接显示登录页。
 * 登录完成（消息10002）后进入主界面。
 */
public class LoginActivity extends BaseActivity {
	private LoginFragment loginFragment = null;
	private List<Country> countries = null;

	@Override
	public int getLayoutResId() {
		return R.layout.login_activity;
	}

	@Override
	public void initViews() {
		super.initViews();
		int step = getIntent().getIntExtra("step", 0);

		countries = CountryLoader.loadCountries(CountryLoader.openSource(this));
		// Collections.sort sorts in place by Country's natural order, so the loaded list must be
		// modifiable.
		Collections.sort(countries);

		// A recreated activity gets its fragments back from the FragmentManager.
		if (getFragmentManager().findFragmentById(R.id.login_container) == null) {
			// Any step other than 1 shows the welcome page.
			if (step == 1) {
				loginFragment = LoginFragment.newInstance(false);
				addFragment(R.id.login_container, loginFragment, false, null);
			} else {
				addFragment(R.id.login_container, new EnvSwitchFragment(), false, null);
			}
		}
	}

	/** 显示登录页（signUp为false）或注册页 */
	public void showFragment(boolean signUp) {
		loginFragment = LoginFragment.newInstance(signUp);
		pushFragment(loginFragment);
	}

	/** 编辑个人资料（登录后没有昵称时） */
	public void showProfileEdit() {
		pushFragment(ProfileEditFragment.newInstance());
	}

	/** 登录页的国家名称标签被点击：打开国家选择页 */
	public void onCountryClick(View view) {
		CountryPickerFragment picker = new CountryPickerFragment();
		picker.setCountries(countries);
		pushFragment(picker);
	}

	/** 国家选择页选中一个国家 */
	public void onCountrySelected(int code, String name) {
		if (loginFragment != null) {
			// Does nothing while no login page is tracked, for example after goBack fell back to
			// the welcome page.
			loginFragment.countryCodeInput.setText(String.valueOf(code));
			loginFragment.countryCodeView.setText(name);
		}
	}

	public String getCountryName(int code) {
		return Country.getCountryNameByCode(code);
	}

	/** 登录页的返回按钮：回到上一页，没有上一页时回到欢迎页 */
	public void goBack() {
		FragmentManager fm = getFragmentManager();
		// Popping shows the hidden page below again. With an empty stack, a new welcome page
		// replaces the container and the login page is forgotten.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			fm.beginTransaction().replace(R.id.login_container, new EnvSwitchFragment()).commitAllowingStateLoss();
			loginFragment = null;
		}
	}

	/**
	 * Shows frag over the current page, which is hidden until Back pops frag again.
	 */
	private void pushFragment(Fragment frag) {
		// No transaction is started once the activity is destroyed.
		if (destroyed) return;
		FragmentManager fm = getFragmentManager();
		android.app.FragmentTransaction ft = fm.beginTransaction();
		Fragment current = fm.findFragmentById(R.id.login_container);
		if (current != null) {
			ft.hide(current);
		}
		ft.add(R.id.login_container, frag);
		ft.addToBackStack(frag.getClass().getSimpleName());
		// commitAllowingStateLoss lets the push happen after state is saved, but such a push can
		// be lost if the activity is recreated.
		ft.commitAllowingStateLoss();
	}

	@Override
	void onFragmentChanged(String currentFtag) {
		// After a pop, an earlier login page may be on top and becomes the tracked one. Any other
		// top page leaves the previous reference in place.
		Fragment top = getFragmentManager().findFragmentById(R.id.login_container);
		if (top instanceof LoginFragment) {
			loginFragment = (LoginFragment) top;
		}
	}

	@Override
	public void onMessage(Message msg) {
		super.onMessage(msg);
		if (msg.what == 10002) {
			// 登录完成
			PhoneCallApplication.setHasLogin2(true);
			startActivity(new Intent(this, MainActivity.class));
			// Finishing removes the login screen, so it is not left below the main screen.
			finish();
		}
	}
}
