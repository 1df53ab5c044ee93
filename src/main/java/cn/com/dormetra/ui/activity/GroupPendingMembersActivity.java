/*
 * Finds the group named by the "groupid" extra and closes if it does not exist. fill() rebuilds
 * the adapter from scratch with two sections. The first holds contacts from the group's
 * applications who are neither members nor pending. The second holds the group's pending members.
 * fill runs at start, on any change to this group or to any Session, and after a successful
 * approval. The approve action is wired only when the user owns the group.
 */
package cn.com.dormetra.ui.activity;

import android.widget.ListView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Session;
import cn.com.dormetra.ui.entity.CallItemHolder;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.BatchedNotifier;
import unnamed.ParticipantAdapter;
import unnamed.ViewUtils;

/**
 * The group's members to be approved ("待批准": applicants from its open applications who are
 * neither members nor pending) and to be confirmed ("待确认": its pending members). Extra
 * "groupid". The owner approves an applicant with the row's button.
 */
public class GroupPendingMembersActivity extends BaseActivity {
	private ChatGroup group;
	private ParticipantAdapter adapter;

	private final BatchedNotifier.Listener<ChatGroup> groupListener = new BatchedNotifier.Listener<ChatGroup>() {
		@Override
		public void onChanged(ChatGroup target, int e, Object[] data) {
			// Changes to other groups are ignored. Session changes are not filtered, since any
			// Session may be an application to this group.
			if (target == group) {
				fill();
			}
		}
	};

	private final BatchedNotifier.Listener<Session> sessionListener = new BatchedNotifier.Listener<Session>() {
		@Override
		public void onChanged(Session target, int e, Object[] data) {
			fill();
		}
	};

	@Override
	public final int getLayoutResId() {
		return R.layout.activity_group_pending_members;
	}

	@Override
	public final void initViews() {
		super.initViews();
		group = ChatGroup.findGroupById(getIntent().getStringExtra("groupid"));
		if (group == null) {
			finish();
			return;
		}
		ParticipantAdapter.InviteListener approveListener = null;
		// A non-owner gets an adapter with a null listener.
		if (group.isSelfOwner()) {
			approveListener = new ParticipantAdapter.InviteListener() {
				@Override
				public void onInvite(Contact contact) {
					approve(contact);
				}
			};
		}
		adapter = new ParticipantAdapter(group, approveListener);
		((ListView) findViewById(R.id.pendingMemberList)).setAdapter(adapter);
		fill();
		ChatGroup.addChangeListener(groupListener);
		Session.addListener(sessionListener);
	}

	final void fill() {
		// LinkedHashSet keeps the order in which contacts are first met and drops a contact found
		// in more than one Session.
		LinkedHashSet<Contact> candidates = new LinkedHashSet<>();
		for (Session session : Session.findByTypeAndStatus(group, true)) {
			for (CallItemHolder holder : session.getItems()) {
				Contact c = holder.getItem();
				if (!group.containsMember(c) && !group.isPending(c)) {
					candidates.add(c);
				}
			}
		}
		// Clearing first and re-adding both sections on every call means repeated fills never
		// duplicate rows. Both sections are added even when empty.
		adapter.clear();
		int toApprove = adapter.addSection("待批准");
		for (Contact c : candidates) {
			adapter.addItem(toApprove, c);
		}
		int toConfirm = adapter.addSection("待确认");
		for (Contact c : group.getPendingMembers()) {
			adapter.addItem(toConfirm, c);
		}
		adapter.notifyDataSetChanged();
	}

	final void approve(Contact contact) {
		HashSet<Contact> members = new HashSet<>();
		members.add(contact);
		group.addMembers(members, new ApiClient.ResultCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// This group's Sessions are re-evaluated before fill reads their items
						// again.
						for (Session session : Session.findByTypeAndStatus(group, true)) {
							session.refreshStatus();
						}
						fill();
					}
				});
			}

			@Override
			public void onFailure(int statusCode, JSONObject errorResponse) {
				// On failure both sections stay as they were.
				ViewUtils.showToast("操作失败");
			}
		});
	}

	@Override
	protected void onDestroy() {
		ChatGroup.removeChangeListener(groupListener);
		Session.removeListener(sessionListener);
		super.onDestroy();
	}
}
