/*
 * Settings screen with a video-call switch and a logout button. The switch starts from
 * PrefsStore.isEnableVideoCall, and every toggle is saved straight away through
 * saveEnableVideoCall, with no separate save step. Logout first asks for confirmation in a dialog.
 * Only the OK button logs out, cancels all notifications and closes the screen.
 */
package cn.com.dormetra.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

import cn.com.dormetra.NotificationHelper;
import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.R;

import unnamed.PrefsStore;

public class SettingActivity extends BaseActivity {

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    public final void initViews() {
        super.initViews();
        findViewById(R.id.setting_iv_logout).setOnClickListener(logoutClickListener);
        ((CompoundButton) findViewById(R.id.setting_video_switch)).setChecked(PrefsStore.isEnableVideoCall());
        ((CompoundButton) findViewById(R.id.setting_video_switch)).setOnCheckedChangeListener(checkedListener);
    }

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PrefsStore.saveEnableVideoCall(isChecked);
        }
    };

    View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cancel button has no listener and only dismisses the dialog.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this)
                    .setMessage("确认退出登录？")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The app logs out first, then its notifications are cleared, and only
                            // then is this screen closed.
                            PhoneCallApplication.logout();
                            NotificationHelper.cancelAllNotifications();
                            finish();
                        }
                    });
            alertDialogBuilder.show();
        }
    };


}
