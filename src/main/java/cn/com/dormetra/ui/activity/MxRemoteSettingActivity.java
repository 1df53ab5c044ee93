/*
 * Lets the user toggle the remote control's click sound and vibration, which MxRemoteActivity
 * reads from PrefsStore on every button press. initViews loads both stored values into the
 * checkboxes, and each later toggle writes straight back to PrefsStore.
 */
package cn.com.dormetra.ui.activity;

import android.app.ActionBar;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.com.dormetra.R;

import unnamed.PrefsStore;

public class MxRemoteSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private CheckBox vibrateCheckBox;
    private CheckBox soundCheckBox;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_mxremote_settings;
    }

    @Override
    public final void initViews() {
        super.initViews();
        ActionBar actionBar = getActionBar();
        actionBar.setTitle("云雀遥控器");
        vibrateCheckBox = (CheckBox) findViewById(R.id.vibrate);
        soundCheckBox = (CheckBox) findViewById(R.id.sound);

        boolean vibrate = PrefsStore.isRemoteVibrateOn();
        boolean sound = PrefsStore.isRemoteVoiceOn();
        soundCheckBox.setChecked(sound);
        vibrateCheckBox.setChecked(vibrate);
        // Listeners are attached after setChecked, so loading the stored values does not write
        // them back.
        soundCheckBox.setOnCheckedChangeListener(this);
        vibrateCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The sound box maps to the voice preference and the vibrate box to the vibrate
        // preference; other ids are ignored.
        switch (buttonView.getId()) {
            case R.id.sound:
                PrefsStore.setRemoteVoiceOn(isChecked);
                break;
            case R.id.vibrate:
                PrefsStore.setRemoteVibrateOn(isChecked);
                break;
        }
    }
}
