/*
 * Bottom-anchored popup keypad that sends key codes and short text to another user through
 * PushClient. The constructor inflates the layout, wires every key to this one listener, dims the
 * host activity window and shows the popup at once, so creating the object is enough to display
 * it. Each click first plays optional sound and vibration feedback. It then maps the pressed view
 * to a numeric key code, or to a text message for the send button, and publishes it to remoteId on
 * the "mx.box.phone_remote" topic. Closing through dismiss restores the window's full opacity.
 */
package cn.com.dormetra.phonecall.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.util.HashMap;

import cn.com.dormetra.R;
import unnamed.PrefsStore;
import unnamed.PushClient;
import unnamed.ViewUtils;

public final class RemoteKeypadPopup extends PopupWindow implements View.OnClickListener {
	/**
	 * Id of the user that every key code and text message is published to.
	 */
	private long remoteId;
	private Activity activity;
	private Vibrator vibrator;

	/**
	 * Stays null until setFeedback supplies it; onClick uses it whenever the sound or vibration
	 * preference is on, so setFeedback must run before the first click in that case.
	 */
	private SoundPool soundPool;
	private int soundId;
	
	private ViewGroup key1Container;
	private ViewGroup key2Container;
	private ViewGroup key3Container;
	private ViewGroup key4Container;
	private ViewGroup key5Container;
	private ViewGroup key6Container;
	private ViewGroup key7Container;
	private ViewGroup key8Container;
	private ViewGroup key9Container;
	private ViewGroup key0Container;
	private ViewGroup deleteContainer;
	private ImageView closeButton;
	private EditText inputText;
	private Button sendButton;

	public RemoteKeypadPopup(Activity activity, long remoteId) {
		this.activity = activity;
		this.remoteId = remoteId;

		// Inflated with no parent, so the popup's own width and height settings below decide its
		// size.
		View rootView = this.activity.getLayoutInflater().inflate(R.layout.remote_keypad_layout, null);

		// 设置宽和高
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setContentView(rootView);

		this.setFocusable(true);
		
		// Dims the whole activity window to a quarter of full opacity while the popup is open;
		// dismiss sets it back to 1.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes(); 
		lp.alpha = 0.25f; 
		activity.getWindow().setAttributes(lp);

		// 设置背景色
		this.setBackgroundDrawable(new ColorDrawable(this.activity.getResources().getColor(R.color.black_tran_gray)));

		// init the keypad views
		this.key1Container = (ViewGroup) rootView.findViewById(R.id.remote_key1_container);
		this.key2Container = (ViewGroup) rootView.findViewById(R.id.remote_key2_container);
		this.key3Container = (ViewGroup) rootView.findViewById(R.id.remote_key3_container);
		this.key4Container = (ViewGroup) rootView.findViewById(R.id.remote_key4_container);
		this.key5Container = (ViewGroup) rootView.findViewById(R.id.remote_key5_container);
		this.key6Container = (ViewGroup) rootView.findViewById(R.id.remote_key6_container);
		this.key7Container = (ViewGroup) rootView.findViewById(R.id.remote_key7_container);
		this.key8Container = (ViewGroup) rootView.findViewById(R.id.remote_key8_container);
		this.key9Container = (ViewGroup) rootView.findViewById(R.id.remote_key9_container);
		this.key0Container = (ViewGroup) rootView.findViewById(R.id.remote_key0_container);
		this.deleteContainer = (ViewGroup) rootView.findViewById(R.id.remote_key_del_container);
		this.closeButton = (ImageView) rootView.findViewById(R.id.remote_input_close);
		this.inputText = (EditText) rootView.findViewById(R.id.remote_input_text);
		this.sendButton = (Button) rootView.findViewById(R.id.remote_input_send);

		// set the listener
		this.key1Container.setOnClickListener(this);
		this.key2Container.setOnClickListener(this);
		this.key3Container.setOnClickListener(this);
		this.key4Container.setOnClickListener(this);
		this.key5Container.setOnClickListener(this);
		this.key6Container.setOnClickListener(this);
		this.key7Container.setOnClickListener(this);
		this.key8Container.setOnClickListener(this);
		this.key9Container.setOnClickListener(this);
		this.key0Container.setOnClickListener(this);
		this.deleteContainer.setOnClickListener(this);
		this.closeButton.setOnClickListener(this);
		this.sendButton.setOnClickListener(this);
		
		// Displays the popup at once at the bottom edge of the activity's decor view, with no
		// offset.
		View parentView = this.activity.getWindow().getDecorView();
		this.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
		this.showAsDropDown(rootView);

	}

