/*
 * Renames a box through push messages rather than a direct API call. Confirm sends the name and
 * uuid as "mx.box.modify_name" to the box id. The result arrives later as an
 * "mx.box.modify_status" event handled by modifyStatusCallback, which initListeners registers and
 * onPause removes. Input is capped at 16 characters and may not contain whitespace.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.dormetra.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.JsonUtil;
import unnamed.PushClient;
import unnamed.ViewUtils;

public class BoxReNameActivity extends BaseActivity {
	
	EditText nameInput;
	Button confirmButton;
	TextView clearButton;
	String oldName;
	long boxId;
	String boxUuid;
	
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String name = nameInput.getText().toString();
			map.put("boxname", name);
			map.put("uuid", boxUuid);
			// An empty name sends nothing and shows no message.
			if (!TextUtils.isEmpty(name)) {
				// the box name may not contain any whitespace
				Pattern p = Pattern.compile("[\\s\\p{Zs}]");
				Matcher m = p.matcher(name);
				if (m.find()) {
					ViewUtils.showToast("输入有误");
					return;
				}
				PushClient.publishToUser(boxId, "mx.box.modify_name", "online", map);
			}
		}
	};
	private View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			nameInput.setText("");
		}
	};
	private PushClient.EventListener modifyStatusCallback = new PushClient.EventListener() {
		@Override
		public boolean onEvent(String event, JSONObject data, String from) {
			if (event.equals("mx.box.modify_status")) {
				String status = JsonUtil.getString(data, "status", "");
				if ("ok".equals(status)) {
					ViewUtils.showToast("为盒子改名成功");
					ViewUtils.hideSoftInput(BoxReNameActivity.this, nameInput);
				} else {
					// Any status other than "ok", including a missing one (defaulted to ""), shows
					// the failure toast.
					ViewUtils.showToast("二维码已失效，请重新扫描");
				}
			}
			return false;
		}
	};
	
	@Override
	public final int getLayoutResId() {
		return R.layout.activity_box_rename;
	}
	
	@Override
	public final void initViews() {
		super.initViews();
		// Keeps the screen on while the rename result is awaited.
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		nameInput = (EditText) findViewById(R.id.box_rename_editText_box);
		confirmButton = (Button) findViewById(R.id.box_rename_btn_ok);
		clearButton = (TextView) findViewById(R.id.box_rename_btn_clear);
		Intent intent = getIntent();
		oldName = intent.getStringExtra("boxname");
		// The boxid extra is a String; a missing or non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		boxId = Long.valueOf(intent.getStringExtra("boxid"));
		boxUuid = intent.getStringExtra("uuid");
		nameInput.setText(oldName);
		// LengthFilter caps the typed or pasted text at 16 characters.
		InputFilter[] filters = { new InputFilter.LengthFilter(16) };
		nameInput.setFilters(filters);
		if (!TextUtils.isEmpty(oldName)) {
			// Puts the cursor at the end of the prefilled name.
			nameInput.setSelection(oldName.length());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PushClient.removeListener(modifyStatusCallback);
	}
	
	@Override
	public final void initListeners(Activity activity) {
		confirmButton.setOnClickListener(confirmListener );
		clearButton.setOnClickListener(clearListener );
		// Only modify_status events reach the callback; it stays registered until onPause removes
		// it.
		PushClient.addListener(modifyStatusCallback, "mx.box.modify_status");
	}
}
