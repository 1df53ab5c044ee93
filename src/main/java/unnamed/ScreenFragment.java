/*
 * Drives a conference main screen made of one large member view and five small member views, whose
 * contents follow a shared member order held by ScreenOrder. Member notifications, call
 * connection, polling, menu choices and the big/small switch all go through applyAction, which
 * picks a candidate list for a ScreenState, drops members that should not appear (except the
 * first) and stores the result as the main screen order. layoutMembers then binds that order to
 * the views slot by slot, usually reached through postRefresh on the main thread. scheduleLayout
 * batches bursts of notifications behind a 300 ms timer guarded by timerLock, and focusedIndex
 * remembers which small view owns the member menu so focus can follow that member after a
 * relayout. A broadcast receiver and a group listener keep the online-count text current.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dormetra.entity.ConfTips;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.activity.BaseActivity;
import cn.com.dormetra.ui.layout.MxConfMemberView;
import cn.com.dormetra.ui.layout.ExtendGridView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import junit.framework.Assert;

public final class ScreenFragment extends BaseFragment2 {

    /**
     * Only hands the activity and page to the base class; every view field stays null until
     * initViews runs.
     */
    public ScreenFragment(BaseActivity activity, ConferenceViewFragment page) {
        super(activity, page);
    }

    /**
     * Slot 0 is the large view and slots 1 to 5 are the small ones; layoutMembers puts order index
     * i into slot i, so only the first six members of the order can ever appear.
     */
    private MxConfMemberView[] memberViews = new MxConfMemberView[6];

    /**
     * Tips grid backed by tipsList, used for missed-call messages; it is optional in the layout,
     * and memberAdapter is only created when it is found.
     */
    private ExtendGridView memberGridView;
    TipsAdapter memberAdapter;
    List<ConfTips> tipsList = new ArrayList<>();

    private ViewGroup panelContainer;
    private ExtendGridView nameGridView;
    private StringListAdapter nameAdapter;
    /**
     * Speaker names for the name grid; seeded with the current speaker in initViews and replaced
     * as a whole by onSpeakersChanged.
     */
    private List<String> nameList = new ArrayList<>();

    // main screen big/small switch
    private CheckBox switchBox;

    /**
     * Its layout margins feed the width calculation in layoutMemberViews.
     */
    private ViewGroup mainContainer;

    private TextView countText;
    ChatGroup conference;


    private boolean pendingSwap = false;
    /**
     * Slot of the small view whose member menu was last opened, or -1; only values above 0 count
     * as a remembered slot, so the large view never takes part in menu focus tracking.
     */
    private int focusedIndex = -1;
    /**
     * When a small view gains focus, keep focus on the remembered slot if it is still visible,
     * otherwise forget it; either way the active participant is cleared, so layoutMembers no
     * longer finds a selected member to follow.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            FileLogger.debug(v, hasFocus);
            if (hasFocus) {
                // Short-circuit order matters: the array is only indexed when focusedIndex is
                // above 0, so -1 never reaches it.
                if (ScreenFragment.this.focusedIndex <= 0 || memberViews[focusedIndex].getVisibility() != View.VISIBLE) {
                    focusedIndex = -1;
                } else {
                    memberViews[focusedIndex].requestFocus();
                }
                ScreenOrder.setActiveParticipant(null);
            }
        }
    };

    /**
     * Registered in onAttach and unregistered in onDetach; on this action it only refreshes
     * the online-count text.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cn.com.homedoorbroadcast.refreshonlinenumer")) {
                updateCountText(Conference.getCurrentConf());
            }
        }
    };

    @Override
    public int getLayoutId() {
        // The layout must provide all six member view ids plus the switch, main container and
        // count text, because initViews casts and uses them without null checks; only the tips
        // grid is optional.
        return R.layout.conf_main_screen_linear;
    }

    @Override
    public void initViews(View root) {
        // Each slot is looked up by its own id, and the array position decides the role: position
        // 0 becomes the large view in the loop below.
        memberViews[0] = (MxConfMemberView) root.findViewById(R.id.conf_lock_part_1);
        memberViews[1] = (MxConfMemberView) root.findViewById(R.id.conf_lock_part_2);
        memberViews[2] = (MxConfMemberView) root.findViewById(R.id.conf_lock_part_3);
        memberViews[3] = (MxConfMemberView) root.findViewById(R.id.conf_lock_part_4);
        memberViews[4] = (MxConfMemberView) root.findViewById(R.id.conf_lock_part_5);
        memberViews[5] = (MxConfMemberView) root.findViewById(R.id.conf_lock_part_6);

        memberGridView = (ExtendGridView) root.findViewById(R.id.meetingprompt_messages_layout);
        if (memberGridView != null) {
            memberAdapter = new TipsAdapter(this.activity, tipsList);
            memberGridView.setAdapter(memberAdapter);
        }

        panelContainer = (ViewGroup) root.findViewById(R.id.small_screen_container);
        switchBox = (CheckBox) root.findViewById(R.id.CheckBox_Max_Small);
        mainContainer = (ViewGroup) root.findViewById(R.id.conf_lock_main_container);
        countText = (TextView) root.findViewById(R.id.conf_lock_online_number_title);

        final Conference conf = Conference.getCurrentConf();
        if (conf != null) {
            // Remembered so groupEventListener can ignore events from any other group.
            conference = conf.getGroup();
        }

        // Slot 0 gets no border and video preference 3, while small slots get preference 1 and
        // start hidden until layoutMembers decides to show them; every slot may show the local
        // user.
        int i = 0;
        for (; i < memberViews.length; ++i) {
            memberViews[i].setShowConfType(false);
            memberViews[i].setLogTag("Main-" + i);
            if (i == 0) {
                memberViews[i].setBorderLineWidth(0);
                memberViews[i].setPreferenceVideoCap(3);
            } else {
                memberViews[i].setPreferenceVideoCap(1);
                memberViews[i].setVisibility(View.GONE);
            }

            memberViews[i].setCanBeLocal(true);
        }

        // Must run after mainContainer and memberViews are found, since the size calculation reads
        // both.
        layoutMemberViews();

        if (nameGridView != null) {
            if (conf != null) {
                String speakerName = conf.getSpeaker();
                if (speakerName != null && speakerName.length() > 0) {
                    nameList.add(speakerName);
                }
            }
            nameAdapter = new StringListAdapter(this.activity, nameList);
            nameGridView.setAdapter(nameAdapter);
        }

        // showSmall already starts as true, so this call only syncs the panel, switch visibility
        // and check state, then returns before applyAction because the value did not change.
        setSmallMode(true);

        // 必须要先接焦点
        memberViews[1].requestFocus();

    }

    @Override
    public void onActivityViewCreated(Activity activity, View root) {
        // Listeners are attached here rather than in initViews: tapping the large view toggles the
        // page controls, while tapping a small view opens its member menu, and only small views
        // track focus.
        memberViews[0].setOnClickListener(firstClickListener);
        for (int i = 1; i < memberViews.length; i++) {
            memberViews[i].setOnClickListener(memberClickListener);
            memberViews[i].setOnFocusChangeListener(focusListener);
        }
        switchBox.setOnCheckedChangeListener(checkChangeListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeChangeListener in onDestroy rather than in a pause callback, so group
        // events keep arriving while paused.
        ChatGroup.addChangeListener(groupEventListener);
        // When the fragment is already marked shown, resuming reruns show2 to rebuild the order,
        // relayout and rearm polling.
        if (shown) {
            show2();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatGroup.removeChangeListener(groupEventListener);
    }


    @Override
    public void show2() {
        // Rebuilds the screen from scratch: forget menu focus, reset the order to standby, lay
        // out, rearm polling, refresh the count and refresh views that hold the local user.
        super.show2();
        FileLogger.debug();
        this.focusedIndex = -1;
        final Conference conf = Conference.getCurrentConf();
        // Nothing is rebuilt without a current conference, while the activity is finishing, or
        // when the fragment is not showing.
        if (conf == null || activity.isFinishing() || !isShowing()) {
            return;
        }

        Conference.noOp();
        applyAction(ScreenState.STAND, null);
        layoutMembers(false);

        schedulePoll();

        // A focus saved by the base class wins; otherwise focus goes to the first small view.
        if (savedFocus == null) {
            memberViews[1].requestFocus();
        }

        updateCountText(conf);

        // Only views whose bound member is the local user are refreshed, with flag 64.
        for (MxConfMemberView view : this.memberViews) {
            Contact member = view.getCoreMember();
            if (member != null && member.isSelf()) {
                view.refreshViews(64);
            }
        }

        ScreenOrder.setActiveParticipant(null);
        return;
    }

    @Override
    public void onAttach(Activity activity) {
        // Registered on the activity passed in here and unregistered in onDetach through
        // getActivity(), so both calls target the same host activity.
        super.onAttach(activity);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.homedoorbroadcast.refreshonlinenumer");
        activity.registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onDetach() {
        getActivity().unregisterReceiver(refreshReceiver);
        super.onDetach();
    }

    @Override
    public void hide() {
        // Leaving the screen clears menu focus and the active participant so a later show starts
        // without a stale selection.
        super.hide();
        focusedIndex = -1;
        ScreenOrder.setActiveParticipant(null);
        // The large view's stream gets label -1 only when its member is not in video.
        if (memberViews[0].getStream2(false) != null
                && !memberViews[0].isConfMemberInVideo()) {
            memberViews[0].getStream2(false).setLabel(-1);
        }

        final Conference conf = Conference.getCurrentConf();
        // Without a call session the views keep their bindings and visibility; only polling is
        // stopped.
        if (conf != null && conf.getCallSession() != null) {
            for (MxConfMemberView view : this.memberViews) {
                if (view == null) {
                    continue;
                }
                // Slot 0 always stays visible, slot 1 stays visible only while its member is in
                // video, and slots 2 to 5 are hidden.
                if (view == this.memberViews[1]) {
                    // 如果不在视频中，隐藏
                    if (!view.isConfMemberInVideo()) {
                        view.setVisibility(View.GONE);

                    }
                } else if (view != this.memberViews[0]) {
                    view.setVisibility(View.GONE);
                }

                // Passing a null conference with the current member is the same stream-clearing
                // form layoutMembers uses when reboot is true.
                view.setConfMemberAndLayoutStream(null, view.getConfMember2());
            }
        }
        // pollRunnable reschedules itself, so it must be removed here or polling would continue
        // while hidden.
        activity.getActivityHelper().removeCallbacks(pollRunnable);

    }


    // //////////////////////////////////////////////////////////////////
    // 主屏业务逻辑
    // //////////////////////////////////////////////////////////////////
    private enum ScreenState {
        // 待机
        STAND,
        // 申请发言
        STYTE_TAKEFLOOR,
        // 申请关注
        STYTE_APPLYFLOOR,
        // 状态改变
        STATE_CHAHNGE,
        // 点击交换窗口
        SWAPWINDOW,
        // 切换大小窗成员
        SHOWSMALL,
        // 轮播布局
        SCREEN_POLL,
    }

    /**
     * Two-party calls hide the count; otherwise it reads online/total, where total is the larger
     * of the group's and the conference's member counts.
     */
    private void updateCountText(Conference conf) {
        if (conf != null && countText != null) {
            if (conf.isTwoParty()) {
                countText.setVisibility(View.GONE);
            } else {
                countText.setVisibility(View.VISIBLE);
                ChatGroup group = conf.getGroup();
                if (group == null) {
                    FileLogger.warn("group == null");
                    return;
                }
                int appAddedMemberCount = group.getMemberCount();
                int confTotalCount = conf.getMemberCount();
                int onLineNum = conf.countInConf(true);
                // Example: 3 members online, 5 in the group and 4 in the conference gives "3/5人";
                // if the group is null, the text becomes visible but keeps its old value.
                countText.setText(String.valueOf(onLineNum) + "/" + (appAddedMemberCount > confTotalCount ? appAddedMemberCount : confTotalCount) + "人");
            }

        }
    }

    /**
     * 在主线程更新一下界面
     */
    private void postRefresh() {
        // layoutMembers touches views, and callers include the timer thread in scheduleLayout and
        // notification callbacks, so the layout is always posted to the main thread.
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                layoutMembers(false);
            }
        });
    }

    /**
     * 会议中所有对于主屏的操作最终都是改变participants的顺序， 然后将顺序前num个参会人显示在界面上.
     */
    private void applyAction(ScreenState state, Member data) {

        // Each case only picks a candidate list; the shared filter below and
        // ScreenOrder.setMainScreen are what actually change the stored order.
        FileLogger.debug(state, data);
        Conference conf = Conference.getCurrentConf();
        if (conf == null) {
            return;
        }
        List<Member> targetList = new ArrayList<Member>();
        switch (state) {
            // Standby rebuilds the order around the current active participant.
            case STAND: {
                targetList = ScreenOrder.buildScreenFromActive();
                break;
            }
            case STYTE_TAKEFLOOR: {

                // Calling on the member who is already the active participant only shows a toast
                // and leaves the order unchanged; any other member is moved to the front.
                if (data == ScreenOrder.getActiveParticipant()) {
                    ViewUtils.showToast("当前选中成员已经被点名发言.");
                    return;
                }

                targetList = ScreenOrder.promoteToFirst(data);
                break;
            }
            case STYTE_APPLYFLOOR: {
                targetList = ScreenOrder.onParticipantShown(data);
                break;
            }
            // A null or visible member uses the fallback build; a member that is neither present
            // nor visible rebuilds from the active participant instead.
            case STATE_CHAHNGE: {
                if (data == null || conf.isMemberVisible(data)) {
                    targetList = ScreenOrder.buildScreenFallback();
                } else {
                    FileLogger.debug(data, "成员不在会并且也没锁定刷新或者选中");
                    targetList = ScreenOrder.buildScreenFromActive();
                }
                break;
            }
            // Swapping and toggling small mode reuse the current order, so their only effect is
            // the refiltering below against current membership.
            case SWAPWINDOW: {
                targetList = ScreenOrder.getMainScreen();
                break;
            }
            case SCREEN_POLL: {
                targetList = ScreenOrder.buildScreenList();
                // An empty poll queue returns here so polling never blanks the screen.
                if (targetList.size() == 0) {
                    FileLogger.debug("轮播队列为空");
                    return;
                }
                break;
            }
            case SHOWSMALL:
                targetList = ScreenOrder.getMainScreen();
                break;
        }

        // An empty candidate list leaves the stored order as it was.
        if (targetList.size() == 0) {
            FileLogger.debug("不改变");
            return;
        }
        // Index 0 is never filtered, so the large view keeps its member even when that member
        // fails shouldShowMember.
        for (int i = 0; i < targetList.size(); ++i) {
            if (i == 0) {
                continue;
            }
            if (!shouldShowMember(conf, targetList.get(i))) {
                FileLogger.debug("不显示的成员 ", i);
                // Stepping i back after a removal keeps the next member from being skipped;
                // example: for [A, B, C] with B rejected, B is removed at index 1, i returns to 0,
                // and the next pass checks C at index 1.
                targetList.remove(i--);
            }
        }
        ScreenOrder.setMainScreen(targetList);
    }

    /**
     * 布局主屏成员， 只是设置idx到android实际的view。内部view负责布局摄像头
     */
    final void layoutMembers(boolean reboot) {

        // Callers must run this on the main thread; it returns early without a conference or while
        // hidden.
        FileLogger.debug(reboot);
        Conference conf = Conference.getCurrentConf();
        if (conf == null || !isShowing()) {
            return;
        }
        FileLogger.warn("主屏放置 ");
        List<Member> screenMemberList = ScreenOrder.getMainScreen();

        final int screenMemberListSize = screenMemberList.size();
        // Position of the selected member in the new order, used after the loop to move the open
        // menu to wherever that member now sits.
        Member selected = ScreenOrder.getActiveParticipant();
        int memberIndex = -1;
        if (null != selected) {
            memberIndex = screenMemberList.indexOf(selected);
        }

        Member slotMember = null;
        // One timestamp for the whole pass, so all members placed together share the same polling
        // time.
        long time = SystemClock.elapsedRealtime();
        for (int idx = 0; idx < memberViews.length; ++idx) {
            MxConfMemberView view = memberViews[idx];
            slotMember = null;
            // Slots past the end of the order get a null member and are cleared by the else
            // branch.
            if (idx < screenMemberListSize) {
                slotMember = screenMemberList.get(idx);
            }
            FileLogger.debug(slotMember);
            memberViews[idx].setShowLogoInsteadOfAvatar(idx == 0 && !conf.isLocked(slotMember));

            // Small slots are filled only in small mode, while slot 0 is filled whenever its
            // member qualifies.
            if (shouldShowMember(conf, slotMember) && (idx == 0 || showSmall)) {
                Member member = slotMember;
                FileLogger.warn("ConfMainScreenFragment", "名称 : " + member.getDisplayName());
                view.setVisibility(View.VISIBLE);
                // 不是清除流的情况下才设置conf
                view.setConfMemberAndLayoutStream(reboot ? null : conf, member);
                // Only the large slot also records the big-view polling time.
                if (idx == 0) {
                    member.setPollingTimeBig(time);
                }
                member.setPollingTime(time);
            } else {
                if(idx != 0) {
                    view.setVisibility(View.INVISIBLE);
                }
                view.setConfMemberAndLayoutStream(conf, null);
            }
        }

        // A focus saved by the base class is left alone, and the menu is not moved.
        if (savedFocus != null) {
            return;
        }

        // If the remembered slot no longer holds the selected member, reopen the menu on the
        // member's new slot when that is a visible small slot, otherwise return focus to slot 1
        // and forget the slot; example: menu open on slot 2 (focusedIndex 2), member now at index
        // 3 and visible, so focusedIndex becomes 3 and the menu reopens there.
        if (focusedIndex > 0) {
            if (memberIndex != focusedIndex) {
                FileLogger.debug("弹出菜单位置变化 ", focusedIndex, memberIndex);
                if (memberIndex > 0 && memberViews[memberIndex].getVisibility() == View.VISIBLE) {
                    this.focusedIndex = memberIndex;
                    showMemberMenu(memberViews[memberIndex]);
                } else {
                    if (memberViews[1].getVisibility() == View.VISIBLE) {
                        memberViews[1].requestFocus();
                    }
                    this.focusedIndex = -1;
                }
                return;
            } else if (null != ScreenOrder.getActiveParticipant()) {
                return;
            } else if (memberViews[focusedIndex].getVisibility() != View.VISIBLE) {
                return;
            }

            memberViews[focusedIndex].requestFocus();
        }

        focusedIndex = -1;

    }

    /**
     * Only a showing fragment with a non-null member can show it, and only if the member is the
     * local user, in the conference, or locked to the screen.
     */
    private boolean shouldShowMember(Conference conf, Member member) {
        if (isShowing() && member != null) {
            // 只能是本人或者在会中的人，或者是锁定的人
            if (member.isMyself()) {
                return true;
            } else if (member.getInConf() || conf.isLocked(member)) {
                return true;
            }
        }
        return false;
    }

    private void showMemberMenu(View v) {
        // Opens the per-member action menu for a tapped small view, first recording its slot and
        // member for menuListener and layoutMembers.
        Conference conf = Conference.getCurrentConf();
        if (conf == null) {
            return;
        }
        final int idx = AppContext.indexOfArrayItem(memberViews, v);
        MxConfMemberView view = memberViews[idx];
        if (view == null) {
            return;
        }

        Member member = view.getConfMember2();
        if (member == null) {
            return;
        }
        // Both values must be set before the dialog opens: menuListener indexes memberViews with
        // focusedIndex, and layoutMembers follows the active participant.
        this.focusedIndex = idx;
        ScreenOrder.setActiveParticipant(member);
        // A member who should be rung but has already left is removed from the conference, and the
        // screen is reordered and refreshed instead of showing a menu.
        if (conf.shouldRingMember(member) && !member.getInConf()) {
            ViewUtils.showToast("此成员已离开会议群。已为您刷新最新会议成员");
            conf.removeMember(member.getUserId());
            applyAction(ScreenState.STATE_CHAHNGE, member);
            postRefresh();
            return;
        }

        final MenuDialog dialog = new MenuDialog(getActivity(), R.menu.conf_member_actions);
        dialog.setItemClickListener(menuListener);
        dialog.setTitle(member.getDisplayName());
        // The member travels with the dialog as its tag, which menuListener casts back.
        dialog.setTag(member);
        Conference conference = Conference.getCurrentConf();
        // In two-party calls the menu is not adjusted, so its items keep their resource defaults.
        if (conference != null && !conference.isTwoParty()) {
            boolean isInConference = member.getInConf();
            boolean isLocked = conference.isLocked(member);
            boolean isChair = conference.isSelfChairman();
            boolean bSpeak = member.getMute();
            boolean bConference = conference.isChairControl();
            Menu menu = dialog.getMenu();

            // All five items are hidden first, so only the conditions below can make one visible.
            menu.findItem(R.id.action_set_seppak).setVisible(false);
            menu.findItem(R.id.action_set_notseppak).setVisible(false);
            menu.findItem(R.id.action_set_manager).setVisible(false);
            menu.findItem(R.id.action_lock).setVisible(false);
            menu.findItem(R.id.action_unlock).setVisible(false);

            // For the local user, only the speak item can appear, and only when chair control is
            // on, the user is chair, and the user is in the conference.
            if (member.isMyself()) {
                if (bConference && isChair && isInConference) {
                    menu.findItem(R.id.action_set_seppak).setVisible(true);
                }
            } else {
                if (bConference && isChair && isInConference) {
                    menu.findItem(R.id.action_set_seppak).setVisible(true);

                    // The stop-speaking item appears only while the member is not muted.
                    if (!bSpeak) {
                        menu.findItem(R.id.action_set_notseppak).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_set_notseppak).setVisible(false);
                    }

                }
                // 管理解锁和锁定
                menu.findItem(R.id.action_lock).setVisible(!isLocked);
                // With the line above, exactly one of lock and unlock is visible for another
                // member, matching its current lock state.
                menu.findItem(R.id.action_unlock).setVisible(isLocked);
            }

            // The swap-to-large-view item is offered to members in the conference or locally
            // muted, the local user included.
            if (member.getInConf() || member.isLocalMute()) {
                menu.findItem(R.id.action_set_manager).setVisible(true);
            } else {
                menu.findItem(R.id.action_set_manager).setVisible(false);
            }

        }
        dialog.show();
    }

    ////////////////////////////////////////////////////////
    // 关于主屏大小切换
    ////////////////////////////////////////////////////////
    private boolean showSmall = true;

    public final void setSmallMode(boolean small) {
        // Panel visibility, switch visibility and check state are synced on every call, and the
        // check is set silently so checkChangeListener does not call back into this method.
        FileLogger.debug(small);
        panelContainer.setVisibility(small ? View.VISIBLE : View.GONE);
        switchBox.setVisibility(pageManager.isControlsVisible() ? View.VISIBLE : View.GONE);
        ViewUtils.setCheckedSilently(switchBox, small, checkChangeListener);

        // Reordering and relayout happen only on a real change; layoutMembers reads showSmall to
        // decide whether small slots are filled.
        if (small == this.showSmall)
            return;
        this.showSmall = small;
        applyAction(ScreenState.SHOWSMALL, null);
        layoutMembers(false);
    }

    View.OnClickListener firstClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pageManager != null) {
                // A tap on the large view shows or hides the page controls.
                pageManager.toggleControls();
            }
        }
    };


    View.OnClickListener memberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            FileLogger.debug();
            // Without a current conference no menu can be built, so the tap is ignored.
            if (Conference.getCurrentConf() == null) {
                return;
            }

            showMemberMenu(v);
        }
    };
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
            // User toggles of the switch reach setSmallMode; programmatic updates go through
            // setCheckedSilently and do not.
            setSmallMode(isChecked);
        }
    };

    /**
     * Non-null while a batched relayout is pending; read and written only under timerLock.
     */
    Timer layoutTimer = null;
    Object timerLock = new Object();

    @Override
    @SuppressWarnings("unchecked")
    public void onNotify(Member member, int what, Object[] args) {
        super.onNotify(member, what, args);
        // 104 applies a granted floor at once and sends a released one through scheduleLayout,
        // where it becomes a state change; 102 and 108 are state changes; 103 reorders only for
        // members still in the conference; other codes return.
        switch (what) {
            case 104:
                if (member.isFloorTaken()) {
                    applyAction(ScreenState.STYTE_TAKEFLOOR, member);
                    postRefresh();
                } else {
                    scheduleLayout(ScreenState.STYTE_TAKEFLOOR, member);
                }
                break;
            case 105:
                // Code 105 requires args[0] to be a Boolean; a missing or differently typed value
                // throws here.
                boolean bSpeak = (Boolean) args[0];
                String toastMsg = bSpeak ? "已禁言" : "已取消禁言";
                String muteText = member.getDisplayName() + toastMsg;
                break;
            case 106:
                if (!member.isMediaStateValid()) {
                    String text = member.getDisplayName() + "视频已关闭";
                }
                break;
            case 102: {
                scheduleLayout(ScreenState.STATE_CHAHNGE, member);
                break;
            }
            case 108: {
                scheduleLayout(ScreenState.STATE_CHAHNGE, member);
                break;
            }
            case 103: {
                if (member.getInConf()) {
                    scheduleLayout(ScreenState.STYTE_APPLYFLOOR, member);
                } else {
                    FileLogger.debug("在离开会议的时候刷新.");
                }
                break;
            }

            default:
                return;
        }

    }

    /**
     * The order is updated immediately on every call, but view refreshes are batched: the first
     * call starts a 300 ms timer, later calls inside that window only reorder, and the timer posts
     * a single layoutMembers; example: events at 0, 100 and 250 ms give three reorders and one
     * relayout near 300 ms.
     */
    private void scheduleLayout(final ScreenState state, final Member member) {

        synchronized (timerLock) {
            final Conference conf = Conference.getCurrentConf();
            if (conf == null) {
                return;
            }
            ScreenState applyState = state;
            // A floor request for a member who does not hold the floor is treated as a state
            // change.
            if (state == ScreenState.STYTE_TAKEFLOOR && !member.isFloorTaken()) {
                applyState = ScreenState.STATE_CHAHNGE;
            }
            applyAction(applyState, member);
            if (layoutTimer == null) {
                // 延时后再统一布局
                layoutTimer = new Timer("sortAndLayoutStreamTimer");
                layoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (timerLock) {
                            // Cancelling ends the timer's thread after its one task, and clearing
                            // the field under the lock lets the next event start a fresh timer;
                            // the refresh is posted after the lock is released.
                            layoutTimer.cancel();
                            layoutTimer = null;
                        }
                        postRefresh();
                    }
                }, 300);
            } else {
                FileLogger.debug("exists, ignore");
            }
        }
    }

    /**
     * Selects the poll interval in schedulePoll: 0 is 10 s, 1 is 30 s, 2 is 60 s, 3 is 3 min, and
     * -1 or any other value posts nothing.
     */
    private int pollMode = -1;
    /**
     * Each run reorders from the poll queue, refreshes, and rearms itself; the loop ends when
     * there is no conference or when hide removes the callback.
     */
    private Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            Conference conference = Conference.getCurrentConf();
            if (null == conference) {
                return;
            }
            applyAction(ScreenState.SCREEN_POLL, null);
            postRefresh();
            schedulePoll();
        }
    };

    private BatchedNotifier.Listener<ChatGroup> groupEventListener = new BatchedNotifier.Listener<ChatGroup>() {
        @Override
        public void onChanged(ChatGroup group, int what, Object[] args) {
            // Only the group captured in initViews is tracked; events from other groups are
            // ignored.
            if (group != conference) {
                return;
            }

            switch (what) {
                // Both codes only refresh the count text, posted to the main thread because the
                // listener thread is not assumed.
                case 121:
                case 122:
                    MainThread.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCountText(Conference.getCurrentConf());
                        }
                    });
                    break;
            }
        }
    };

    @Override
    public void onCallConnected() {
        super.onCallConnected();
        FileLogger.debug();
        // On connection the order is reset to standby and relaid out on the main thread.
        final Conference conf = Conference.getCurrentConf();
        if (conf == null) {
            return;
        }
        Conference.noOp();
        applyAction(ScreenState.STAND, null);

        postRefresh();
    }

    private void schedulePoll() {
        ProgressHandler handler = activity.getActivityHelper();
        // Removing first keeps at most one poll pending, so repeated calls from show2 and
        // pollRunnable do not stack.
        handler.removeCallbacks(pollRunnable);
        switch (pollMode) {
            case 0:
                handler.postDelayed(pollRunnable, 10 * 1000);
                break;
            case 1:
                handler.postDelayed(pollRunnable, 30 * 1000);
                break;
            case 2:
                handler.postDelayed(pollRunnable, 60 * 1000);
                break;
            case 3:
                handler.postDelayed(pollRunnable, 3 * 60 * 1000);
                break;
            default:
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onLabelValue(final int whichOne, final int requestId) {
        // Equal values need no notice, and without the local member's media info there is no
        // description to report.
        if (whichOne == requestId) {
            return;
        }

        final Conference conf = Conference.getCurrentConf();
        if (conf == null || conf.getSelfMember() == null || conf.getSelfMember().getMediaInfo() == null) {
            return;
        }

        final String requestDesc = conf.getSelfMember().getMediaInfo().getDescription();

        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (whichOne > requestId && requestId != 0) {
                    String text = "上传带宽不足，您的画质被调整为：" + requestDesc;
                }
            }
        });
    }


    @Override
    public void onStreamLevelChanged(final MediaInfo stream, int current) {
        // Only a change on the large view's stream triggers a refresh, done on the main thread.
        if (stream == this.memberViews[0].getStream2(false)) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    stream.refresh();
                }
            });
        }
    }

    @Override
    public void onStreamValue(int which, final int value) {
        // Label -1 or a zero change is ignored, and only changes for the large view's stream label
        // produce a toast; negative values mean quality went down and positive ones mean it went
        // up.
        if (which == -1 || value == 0) {
            return;
        }

        MediaInfo mainStream = this.memberViews[0].getStream2(false);
        if (mainStream == null || mainStream.getLabel() != which) {
            return;
        }

        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showToast(value < 0 ? "已根据网络情况下调视频质量" : "已根据网络情况上调视频质量");
            }
        });

    }

    MenuDialog.ItemClickListener menuListener = new MenuDialog.ItemClickListener() {
        @Override
        public void onItemClick(MenuItem item, Object tag) {
            // The tag is the member stored by showMemberMenu, and focusedIndex still holds the
            // slot recorded when the menu opened.
            Conference conf = Conference.getCurrentConf();
            if (null == conf) {
                return;
            }

            final Member member = (Member) tag;
            switch (item.getItemId()) {
                case R.id.action_set_seppak:
                case R.id.action_set_notseppak: {
                    boolean bset = false;
                    if (item.getItemId() == R.id.action_set_seppak) {
                        bset = true;
                    } else {
                        bset = false;
                    }
                    // Speaking changes are refused for members who already left; on success the
                    // active participant is cleared, and on failure the error code is shown.
                    if (!member.getInConf()) {
                        ViewUtils.showToast("操作失败.当前用户已离会.");
                        return;
                    }
                    ApiClient.updateMemberSpeaking(conf, member, bset, new ApiClient.ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            ScreenOrder.setActiveParticipant(null);
                        }

                        @Override
                        public void onFailure(int errorCode, JSONObject extra) {
                            ViewUtils.showToastWithArg("操作失败，请重试", errorCode);
                        }
                    });
                    break;
                }
                case R.id.action_set_manager: {
                    if (!member.getInConf()) {
                        ViewUtils.showToast("操作失败.当前用户已离会.");
                        return;
                    }
                    // The slot index serves as the position in the order, which matches because
                    // layoutMembers places order index i in slot i; the relayout is done directly,
                    // without postRefresh.
                    Conference.moveMemberToTop(focusedIndex);

                    applyAction(ScreenState.SWAPWINDOW, null);
                    layoutMembers(false);

                    pendingSwap = true;
                    break;
                }
                case R.id.action_lock: {
                    // lockMember returning false means every screen position is already locked, so
                    // the user is asked to unlock someone first.
                    if (conf.lockMember(member)) {
                        MxConfMemberView view = memberViews[focusedIndex];
                        if (view != null) {
                            view.refreshViews(2);
                        }
                    } else {
                        Toast.makeText(activity, "主屏显示位已满，请先解锁一位成员", Toast.LENGTH_SHORT).show();
                    }

                    break;
                }

                case R.id.action_unlock: {
                    conf.unlockMember(member);
                    // Unlocking cannot fail here; the slot is only redrawn with flag 2, and the
                    // order is not changed.
                    MxConfMemberView view = memberViews[focusedIndex];
                    if (view != null) {
                        view.refreshViews(2);
                    }
                    break;
                }
            }

        }
    };

    @Override
    public void onStreamUpdated(MediaInfo mediaInfo) {
    }

    @Override
    public void onNotifyText(String text) {
        // Builds the missed-call tip from the caller text, then hands the updated list to the tips
        // adapter on the main thread.
        text = "未接来电" + "," + "来自" + text;

        final ConfTips message = new ConfTips(text);
        message.setIsMissedCallTip(true);
        tipsList.add(message);
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                memberAdapter.setTips(tipsList);
            }
        });
    }

    @Override
    public void onMemberAdded(Member member) {
        super.onMemberAdded(member);
        // Only the count text is refreshed on the main thread.
        final String text = member.getDisplayName() + "已加入会议";
        MainThread.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                updateCountText(Conference.getCurrentConf());
            }
        });
    }

    @Override
    public void onMemberRemoved(Member member) {
        super.onMemberRemoved(member);
        // Only the count text is refreshed on the main thread.
        final String text = member.getDisplayName() + "离开会议";
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                updateCountText(Conference.getCurrentConf());
            }
        });
    }


    @Override
    public void onSelectionChanged(HashSet<Member> toName) {
        super.onSelectionChanged(toName);
        for (Member member : toName) {
            String text = "正在邀请" + member.getDisplayName() + "入会";
        }
    }

    /**
     * 更新后发言人员的新gridbar
     */
    @Override
    public void onSpeakersChanged(final HashSet<Member> speakers) {
        // Names are collected in the set's iteration order, with null members and names skipped
        // and duplicates dropped, then replace the name grid's items on the main thread.
        super.onSpeakersChanged(speakers);
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<String> names = new ArrayList<String>();
                for (Member member : speakers) {
                    if (member != null) {
                        String name = member.getDisplayName();
                        if (name != null && !names.contains(name)) {
                            names.add(name);
                        }
                    }
                }
                if (nameAdapter != null)
                    nameAdapter.setItems(names);
            }
        });
    }


    @Override
    public void onQosChanged() {

    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // Enabling controls shows the small-mode switch, and disabling hides it.
        switchBox.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hideContent() {
        super.hideContent();
    }

    @Override
    public void showDelayed() {
        super.showDelayed();
        // Small view sizes are recomputed whenever the screen is shown again.
        layoutMemberViews();
    }

    private void layoutMemberViews() {
        // Gap between neighbouring small views; example: if dpToPx(2) gives 6 and dpToPx(10) gives
        // 30 on a 1080 px wide screen with no margins, width = 1080 - 6 * 4 = 1056, each small
        // view is 1056 / 5 = 211 px wide and 211 / 16 * 9 + 60 = 178 px high.
        final int MINIMAL_SPACE = DensityUtils.dpToPx(2);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;

        Rect padding = new Rect();
        View boundsView = this.mainContainer;
        ViewGroup.LayoutParams layoutParams = boundsView.getLayoutParams();
        // Only the margins of the container's layout params are read, and each supported params
        // type is cast separately.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
            padding.left = params.leftMargin;
            padding.right = params.rightMargin;
            padding.top = params.topMargin;
            padding.bottom = params.bottomMargin;
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            padding.left = params.leftMargin;
            padding.right = params.rightMargin;
            padding.top = params.topMargin;
            padding.bottom = params.bottomMargin;
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
            padding.left = params.leftMargin;
            padding.right = params.rightMargin;
            padding.top = params.topMargin;
            padding.bottom = params.bottomMargin;
        } else {
            // Any other params type fails this assertion and throws, so the main container must
            // sit in a relative, linear or frame layout.
            Assert.assertTrue("not support LayoutParams type" + layoutParams.getClass().getSimpleName(), false);
        }

        // 小窗可用的总宽度
        int availableSpaceWidth = screenWidth;
        availableSpaceWidth -= padding.left;
        availableSpaceWidth -= padding.right;
        // Five small views in a row need four gaps, which is the array length minus 2.
        availableSpaceWidth -= MINIMAL_SPACE * (this.memberViews.length - 2);

        final int ASPECT_RATIO_WIDTH = 16;
        final int ASPECT_RATIO_HEIGHT = 9;

        final int infoPadding10 = DensityUtils.dpToPx(10);
        final int bottomPadding = DensityUtils.dpToPx(10);

        // Integer division happens before the value becomes a float, so any remainder pixels are
        // dropped.
        float smallWidth = availableSpaceWidth / (this.memberViews.length - 1);
        // A 16:9 video area plus 10 dp for the info bar and 10 dp of bottom space.
        float smallHeight = smallWidth / ASPECT_RATIO_WIDTH * ASPECT_RATIO_HEIGHT + infoPadding10 + bottomPadding;
        FileLogger.debug(availableSpaceWidth, smallWidth, smallHeight);

        for (int idx = 1; idx < this.memberViews.length; ++idx) {
            ViewUtils.setSize(this.memberViews[idx],(int) smallWidth, (int) smallHeight);
        }

        // Slot 1 stays flush at the row's start, and each following small view gets the gap as its
        // left margin.
        for (int idx = 2; idx < this.memberViews.length; ++idx) {
            ViewUtils.setMargins(this.memberViews[idx], (int) MINIMAL_SPACE, 0, 0, 0);
        }
    }

    /**
     * Redraws every slot with flag 64, including slot 0 and the hidden ones.
     */
    public final void refreshMemberViews() {
        for (MxConfMemberView view : this.memberViews) {
            view.refreshViews(64);
        }
    }
}
