/*
 * Turns the group contact list into a picker. Tapping a row returns that contact's id to the
 * caller as "contact_id" with RESULT_OK and closes the screen. The options menu is suppressed. Of
 * the conference events, only the end of the conference is handled, and it also closes the screen.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import cn.com.dormetra.phonecall.Contact;

import java.util.HashSet;

import org.linphone.core.LinphoneCall;

import unnamed.Conference;
import unnamed.MediaInfo;
import unnamed.Member;

/**
 * 从群成员中选择联系人，并将所选联系人的 id 返回给调用方
 */

public class GroupContactsToPickActivity extends GroupContactsActivity implements Conference.ConfListener{

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown while picking.
		return false;
	}

	@Override
	protected final void openContactDetail(int position) {
		// The cast assumes every list item is a Contact.
		Object obj = contactListView.getItemAtPosition(position);
		Intent result = new Intent();
		result.putExtra("contact_id", ((Contact)obj).getId());
		// The caller reads the id under "contact_id" in its activity result.
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/**
	 * This callback and the other empty ones below ignore member and media changes, since picking
	 * does not depend on them.
	 */
	@Override
	public final void onMemberAdded(Member member) {}

	@Override
	public final void onMemberRemoved(Member member) {}

	@Override
	public final void onConfEnded() {
		// No result is set here, so the caller gets the default cancelled result.
		finish();
	}

	@Override
	public final void onCallConnected() {}

	@Override
	public final void onConfChanged(Conference conf) {}

	@Override
	public final void onPptStarted(Member sharer, Member init) {}

	@Override
	public final void onPptEnded() {}

	@Override
	public final void onLabelValue(int label, int value) {}

	@Override
	public final void onStreamLevelChanged(MediaInfo mediaInfo, int lvl) {}

	@Override
	public final void onStreamUpdated(MediaInfo mediaInfo) {}

	@Override
	public final void onQosChanged() {}

	@Override
	public final void onStreamValue(int label, int value) {}

	@Override
	public final void onSpeakersChanged(HashSet<Member> currentSpeakers) {}

	@Override
	public final void onChairControlChanged(boolean newValue) {}

	@Override
	public final void onNotifyText(String notifyText) {}

	@Override
	public final void onCallState(LinphoneCall.State state) {}
}
