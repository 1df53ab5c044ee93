/*
 * Acts as a phone-side remote control for a contact's box. Each button click plays optional sound
 * and vibration feedback, maps the button to a key code and publishes that code to the contact
 * through PushClient. initViews resolves the contact from the "contact_id" extra and finishes when
 * it is missing or unknown, before any views or feedback objects are set up. The vibrator, sound
 * pool and loaded sound id are handed to ControlPanel and the keypad popup so every control gives
 * the same feedback. Feedback preferences are read on every click, so changes made in
 * MxRemoteSettingActivity apply at once. A contact listener keeps the title in step with the
 * contact's name, and onDestroy releases the sound pool and removes the listener.
 */
package cn.com.dormetra.ui.activity;

import android.app.ActionBar;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.ui.ControlPanel;
import cn.com.dormetra.phonecall.ui.RemoteKeypadPopup;

import java.util.HashMap;

import unnamed.BatchedNotifier;
import unnamed.PrefsStore;
import unnamed.PushClient;
import unnamed.ViewUtils;

public class MxRemoteActivity extends BaseActivity implements View.OnClickListener {

    private ImageView volumeDownButton;
    private ImageView volumeUpButton;
    private ImageView backButton;
    private ImageView func1Button;
    private ImageView menuButton;
    private ControlPanel controlPanel;
    private ImageView func2Button;
    private ImageView settingsButton;
    private ImageView func3Button;
    private Contact contact;
    /**
     * Set from the "scaned_box" extra, which MatchedBoxActivity's menu passes as true. It is used
     * only to show the temporary-permission toast.
     */
    private boolean fromScannedBox = false;
    private Vibrator vibrator;
    private SoundPool soundPool;
    private ImageView powerButton;
    private ImageView func4Button;
    private ImageView func5Button;
    private int soundId;

    BatchedNotifier.Listener<Contact> contactListener = new BatchedNotifier.Listener<Contact>() {
        @Override
        public void onChanged(final Contact contact, int flag, Object[] args) {
            // Compares by reference, so the title and menu refresh only when the notified object
            // is the one obtained in initViews.
            if (contact == MxRemoteActivity.this.contact) {
                getActionBar().setTitle(MxRemoteActivity.this.contact.getNameOrDefault());
                invalidateOptionsMenu();
            }
        }
    };

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_mxremote;
    }

    @Override
    public final void initViews() {
        super.initViews();
        ActionBar actionBar = getActionBar();
        Intent intent = getIntent();
        long contactId = intent.getLongExtra("contact_id", -1);
        fromScannedBox = intent.getBooleanExtra("scaned_box", false);
        // Ids of zero or below, including the -1 default, end the screen before any view or
        // feedback field is set.
        if (contactId <= 0) {
            finish();
            return;
        }

        contact = Contact.obtain(contactId, Contact.TYPE_OTHER);
        if (contact == null) {
            finish();
            return;
        }
        if (fromScannedBox) {
            ViewUtils.showToast("您已获取" + contact.getNameOrDefault() + "的临时遥控权限，有效期为24小时");
        }
        actionBar.setTitle(contact.getNameOrDefault());
        Contact.addListener(contactListener);
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // Allows up to 10 simultaneous streams on the system audio stream. soundId is shared with
        // the panel and the popup so they replay the same clip.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundId = soundPool.load(this, R.raw.choke, 1);

        volumeDownButton = (ImageView) findViewById(R.id.volume_down);
        volumeUpButton = (ImageView) findViewById(R.id.volume_up);
        backButton = (ImageView) findViewById(R.id.back);
        func1Button = (ImageView) findViewById(R.id.func1);
        menuButton = (ImageView) findViewById(R.id.menu);
        controlPanel = (ControlPanel) findViewById(R.id.control_panel);
        // The panel gets the contact id and the feedback objects so its own keys target the same
        // contact with the same feedback.
        controlPanel.setContactId(contact.getId());
        controlPanel.setRemoteConfigure(vibrator, soundPool, soundId);
        func2Button = (ImageView) findViewById(R.id.func2);
        settingsButton = (ImageView) findViewById(R.id.settings);
        func3Button = (ImageView) findViewById(R.id.func3);

        powerButton = (ImageView) findViewById(R.id.boot_power);
        func4Button = (ImageView) findViewById(R.id.func4);
        func5Button = (ImageView) findViewById(R.id.func5);

        volumeDownButton.setOnClickListener(this);
        volumeUpButton.setOnClickListener(this);
        func4Button.setOnClickListener(this);
        func5Button.setOnClickListener(this);
        backButton.setOnClickListener(this);
        func1Button.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        func2Button.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        func3Button.setOnClickListener(this);
        powerButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Feedback happens before the button is identified, so every click, including the keypad
        // button, sounds and vibrates according to the current preferences.
        boolean vibrateOn = PrefsStore.isRemoteVibrateOn();
        boolean soundOn = PrefsStore.isRemoteVoiceOn();
        if (soundOn) {
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
        if (vibrateOn) {
            // Each click gives a 60 ms vibration.
            vibrator.vibrate(60);
        }
        // key code sent to the box; -1 sends nothing
        int keyCode = -1;
        switch (v.getId()) {
            case R.id.volume_down:
                keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
                break;
            case R.id.volume_up:
                keyCode = KeyEvent.KEYCODE_VOLUME_UP;
                break;
            case R.id.back:
                keyCode = KeyEvent.KEYCODE_BACK;
                break;
            case R.id.func1:
                keyCode = 133;
                break;
            case R.id.menu:
                keyCode = KeyEvent.KEYCODE_MENU;
                break;
            case R.id.func2:
                keyCode = 131;
                break;
            case R.id.settings:
                // Opens the keypad popup for the same contact with the shared feedback. The return
                // skips the publish step below.
                new RemoteKeypadPopup(this, contact.getId()).setFeedback(vibrator, soundPool, soundId);
                return;
            case R.id.func3:
                keyCode = 134;
                break;
            case R.id.boot_power:
                keyCode = KeyEvent.KEYCODE_POWER;
                break;
            case R.id.func4:
                keyCode = 139;
                break;
            case R.id.func5:
                keyCode = 138;
                break;
        }
        // Only positive codes are sent; an unmatched id leaves -1. The code is sent as a decimal
        // string under "keycode", for example volume up gives KeyEvent.KEYCODE_VOLUME_UP, sent as
        // "24".
        if (keyCode > 0) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("keycode", String.valueOf(keyCode));
            PushClient.publishToUser(contact.getId(), "mx.box.phone_remote", "online", data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early-finish path where the pool was never created. Clearing
        // the field stops reuse after release.
        if (soundPool != null) {
            soundPool.stop(soundId);
            soundPool.release();
            soundPool = null;
        }
        Contact.removeListener(contactListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.mxremote, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean valid;
        switch (item.getItemId()) {
            // Opens the feedback settings that onClick reads through PrefsStore.
            case R.id.remote_settings:
                startActivity(new Intent(this, MxRemoteSettingActivity.class));
                valid = true;
                break;
            default:
                valid = super.onOptionsItemSelected(item);
                break;
        }
        return valid;
    }
}
