/*
 * Backs a list of conversations, binding each row's avatar, title, last-message summary or draft,
 * unread badge and speaking indicator. reload() copies Conversation.getAll() into a private sorted
 * list, and postNotify() throttles refreshes by posting notifyRunnable, which reloads and then
 * calls notifyDataSetChanged. Rows reuse a ViewHolder kept in the view tag, and its item field
 * lets asynchronous status callbacks check that the row still shows the same conversation.
 */
package unnamed;

import cn.com.dormetra.R;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.ui.layout.RoundImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class ConversationAdapter extends SelectableAdapter
{
    private ArrayList<Conversation> items;
    private int selectedPosition2 = -1;
    private LayoutInflater inflater = null;

	public final Object getItem(int position) {
		return getCall(position);
	}
	
    public ConversationAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
        reload();
    }
    
    final void reload() {
    	items = new ArrayList<Conversation>(Conversation.getAll());
    	// Negating compareByLastMessage reverses its order, so the conversation that compares
    	// greatest comes first.
    	Collections.sort(items, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation lhs, Conversation rhs) {
				return -lhs.compareByLastMessage(rhs);
			}
		});
    }

    public final int getCount() {
        return items.size();
    }

    private Conversation getCall(int position)
    {
        return items.get(position);
    }

    public final long getItemId(int position)
    {
        // Ids are positions, so they change whenever reload reorders the list.
        return position;
    }
    

	public final View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		Conversation conversation = getCall(position);

		// A recycled view without a holder tag is treated like a fresh one and inflated again.
		if ((convertView == null) || (convertView.getTag() == null))
		{
			
			convertView = inflater.inflate(R.layout.item_conversation, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.row = (LinearLayout) convertView.findViewById(R.id.conversation_layout);
			viewHolder.callIcon = (ImageView) convertView.findViewById(R.id.callicon);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
			viewHolder.summaryView = (TextView) convertView.findViewById(R.id.txt_summary);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.txt_time);
			viewHolder.badgeAvatar = (RoundImageView) convertView.findViewById(R.id.badge_avatar);
			viewHolder.speakingIcon = (ImageView) convertView.findViewById(R.id.speaking_icon);
			viewHolder.badgeAvatar.setBadgePosition(RoundImageView.BADGE_POSITION);
			viewHolder.badgeAvatar.setBadgeColor(RoundImageView.BADGE_COLOR);
			
			viewHolder.avatarGroup = (ViewGroup) convertView.findViewById(R.id.avatars);
			// The four grid slots map one to one onto avatarViewIds.
			for (int i = 0; i < viewHolder.gridAvatars.length; i++) {
				viewHolder.gridAvatars[i] = (RoundImageView) convertView.findViewById(avatarViewIds[i]);
				viewHolder.gridAvatars[i].setRectRadius(2);
			}
			
			viewHolder.mainAvatar = (RoundImageView) convertView.findViewById(R.id.main_avatar);
			viewHolder.mainAvatar.setRectRadius(4);
			
			viewHolder.avatarTypeTwo = (RoundImageView) convertView.findViewById(R.id.multiavatar_two_people);
			viewHolder.avatarTypeThree = (RoundImageView) convertView.findViewById(R.id.multiavatar_three_people);
			viewHolder.avatarTypeTwo.setRectRadius(2);
			viewHolder.avatarTypeThree.setRectRadius(2);
			viewHolder.labelTypeTwo = (TextView)convertView.findViewById(R.id.multiavatar_two_text);
			viewHolder.labelTypeThree = (TextView)convertView.findViewById(R.id.multiavatar_three_text);

			convertView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Recorded so the asynchronous speaking-status callback can tell whether this recycled row
		// still shows the same conversation.
		viewHolder.item = conversation;
		
		boolean isMultiContact = conversation.hasContact() && conversation.getContact().isRealName();
		
		viewHolder.callIcon.setVisibility(isMultiContact ? View.VISIBLE : View.GONE);
		
		// A contact without an openid is shown as a group: the avatar grid replaces the main
		// avatar, which is made INVISIBLE so it keeps its space.
		boolean isGroup = conversation.hasContact() && !conversation.getContact().hasOpenid();
		viewHolder.avatarGroup.setVisibility(isGroup ? View.VISIBLE : View.GONE);
		viewHolder.mainAvatar.setVisibility(isGroup ? View.INVISIBLE : View.VISIBLE);
		
		if (isGroup) {
			// 设置群组多成员头像
			int i = 0;
			ChatGroup group = conversation.getContact();
			// The owner takes the first slot and other members fill the rest in getMemberSet
			// order, stopping at four; unused slots are hidden, e.g. an owner and two other
			// members leave the fourth slot invisible.
			if (group.getOwner() != null) {
				loadAvatar(viewHolder.gridAvatars[i++], group.getOwner());
			}
			for (Contact c : group.getMemberSet()) {
				if (i >= 4) {
					break;
				}
				// Identity comparison skips the owner when it also appears in the member set.
				if (c != group.getOwner()) {
					loadAvatar(viewHolder.gridAvatars[i++], c);
				}
			}
			for (; i < 4; i++) {
				viewHolder.gridAvatars[i].setVisibility(View.INVISIBLE);
			}
			
			// 设置两人群头像
			viewHolder.avatarTypeTwo.setVisibility(group.getMemberCount() == 2 ? View.VISIBLE : View.GONE);
			viewHolder.labelTypeTwo.setVisibility(group.getMemberCount() == 2 ? View.VISIBLE : View.GONE);
			
			// 设置三人群头像
			viewHolder.avatarTypeThree.setVisibility(group.getMemberCount() == 3 ? View.VISIBLE : View.GONE);
			viewHolder.labelTypeThree.setVisibility(group.getMemberCount() == 3 ? View.VISIBLE : View.GONE);
		} else if (conversation.hasPeer()) {
			// 设置单人会话头像
			if (conversation.getPeer() == null) {
				viewHolder.mainAvatar.setImageResource(R.drawable.services_sys);
			} else {
				loadAvatar(viewHolder.mainAvatar, conversation.getPeer());
			}
		} else if (conversation.hasContact() && conversation.getContact().isSysGroup()) {
			// 设置系统消息头像
			viewHolder.mainAvatar.setImageResource(R.drawable.sysgroup_susess);
		}
		
		// 设置标题
        viewHolder.nameView.setText(conversation.getDisplayName());
		
        // 设置摘要和日期
        ChatMessage msg = conversation.getLastMessage();
        if (msg != null) {
        	viewHolder.timeView.setText(TimeFormatter.formatTimestamp(msg.getTimestamp().getTimeInMillis()));
            // A message with null content gets an empty summary instead of its display text.
            viewHolder.summaryView.setText(msg.getContent() == null ? "" : msg.getDisplayText(true));
        } else {
        	viewHolder.timeView.setText("");
            viewHolder.summaryView.setText("");
        }
        
        // 如果有草稿，显示草稿
        if (!TextUtils.isEmpty(conversation.getSubject())) {
        	viewHolder.summaryView.setText("[草稿]" + conversation.getSubject());
        }
        
		// 设置未读消息数
        int unreadCount = conversation.getUnreadCount();
        // Zero unread hides the badge and sets its radius to 0; otherwise the badge shows the
        // count with a radius of 10.
        viewHolder.badgeAvatar.setVisibility(unreadCount == 0 ? View.GONE: View.VISIBLE);
        viewHolder.badgeAvatar.setBadgeRadius(unreadCount == 0 ? 0 : 10);
        viewHolder.badgeAvatar.setBadgeText(String.valueOf(unreadCount));
        
        // 设置讲话标志
        viewHolder.speakingIcon.setVisibility(View.GONE);
        // The speaking icon was reset just above because rows are recycled; only contacts with an
        // openid, or ones that include the local user, are queried.
        if (conversation.hasContact() && (conversation.getContact().hasOpenid() || conversation.getContact().containsMember(Contact.self))) {
        	conversation.getContact().queryInConfStatus(false, new AppContext.BiConsumer() {
				@Override
				public final void accept(Object result, Object data) {
					ChatGroup group = (ChatGroup) result;
					// The row may be rebound to another conversation before the query answers, so
					// the icon is shown only if the holder still points at this group and its
					// status flag is 1, and the view change is posted to the main thread.
					if (viewHolder.item.getContact() == group && group.getInConfStatus().getStatusFlag() == 1) {
						MainThread.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								viewHolder.speakingIcon.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			});
        }
        
		return convertView;
	}
	
	static int[] avatarViewIds = new int[] {
		R.id.avatar1, R.id.avatar2, R.id.avatar3, R.id.avatar4
	};
	
	private static void loadAvatar(ImageView view, Contact contact) {
		view.setVisibility(View.VISIBLE);
		contact.showAvatar(false, view);
	}
	
	static final class ViewHolder {
		RoundImageView[] gridAvatars;
		RoundImageView mainAvatar;
		RoundImageView avatarTypeTwo;
		RoundImageView avatarTypeThree;
		LinearLayout row;
		ImageView callIcon;
		TextView nameView;
		TextView summaryView;
		TextView timeView;
		RoundImageView badgeAvatar;
		ImageView speakingIcon;
		Conversation item;
		ViewGroup avatarGroup;
		TextView labelTypeTwo;
		TextView labelTypeThree;
		
		/**
		 * Slots are filled in getView from avatarViewIds.
		 */
		private ViewHolder() {
			gridAvatars = new RoundImageView[4];
		}
	}
	
	/**
	 * The view type is kept in the inherited focusedPosition field.
	 */
	public final void setViewType(int type) {
		focusedPosition = type;
	}

	public final int getViewType() {
		return focusedPosition;
	}
	
	public final int getSelectedPosition() {
		return selectedPosition2;
	}
	
	public final void setSelectedPosition(int selectedPosition) {
		this.selectedPosition2 = selectedPosition;
	}
	
	/**
	 * Epoch milliseconds of the last completed refresh; 0 lets the first call run at once.
	 */
	private long lastNotifyTime = 0;
	
	public final void postNotify(Handler handler) {
		long now = System.currentTimeMillis();
		// 超过1秒的通知则立即执行
		if (now >= lastNotifyTime && now - lastNotifyTime <= 1000) {
			// Within one second of the last refresh, the pending run is replaced by one 100 ms
			// later, so a burst collapses into one refresh: e.g. with the last refresh at 5000,
			// calls at 5400 and 5450 give one run near 5550. Later calls, or a clock that moved
			// backwards, run as soon as possible.
			handler.removeCallbacks(notifyRunnable);
			handler.postDelayed(notifyRunnable, 100);
		} else {
			handler.removeCallbacks(notifyRunnable);
			handler.post(notifyRunnable);
		}
	}

	Runnable notifyRunnable = new Runnable()
	{
		public final void run()
		{
			FileLogger.warn("notifyDataSetChangedCallback");
			reload();
			ConversationAdapter.this.notifyDataSetChanged();
			// Stamped after the refresh, so the next postNotify measures from when the list was
			// actually rebuilt.
			ConversationAdapter.this.lastNotifyTime = System.currentTimeMillis();
		}
	};
}
