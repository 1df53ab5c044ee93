/*
 * Gathers Session ids from the intent, keeps the Sessions that still exist and lists them. If none
 * are left, it shows an expiry toast and closes. Approving a contact adds it to the first
 * application's group on the server. On success, the contact's items are flagged in every listed
 * Session, each Session is re-evaluated and saved, and the list is redrawn. Session and ChatGroup
 * change listeners redraw the list; they are added at the end of initViews and removed in
 * onDestroy.
 */
package cn.com.dormetra.ui.activity;

import android.content.Intent;
import android.widget.ListView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Session;
import cn.com.dormetra.ui.entity.CallItemHolder;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.BatchedNotifier;
import unnamed.InvitationGroupAdapter;
import unnamed.ParticipantAdapter;
import unnamed.ViewUtils;

/**
 * Applications to join a group (from a chat card: "application" = one Session id; from the group
 * screens: "application_list" = Session ids). One section per application; the owner lets an
 * applicant in with the row's button.
 */
public class GroupInviteApplicationActivity extends BaseActivity {
	private final ArrayList<Session> applications = new ArrayList<>();
	private InvitationGroupAdapter adapter;

	private final BatchedNotifier.Listener<Session> sessionListener = new BatchedNotifier.Listener<Session>() {
		@Override
		public void onChanged(Session target, int e, Object[] data) {
			refresh();
		}
	};

	private final BatchedNotifier.Listener<ChatGroup> groupListener = new BatchedNotifier.Listener<ChatGroup>() {
		@Override
		public void onChanged(ChatGroup target, int e, Object[] data) {
			refresh();
		}
	};

	@Override
	public final int getLayoutResId() {
		return R.layout.activity_group_invite_application;
	}

	@Override
	public final void initViews() {
		super.initViews();
		Intent intent = getIntent();
		ArrayList<Integer> ids = new ArrayList<>();
		// Only Integer elements of an ArrayList extra are taken. Any other extra type or element
		// type is skipped.
		Object list = intent.getSerializableExtra("application_list");
		if (list instanceof ArrayList) {
			for (Object id : (ArrayList<?>) list) {
				if (id instanceof Integer) {
					ids.add((Integer) id);
				}
			}
		}
		if (intent.hasExtra("application")) {
			// Added after the list's ids. An id with no matching Session is dropped in the loop
			// below.
			ids.add(intent.getIntExtra("application", -1));
		}
		for (Integer id : ids) {
			Session session = Session.getById(id);
			if (session != null) {
				applications.add(session);
			}
		}
		// Returning here skips building the adapter and registering the listeners, so refresh()
		// later finds a null adapter.
		if (applications.isEmpty()) {
			ViewUtils.showToast("申请已过期");
			finish();
			return;
		}

		adapter = new InvitationGroupAdapter(applications, new ParticipantAdapter.InviteListener() {
			@Override
			public void onInvite(Contact contact) {
				approve(contact);
			}
		});
		((ListView) findViewById(R.id.applicationList)).setAdapter(adapter);
		Session.addListener(sessionListener);
		ChatGroup.addChangeListener(groupListener);
	}

	/** Adds the applicant to the group; then the applications holding it count it as done. */
	final void approve(final Contact contact) {
		// The contact joins the group of the first listed application, whatever group the other
		// applications hold.
		final ChatGroup group = applications.get(0).getType();
		HashSet<Contact> members = new HashSet<>();
		members.add(contact);
		group.addMembers(members, new ApiClient.ResultCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				// The Session updates and the redraw run through runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (Session session : applications) {
							for (CallItemHolder holder : session.getItems()) {
								// Matching is by identity. Only items holding the very Contact
								// object from the clicked row are flagged, in every listed Session
								// that has it.
								if (holder.getItem() == contact) {
									holder.setFlag(true);
								}
							}
							// Every listed Session is re-evaluated and saved, including those
							// without this contact.
							session.refreshStatus();
							ChatDatabase.getInstance().updateInvite(session);
						}
						refresh();
					}
				});
			}

			@Override
			public void onFailure(int statusCode, JSONObject errorResponse) {
				// On failure nothing local is changed; only the toast shows.
				ViewUtils.showToast("操作失败");
			}
		});
	}

	final void refresh() {
		// Calls made while the adapter is still null are ignored.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		Session.removeListener(sessionListener);
		ChatGroup.removeChangeListener(groupListener);
		super.onDestroy();
	}
}
