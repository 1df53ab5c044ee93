/*
 * Full-screen viewer for one contact's avatar, chosen by the "contact" id extra; it closes when
 * the image is tapped or when no contact has that id.
 */
package cn.com.dormetra.ui.activity;

import android.app.ActionBar;
import android.view.View;
import android.widget.ImageView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;

public class AvatarImageActivity extends BaseActivity {
	private ImageView avatarView = null;
	private Contact contact = null;

	@Override
	public int getLayoutResId() {
		return R.layout.activity_avatar_image;
	}

	@Override
	public void initViews() {
		super.initViews();
		
		// Hides the action bar that the base onCreate set up before calling initViews.
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.hide();
		}

		long contactId = getIntent().getLongExtra("contact", -1);
		contact = Contact.getById(contactId);
		// A missing extra gives id -1; with no contact found, the activity finishes before
		// touching any views.
		if(contact == null) {
			finish();
			return;
		}

		avatarView = (ImageView) findViewById(R.id.avatarView);
		contact.showAvatar(true, avatarView);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
