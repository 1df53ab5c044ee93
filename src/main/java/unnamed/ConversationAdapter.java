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

	public final Object getItem(int paramInt) {
		return getCall(paramInt);
	}
	
    public ConversationAdapter(Context paramContext)
    {
        inflater = LayoutInflater.from(paramContext);
        reload();
    }
    
    final void reload() {
    	items = new ArrayList<Conversation>(Conversation.getAll());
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

    private Conversation getCall(int paramInt)
    {
        return items.get(paramInt);
    }

    public final long getItemId(int paramInt)
    {
        return paramInt;
    }
    

	public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
		final ViewHolder localViewHolder;
		Conversation localCallRecord = getCall(paramInt);

		if ((paramView == null) || (paramView.getTag() == null))
		{
			
			paramView = inflater.inflate(R.layout.item_conversation, paramViewGroup, false);
			localViewHolder = new ViewHolder();
			localViewHolder.row = (LinearLayout) paramView.findViewById(R.id.conversation_layout);
			localViewHolder.callIcon = (ImageView) paramView.findViewById(R.id.callicon);
			localViewHolder.nameView = (TextView) paramView.findViewById(R.id.txt_name);
			localViewHolder.summaryView = (TextView) paramView.findViewById(R.id.txt_summary);
			localViewHolder.timeView = (TextView) paramView.findViewById(R.id.txt_time);
			localViewHolder.badgeAvatar = (RoundImageView) paramView.findViewById(R.id.badge_avatar);
			localViewHolder.speakingIcon = (ImageView) paramView.findViewById(R.id.speaking_icon);
			localViewHolder.badgeAvatar.setBadgePosition(RoundImageView.BADGE_POSITION);
			localViewHolder.badgeAvatar.setBadgeColor(RoundImageView.BADGE_COLOR);
			
			localViewHolder.avatarGroup = (ViewGroup) paramView.findViewById(R.id.avatars);
			for (int i = 0; i < localViewHolder.gridAvatars.length; i++) {
				localViewHolder.gridAvatars[i] = (RoundImageView) paramView.findViewById(avatarViewIds[i]);
				localViewHolder.gridAvatars[i].setRectRadius(2);
			}
			
			localViewHolder.mainAvatar = (RoundImageView) paramView.findViewById(R.id.main_avatar);
			localViewHolder.mainAvatar.setRectRadius(4);
			
			localViewHolder.avatarTypeTwo = (RoundImageView) paramView.findViewById(R.id.multiavatar_two_people);
			localViewHolder.avatarTypeThree = (RoundImageView) paramView.findViewById(R.id.multiavatar_three_people);
			localViewHolder.avatarTypeTwo.setRectRadius(2);
			localViewHolder.avatarTypeThree.setRectRadius(2);
			localViewHolder.labelTypeTwo = (TextView)paramView.findViewById(R.id.multiavatar_two_text);
			localViewHolder.labelTypeThree = (TextView)paramView.findViewById(R.id.multiavatar_three_text);

			paramView.setTag(localViewHolder);

		}else{
			localViewHolder = (ViewHolder) paramView.getTag();
		}
		localViewHolder.item = localCallRecord;
		
		boolean isMultiContact = localCallRecord.hasContact() && localCallRecord.getContact().isRealName();
		
		localViewHolder.callIcon.setVisibility(isMultiContact ? View.VISIBLE : View.GONE);
		
		boolean isGroup = localCallRecord.hasContact() && !localCallRecord.getContact().hasOpenid();
		localViewHolder.avatarGroup.setVisibility(isGroup ? View.VISIBLE : View.GONE);
		localViewHolder.mainAvatar.setVisibility(isGroup ? View.INVISIBLE : View.VISIBLE);
		
		if (isGroup) {
			// 设置群组多成员头像
			int i = 0;
			ChatGroup group = localCallRecord.getContact();
			if (group.getOwner() != null) {
				loadAvatar(localViewHolder.gridAvatars[i++], group.getOwner());
			}
			for (Contact c : group.getMemberSet()) {
				if (i >= 4) {
					break;
				}
				if (c != group.getOwner()) {
					loadAvatar(localViewHolder.gridAvatars[i++], c);
				}
			}
			for (; i < 4; i++) {
				localViewHolder.gridAvatars[i].setVisibility(View.INVISIBLE);
			}
			
			// 设置两人群头像
			localViewHolder.avatarTypeTwo.setVisibility(group.getMemberCount() == 2 ? View.VISIBLE : View.GONE);
			localViewHolder.labelTypeTwo.setVisibility(group.getMemberCount() == 2 ? View.VISIBLE : View.GONE);
			
			// 设置三人群头像
			localViewHolder.avatarTypeThree.setVisibility(group.getMemberCount() == 3 ? View.VISIBLE : View.GONE);
			localViewHolder.labelTypeThree.setVisibility(group.getMemberCount() == 3 ? View.VISIBLE : View.GONE);
		} else if (localCallRecord.hasPeer()) {
			// 设置单人会话头像
			if (localCallRecord.getPeer() == null) {
				localViewHolder.mainAvatar.setImageResource(R.drawable.services_sys);
			} else {
				loadAvatar(localViewHolder.mainAvatar, localCallRecord.getPeer());
			}
		} else if (localCallRecord.hasContact() && localCallRecord.getContact().isSysGroup()) {
			// 设置系统消息头像
			localViewHolder.mainAvatar.setImageResource(R.drawable.sysgroup_susess);
		}
		
		// 设置标题
        localViewHolder.nameView.setText(localCallRecord.getDisplayName());
		
        // 设置摘要和日期
        ChatMessage msg = localCallRecord.getLastMessage();
        if (msg != null) {
        	localViewHolder.timeView.setText(TimeFormatter.formatTimestamp(msg.getTimestamp().getTimeInMillis()));
            localViewHolder.summaryView.setText(msg.getContent() == null ? "" : msg.getDisplayText(true));
        } else {
        	localViewHolder.timeView.setText("");
            localViewHolder.summaryView.setText("");
        }
        
        // 如果有草稿，显示草稿
        if (!TextUtils.isEmpty(localCallRecord.getSubject())) {
        	localViewHolder.summaryView.setText("[草稿]" + localCallRecord.getSubject());
        }
        
		// 设置未读消息数
        int unreadCount = localCallRecord.getUnreadCount();
        localViewHolder.badgeAvatar.setVisibility(unreadCount == 0 ? View.GONE: View.VISIBLE);
        localViewHolder.badgeAvatar.setBadgeRadius(unreadCount == 0 ? 0 : 10);
        localViewHolder.badgeAvatar.setBadgeText(String.valueOf(unreadCount));
        
        // 设置讲话标志
        localViewHolder.speakingIcon.setVisibility(View.GONE);
        if (localCallRecord.hasContact() && (localCallRecord.getContact().hasOpenid() || localCallRecord.getContact().containsMember(Contact.self))) {
        	localCallRecord.getContact().queryInConfStatus(false, new AppContext.BiConsumer() {
				@Override
				public final void accept(Object result, Object data) {
					ChatGroup group = (ChatGroup) result;
					if (localViewHolder.item.getContact() == group && group.getInConfStatus().getStatusFlag() == 1) {
						MainThread.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								localViewHolder.speakingIcon.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			});
        }
        
		return paramView;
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
		
		private ViewHolder() {
			gridAvatars = new RoundImageView[4];
		}
	}
	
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
	
	private long lastNotifyTime = 0;
	
	public final void postNotify(Handler handler) {
		long now = System.currentTimeMillis();
		// 超过1秒的通知则立即执行
		if (now >= lastNotifyTime && now - lastNotifyTime <= 1000) {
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
			ConversationAdapter.this.lastNotifyTime = System.currentTimeMillis();
		}
	};
}
