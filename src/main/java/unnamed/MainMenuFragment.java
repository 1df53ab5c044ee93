/*
 * Side menu showing the user's nickname and avatar, with entries that each open another activity,
 * plus an update check. initViews fills the views from Contact.self. onActivityViewCreated
 * attaches the click listeners and registers userObserver with Contact, and onDestroy removes it
 * again. The avatar badge is set from PhoneCallApplication.currentHost on each resume and through
 * updateBadge when that is called.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.UpdateChecker;
import cn.com.dormetra.ui.activity.AboutActivity;
import cn.com.dormetra.ui.activity.FeedbackActivity;
import cn.com.dormetra.ui.activity.MyDevicesActivity;
import cn.com.dormetra.ui.activity.MyInfoActivity;
import cn.com.dormetra.ui.activity.SettingActivity;
import cn.com.dormetra.ui.layout.RoundImageView;

public final class MainMenuFragment extends BaseFragment {

	TextView nicknameView;
	RoundImageView avatarView, headerView;
	
	/**
	 * Only changes to the self contact update the nickname; notifications for other contacts are
	 * ignored. Depends on nicknameView having been found in initViews.
	 */
	BatchedNotifier.Listener<Contact> userObserver = new BatchedNotifier.Listener<Contact>() {
		@Override
		public void onChanged(Contact data, int dataPos, Object[] params) {
			if (data == Contact.self) {
				nicknameView.setText(Contact.self.getNickname());
			}
		}
	};
	
	/* 个人信息 */
	View.OnClickListener myInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MyInfoActivity.class);
			startActivity(intent);
		}
	};
	
	/* 关于 */
	View.OnClickListener aboutListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(getActivity(), AboutActivity.class);
			startActivity(intent);
		}
	};
	
	/* 检查更新 */
	View.OnClickListener checkUpdateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new check is refused while the previous one is still running, showing a wait
			// message instead.
			if (UpdateChecker.isChecking())
				ViewUtils.showToast("上次检测尚未完成，请稍等");
			else
				UpdateChecker.start(MainMenuFragment.this.getActivity(), true);
		}
	};
	
	/* 设置 */
	View.OnClickListener settingsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent);
		}
	};
	
	/* 问题反馈 */
	View.OnClickListener feedbackListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(getActivity(), FeedbackActivity.class);
			startActivity(intent);
		}
	};
	
	/* 我的设备*/
	View.OnClickListener myDevicesListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(getActivity(), MyDevicesActivity.class);
			startActivity(intent);
		}
	};
	
	@Override
	public final int getLayoutId() {
		return R.layout.main_menu_fragment;
	}
	
	@Override
	public final void initViews(View rootView) {
		nicknameView = (TextView)rootView.findViewById(R.id.nicknameView);
		avatarView = (RoundImageView)rootView.findViewById(R.id.userAvatarView);
		nicknameView.setText(Contact.self.getNickname());
		headerView = (RoundImageView)rootView.findViewById(R.id.avatar);
		
	}
	
	@Override
	public void onActivityViewCreated(Activity activity, View rootView) {
		rootView.findViewById(R.id.myInfoView).setOnClickListener(myInfoListener);
		rootView.findViewById(R.id.aboutView).setOnClickListener(aboutListener);
		rootView.findViewById(R.id.checkUpdateView).setOnClickListener(checkUpdateListener);
		rootView.findViewById(R.id.settingsView).setOnClickListener(settingsListener);
		
		rootView.findViewById(R.id.feedbackView).setOnClickListener(feedbackListener);
		rootView.findViewById(R.id.myDevicesView).setOnClickListener(myDevicesListener);
		// Registered here and removed in onDestroy; the pair must stay together or the listener
		// would keep updating a destroyed view.
		Contact.addListener(userObserver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Badge radius is 6 when a current host is set and 0 otherwise, recomputed on each resume.
		avatarView.setBadgeRadius((PhoneCallApplication.currentHost == null) ? 0 : 6);
		// Reloaded on every resume so avatar changes made in other screens show on return.
		Contact.self.showAvatar(true, headerView);
	}

	@Override
	public void onDestroy() {
		Contact.removeListener(userObserver);
		super.onDestroy();
	}

	public void updateBadge(String badgeNumber) {
		// The null check covers calls made before initViews has found the view. Null badge text
		// sets radius 0; any non-null value, even "0", sets 6.
		if (avatarView != null) {
			avatarView.setBadgeRadius((badgeNumber == null) ? 0 : 6);
		}
	}
	
}