	@Override
	public void dismiss() {
		// Restores the full window opacity that the constructor lowered, before the popup itself
		// goes away.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes(); 
		lp.alpha = 1f; 
		activity.getWindow().setAttributes(lp);
		
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Feedback runs before the view is identified, so every tap gives sound or vibration when
		// enabled, including a rejected empty send and the close button.
		boolean vibrate = PrefsStore.isRemoteVibrateOn();
		boolean voice = PrefsStore.isRemoteVoiceOn();
		if (voice) {
			soundPool.play(soundId, 1, 1, 0, 0, 1);
		}
		if (vibrate) {
			vibrator.vibrate(60);  
		}
		
		// Stays -1 for views not matched below, and the keyCode > 0 check then skips publishing.
		int keyCode = -1;
		switch (v.getId()) {
		case R.id.remote_key1_container:
			// Digit keys 1 to 9 map to the consecutive codes 8 to 16, and 0 maps to 7 just below
			// them; for example, key 5 sends "12".
			keyCode = 8;
			break;
		case R.id.remote_key2_container:
			keyCode = 9;
			break;
		case R.id.remote_key3_container:
			keyCode = 10;
			break;
		case R.id.remote_key4_container:
			keyCode = 11;
			break;
		case R.id.remote_key5_container:
			keyCode = 12;
			break;
		case R.id.remote_key6_container:
			keyCode = 13;
			break;
		case R.id.remote_key7_container:
			keyCode = 14;
			break;
		case R.id.remote_key8_container:
			keyCode = 15;
			break;
		case R.id.remote_key9_container:
			keyCode = 16;
			break;
		case R.id.remote_key0_container:
			keyCode = 7;
			break;
		case R.id.remote_key_del_container:
			// The delete key sends 67.
			keyCode = 67;
			break;
		case R.id.remote_input_send:
			String text = inputText.getText().toString();
			// Only text of 1 to 12 characters is sent; "hello" (5) passes, while an empty field or
			// 13 characters only shows a toast.
			if (text.length() == 0) {
				ViewUtils.showToast("请输入内容");
				return;
			} else if (text.length() > 12) {
				ViewUtils.showToast("单次输入内容过长");
				return;
			}
			
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("text", text);
			// Text goes under the "text" key and keys go under "keycode", so the receiver can tell
			// the two kinds of message apart.
			PushClient.publishToUser(remoteId, "mx.box.phone_remote", "online", data);
			// The field is cleared only after publishing, and the return below skips the key-code
			// publish at the end.
			inputText.setText("");
			ViewUtils.hideSoftInput(activity, inputText);
			return;
			
		case R.id.remote_input_close:
			dismiss();
			return;
			
		default:
			break;
		}
		
		if (keyCode > 0) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			// Key codes travel as decimal strings, not numbers.
			data.put("keycode", String.valueOf(keyCode));
			PushClient.publishToUser(remoteId, "mx.box.phone_remote", "online", data);
		}
	}

	/**
	 * soundId is the sample id passed to SoundPool.play on each click.
	 */
	public void setFeedback(Vibrator vibrator, SoundPool soundPool, int soundId) {
		this.vibrator = vibrator;
		this.soundPool = soundPool;
		this.soundId = soundId;
	}

}
