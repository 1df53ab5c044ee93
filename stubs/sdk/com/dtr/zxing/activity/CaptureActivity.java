/*
 * Stand-in for the camera QR scanner screen (com.dtr.zxing.activity.CaptureActivity). There is no
 * camera here, so the code is read from a picked image instead: the image is decoded with zxing
 * core (RGBLuminanceSource, HybridBinarizer, QRCodeReader). The text can also be typed in. Like
 * the scanner, it returns RESULT_OK with the decoded String in the "text" extra; Back returns
 * RESULT_CANCELED.
 */
package com.dtr.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.HashMap;

public class CaptureActivity extends Activity {
	private static final int REQUEST_PICK_IMAGE = 1;

	private EditText textInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("扫描二维码");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		Button pickButton = new Button(this);
		pickButton.setText("从相册选取二维码");
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_IMAGE);
			}
		});
		root.addView(pickButton);

		textInput = new EditText(this);
		textInput.setHint("或输入二维码内容");
		root.addView(textInput);

		Button okButton = new Button(this);
		okButton.setText("确定");
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = textInput.getText().toString().trim();
				if (!TextUtils.isEmpty(text)) {
					returnText(text);
				}
			}
		});
		root.addView(okButton);

		setContentView(root);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		String text = decode(data.getData());
		if (text == null) {
			Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
		} else {
			returnText(text);
		}
	}

	private void returnText(String text) {
		setResult(RESULT_OK, new Intent().putExtra("text", text));
		finish();
	}

	/** @return the QR code's text, or null when the image has none. */
	private String decode(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
			if (bitmap == null) {
				return null;
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			HashMap<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			Result result = new QRCodeReader().decode(binary, hints);
			return result.getText();
		} catch (Exception e) {
			return null;
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}
}
