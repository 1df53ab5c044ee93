/*
 * Pages conference members across grid views that MemberPagerAdapter supplies inside
 * MxMemberGridPager, and lets the user act on a member through a menu. Tapping a cell selects it
 * and opens a MenuDialog. Its items are shown according to self, chairman, mute, lock and invite
 * state, and menuActionListener carries out the chosen item through ApiClient, Conference or
 * CallManager. currentPage, selectedView and gridAdapter are shared across the handlers, and
 * gridAdapter becomes null once the conference ends, which the refresh paths check. A side
 * indicator follows the pager position, and a Timer hides it three seconds after the last scroll.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.ui.activity.BaseActivity;
import cn.com.dormetra.ui.layout.MxConfMemberGridView;
import cn.com.dormetra.ui.layout.MxConfMemberView;
import cn.com.dormetra.ui.layout.MxMemberGridPager;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

final public class ConfMemberPagerFragment extends BaseFragment2 {

    /**
     * Lets the owner react to the fullscreen menu item, given the current conference and the
     * chosen member.
     */
    interface OnMenuActionListener {
        void onMenuAction(Conference conference, Member member);
    }

    private final int maxColumns = 5;
    /**
     * Lower bound, in pixels, on the scroll indicator height; at this bound the indicator is
     * positioned by a different formula.
     */
    private final int minCellWidth = 50;

    /**
     * elapsedRealtime of the latest moveScrollIndicator call; ScrollHideTask measures the
     * three-second idle time from it.
     */
    private long lastScrollTime;
    /**
     * Shorter side of the pager minus padding, measured in show2; it stays zero until then.
     */
    private int gridHeight;

    /**
     * Guards moveScrollIndicator against reentry while it lays out the indicator.
     */
    private boolean scrolling = false;
    /**
     * Page whose grid receives listeners and selection; only onPageSelected assigns it.
     */
    private int currentPage = 0;

    ImageView scrollIndicator;
    /**
     * Created lazily by moveScrollIndicator and set to null by ScrollHideTask once the indicator
     * is hidden.
     */
    private Timer hideTimer;
    MxMemberGridPager gridPager;
    MemberPagerAdapter gridAdapter;

    OnMenuActionListener actionListener;

    public ConfMemberPagerFragment(BaseActivity activity, ConferenceViewFragment parent,
                                   OnMenuActionListener listener)
    {
        super(activity, parent);
        actionListener = listener;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.view_conf_member_grid2;
    }

    @Override
    public final void initViews(View layout) {
        gridPager = (MxMemberGridPager)layout.findViewById(R.id.grid_pager);
        scrollIndicator = (ImageView) layout.findViewById(R.id.scroll_indicator);

        // The adapter gets this fragment; refreshGrid later drives it with the pager's page index.
        gridAdapter = new MemberPagerAdapter(this);
        gridPager.setAdapter(gridAdapter);
        gridPager.setOnPageChangeListener(pageChangeListener);

        gridPager.setCurrentItem(0);
    }

    @Override
    public final void onActivityViewCreated(Activity activity, View layout) {
        // Registered here and removed in onDestroy, so member events reach confEventListener only
        // between the two.
        Member.addObserver(confEventListener);
        // An empty listener makes the root clickable, so taps that reach it stop there.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Member.removeObserver(confEventListener);
    }

    @Override
    public final void show2() {
        super.show2();

        // Returns early with no current conference, a finishing activity, or once the conference
        // ended (onConfEnded drops the adapter). Members are sorted before the reset refresh, so
        // pages follow the new order.
        FileLogger.debug();
        Conference curConf = Conference.getCurrentConf();
        if (curConf == null || activity.isFinishing() || gridAdapter == null) {
            return;
        }

        curConf.sortMembers();
        refreshGrid(true);

        // A second, non-reset refresh runs when the activity helper delivers message 10005,
        // separate from the reset refresh above.
        activity.getActivityHelper().postMessage(10005,
                new Runnable() {
            @Override
            public void run() {
                refreshGrid(false);
            }
        });

        // Only the first cell of page 0 is refreshed; the adapter may have no view for page 0,
        // hence the check.
        MxConfMemberView myView = null;
        if (gridAdapter.getViewAt(0)!= null) {
            myView = gridAdapter.getViewAt(0).getMemberView(0,0);
        }
        if (myView != null) {
            myView.refreshViews(64);
        }

        // Example: if dpToPx(5) gives 10 px, a 720x400 pager is wider than tall, so gridHeight =
        // 400 - 20 = 380.
        int padding = DensityUtils.dpToPx(5.0F);
        gridHeight = gridPager.getHeight() > gridPager.getWidth()
                ? gridPager.getWidth() - padding * 2
                : gridPager.getHeight() - padding * 2;

        // Draws the indicator for the current page once gridHeight has been measured.
        if (isShowing()) {
            moveScrollIndicator(currentPage, 0);
        }

        FileLogger.debug("end");
    }

    @Override
    public final void hide() {
        super.hide();

        Conference curConf = Conference.getCurrentConf();
        // Removes members for which shouldRingMember is true but getInConf is false; the loop
        // walks a copy of the member values, so removeMember calls cannot change the set being
        // iterated.
        if (curConf != null && !activity.isFinishing()) {
            int count = 0;
            HashSet<Member> members = new HashSet<>();
            members.addAll(curConf.getMembers().values());
            for (Member member : members) {
                // 清除therring的成员
                if (curConf.shouldRingMember(member) && !member.getInConf()) {
                    curConf.removeMember(member.getUserId());
                    count++;
                }
            }
            FileLogger.debugFormat("cleared %d members", count);
        }

        // The current grid is detached from the conference by passing null.
        if (getCurrentGrid() != null) {
            getCurrentGrid().setConf(null, false);
        }
    }

    private void refreshGrid(boolean reset) {
        FileLogger.debug();

        // Does nothing without a conference, while hidden, or after onConfEnded has dropped the
        // adapter.
        if (Conference.getCurrentConf() == null || !isShowing() || gridAdapter == null) {
            return;
        }

        // reset is passed through unchanged; show2 is the only caller that passes true.
        gridAdapter.refresh(gridPager.getCurrentPageIndex(), reset);
        // Listeners are rebound after each refresh so the grid for currentPage carries them
        // afterwards.
        bindGridListeners();
    };


    @Override
    public final void onMemberAdded(Member m) {
        super.onMemberAdded(m);
        if (isShowing()) {
            // Posted to the main thread because the refresh touches views.
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    refreshGrid(false);
                }
            });
        }
    }

    @Override
    public final void onStreamUpdated(MediaInfo mi) {

    }

    @Override
    public final void onQosChanged() {

    }

    @Override
    public final void onConfEnded() {
        super.onConfEnded();

        FileLogger.debug();

        // The adapter is detached and nulled on the main thread; show2, refreshGrid,
        // getCurrentGrid and onPageSelected test gridAdapter for null afterwards.
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (gridPager != null) {
                    gridPager.setAdapter(null);
                    gridAdapter = null;
                }
            }
        });
    }

    /**
     * Requires a non-null current grid. getCurrentGrid is called again after the page switch
     * because it reads currentPage, which onPageSelected updates.
     */
    public final void selectMember(Member member) {
        MxConfMemberGridView.Position pos = getCurrentGrid().selectionOf(member);

        gridPager.setCurrentItem(pos.page);
        getCurrentGrid().setSelection(pos.index);
    }

    private View.OnClickListener gridClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored when no page manager is attached. A background tap first dismisses a
            // selected cell whose overlay is showing; only a tap with no such overlay flips the
            // controls.
            if (pageManager == null) {
                return;
            }
            if (selectedView != null && selectedView.isOverlayVisible())
            {
                setSelectedView(null);
            }
            else {
                pageManager.flipControls();
            }
        }
    };

    /**
     * Keeps a single selection: the previous holder is deactivated and its overlay hidden only
     * when it differs from the new one; passing null clears the selection.
     */
    private void setSelectedView(MxConfMemberGridView.CellHolder holder) {
        if (selectedView != null && selectedView != holder) {
            selectedView.view.setActivated(false);
            if (selectedView.overlay != null) {
                selectedView.overlay.setVisibility(View.INVISIBLE);
            }
        }
        selectedView = holder;
        if (selectedView != null) {
            selectedView.view.setActivated(true);
        }
    }

    /**
     * Carries out the same actions as menuActionListener, but takes the member from the current
     * grid's selection; it returns false when there is no conference or the item is unknown, and
     * true otherwise.
     */
    PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            Member member = getCurrentGrid().getSelectedMember();
            boolean ret = true;
            Conference curConf = Conference.getCurrentConf();
            if (curConf == null) {
                return false;
            }

            switch (menuItem.getItemId()) {
                // 主扬成员
            case R.id.choosing:
                // 主席控制
            case R.id.chairman_control:
                ApiClient.setMemberMuteByChair(
                        curConf, member, menuItem.getItemId() == R.id.chairman_control,
                        new ApiClient.ResultCallback() {
                            @Override
                            public void onSuccess(JSONObject result) {
                            }

                            @Override
                            public void onFailure(int error, JSONObject response) {
                                ViewUtils.showToastWithArg("操作失败，请重试", error);
                            }
                        });
                break;

                // 全屏
            case R.id.fullscreen:
                if (actionListener != null) {
                    actionListener.onMenuAction(curConf, member);
                }
                break;

                // 锁定
            case R.id.lock:
                if (curConf.lockMember(member)) {
                    MxConfMemberView myView = getCurrentGrid().getSelectedMemberView();
                    if (myView != null) {
                        myView.refreshViews(2);
                    }
                } else {
                    Toast.makeText(activity, "主屏显示位已满，请先解锁一位成员", Toast.LENGTH_SHORT).show();
                }
                break;

                // 解锁
            case R.id.unlock:
                curConf.unlockMember(member);
                MxConfMemberView myView = getCurrentGrid().getSelectedMemberView();
                if (myView != null) {
                    myView.refreshViews(2);
                }
                break;

                // 静音
            case R.id.mute:
            case R.id.unmute:
                boolean muted = menuItem.getItemId() == R.id.unmute;
                if (CallDialogs.checkGroupMember(curConf.getGroup(), getTitleBar(), null))
                {
                    // 主席控制模式，无法打开自己麦克风
                    if (curConf.isChairControl() && !curConf.isSelfChairman()) {
                        if (!muted && member.isMyself()) {
                            ViewUtils.showToast("您已被主席静音，如要发言请申请");
                        } else {
                            ViewUtils.showToast("当前为主席控模式，无法进行此操作");
                        }
                        break;
                    }

                    // 请求服务器
                    final boolean orgMuted = member.getMute();
                    member.setMute(muted);
                    ApiClient.setMemberMute(curConf, member, muted, new ApiClient.ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                        }

                        @Override
                        public void onFailure(int error, JSONObject response) {
                            ViewUtils.showToastWithArg("操作失败，请重试", error);

                            // 服务请求失败，恢复原静音状态
                            member.setMute(orgMuted);
                        }
                    });
                }
                break;

                // 外呼
            case R.id.dialout:
                if (CallDialogs.checkGroupMember(curConf.getGroup(), getTitleBar(), null)
                        && !curConf.isTwoParty())
                {
                    if (member.getStatus() == Member.MemberStatus.INVITING) {
                        showToast("正在呼叫...");
                        break;
                    }
                    HashSet<Member> invitee = new HashSet<>();
                    invitee.add(member);
                    ApiClient.inviteMembers(curConf, invitee, new ApiClient.ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            member.setStatus(curConf, Member.MemberStatus.INVITING);
                        }

                        @Override
                        public void onFailure(int error, JSONObject response) {

                        }
                    });
                }
                break;

                // 移出会议
            case R.id.kick:
                if (CallDialogs.checkGroupMember(curConf.getGroup(), getTitleBar(), null)
                        && !curConf.isTwoParty())
                {
                    HashSet<Member> victim = new HashSet<>();
                    victim.add(member);
                    ApiClient.removeMembers(curConf, victim, new ApiClient.ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            member.setStatus(curConf, Member.MemberStatus.NOT_IN_CONF);
                        }

                        @Override
                        public void onFailure(int error, JSONObject response) {

                        }
                    });
                }
                break;

                // 切换麦克风
            case R.id.mic_close:
            case R.id.mic_open:
                MainThread.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean orgMuted = CallManager.getInstance().isMicMuted();
                        CallManager.getInstance().muteMic(!orgMuted);
                        MxConfMemberView myView = getCurrentGrid().getSelectedMemberView();
                        if (myView != null) {
                            myView.refreshViews(64);
                        }
                    }
                });
                break;

            default:
                ret = false;
            }

            return ret;
        }
    };

    private MxConfMemberGridView.OnItemClickListener itemClickListener =
            new MxConfMemberGridView.OnItemClickListener() {
        @Override
        public void onItemClick(MxConfMemberGridView parent, MxConfMemberGridView.CellHolder holder,int row, int colum) {

            // Controls are hidden on any cell tap, before the two-party and stale-member checks.
            Member selectedMember = parent.getMember(row, colum);
            Conference curConf = Conference.getCurrentConf();

            if  (pageManager != null) {
                pageManager.hideControls();
            }

            // Two-party conferences get no member menu.
            if (curConf == null || curConf.isTwoParty()) {
                return;
            }

            // A member still listed for ringing but not in the conference is removed, the list is
            // resorted and the grid refreshed instead of opening a menu.
            if (curConf.shouldRingMember(selectedMember) && !selectedMember.getInConf()) {
                ViewUtils.showToast("此成员已离开会议群。已为您刷新最新会议成员");
                curConf.removeMember(selectedMember.getUserId());
                curConf.sortMembers();
                refreshGrid(false);
                return;
            }

            // Selection is set before the dialog opens, so the tapped cell stays activated while
            // the menu shows.
            setSelectedView(holder);

            // menuActionListener receives the member through the dialog tag, not through the grid
            // selection.
            final MenuDialog menuDialog = new MenuDialog(getActivity(), R.menu.conf_member_popup);
            menuDialog.setItemClickListener(menuActionListener);
            menuDialog.setTitle(selectedMember.getDisplayName());
            menuDialog.setTag(selectedMember);   // 放入成员对象
            if (curConf != null && !curConf.isTwoParty()) {
                boolean isInConf = selectedMember.getInConf();
                boolean isLocked = curConf.isLocked(selectedMember);
                boolean isChairman = curConf.isSelfChairman();
                boolean isMuted = selectedMember.getMute();
                boolean isChairControl = curConf.isChairControl();

                // 设置菜单可操作性
                Menu menu = menuDialog.getMenu();
                // All items referenced here start hidden; the branches below turn on only those
                // that apply.
                menu.findItem(R.id.choosing).setVisible(false);
                menu.findItem(R.id.chairman_control).setVisible(false);
                menu.findItem(R.id.fullscreen).setVisible(false);
                menu.findItem(R.id.mute).setVisible(false);   // 取消静音
                menu.findItem(R.id.unmute).setVisible(false);  // 静音
                menu.findItem(R.id.lock).setVisible(false);
                menu.findItem(R.id.unlock).setVisible(false);
                menu.findItem(R.id.dialout).setVisible(false);
                menu.findItem(R.id.kick).setVisible(false);
                menu.findItem(R.id.mic_close).setVisible(false);
                menu.findItem(R.id.mic_open).setVisible(false);

                if (selectedMember.isMyself()) {
                    // For self, the item under R.id.mute appears only when self is muted outside
                    // chair control; mic_close is shown while the mic is muted and mic_open while
                    // it is not.
                    if (isMuted && !isChairControl) {
                        menu.findItem(R.id.mute).setVisible(isMuted);  // 取消静音
                    }
                    boolean isMicMuted = CallManager.getInstance().isMicMuted();
                    menu.findItem(R.id.mic_close).setVisible(isMicMuted);
                    menu.findItem(R.id.mic_open).setVisible(!isMicMuted);
                }
                else {
                    // hasVip is false only when self is not chairman and the chairman is in the
                    // conference. Example: self is an ordinary member, the chairman is present,
                    // chair control is off, and the tapped member is in the conference, unmuted
                    // and unlocked. hasVip is then false, so mute, unmute and kick stay hidden,
                    // dialout is hidden because the member is in the conference, and only lock is
                    // shown.
                    boolean hasVip = true;
                    if (!isChairman && curConf.isChairmanInConf()) {
                        hasVip = false;
                    }

                    // 主席控制模式显示发言权限
                    if (curConf.isChairControl()) {
                        if (isChairman && isInConf) {
                            menu.findItem(R.id.chairman_control).setVisible(true);
                            menu.findItem(R.id.choosing).setVisible(!selectedMember.getMute());
                        }
                    }
                    else {
                        // 非主席控模式显示静音/取消静音
                        if (hasVip && isInConf) {
                            menu.findItem(R.id.unmute).setVisible(!selectedMember.getMute());
                            menu.findItem(R.id.mute).setVisible(selectedMember.getMute());
                        }
                    }

                    // Lock and unlock follow the member's lock state and need no role.
                    menu.findItem(R.id.lock).setVisible(!isLocked);
                    menu.findItem(R.id.unlock).setVisible(isLocked);

                    // Dialout is offered only for members outside the conference who are not
                    // already being invited; kick needs the member in the conference and hasVip.
                    menu.findItem(R.id.dialout).setVisible(!isInConf &&
                            selectedMember.getStatus() != Member.MemberStatus.INVITING);
                    menu.findItem(R.id.kick).setVisible(isInConf && hasVip);
                }
            }
            menuDialog.show();
        }

    };

    MenuDialog.ItemClickListener menuActionListener = new MenuDialog.ItemClickListener() {
        @Override
        public void onItemClick(MenuItem item, Object tag) {
            // Returns without action when there is no current conference. The member comes from
            // the dialog tag set when the menu was built.
            Conference conference = Conference.getCurrentConf();
            Member member  = (Member) tag;
            if (conference == null) {
                return;
            }

            switch (item.getItemId()) {
                // 主扬成员
            case R.id.choosing:
                // 主席控制
            case R.id.chairman_control:
                // choosing and chairman_control share one request, whose boolean is true only for
                // chairman_control; a failure shows a toast with the error code and changes no
                // local state.
                ApiClient.setMemberMuteByChair(
                        conference, member, item.getItemId() == R.id.chairman_control,
                        new ApiClient.ResultCallback() {
                            @Override
                            public void onSuccess(JSONObject result) {
                            }

                            @Override
                            public void onFailure(int error, JSONObject response) {
                                ViewUtils.showToastWithArg("操作失败，请重试", error);
                            }
                        });
                break;

                // 全屏
            case R.id.fullscreen:
                if (actionListener != null) {
                    actionListener.onMenuAction(conference, member);
                }
                break;

                // 锁定
            case R.id.lock:
                // When lockMember returns false, a toast is shown and no cell is refreshed; on
                // success the selected cell is refreshed.
                if (conference.lockMember(member)) {
                    MxConfMemberView myView = getCurrentGrid().getSelectedMemberView();
                    if (myView != null) {
                        myView.refreshViews(2);
                    }
                } else {
                    Toast.makeText(activity, "主屏显示位已满，请先解锁一位成员", Toast.LENGTH_SHORT).show();
                }
                break;

                // 解锁
            case R.id.unlock:
                // Unlock is applied locally without a result check, then the selected cell is
                // refreshed.
                conference.unlockMember(member);
                MxConfMemberView myView = getCurrentGrid().getSelectedMemberView();
                if (myView != null) {
                    myView.refreshViews(2);
                }
                break;

                // 静音
            case R.id.mute:
            case R.id.unmute:
                // muted is true for the unmute item and false for the mute item; the menu shows
                // unmute for members who are not muted, so choosing it mutes them.
                boolean muted = item.getItemId() == R.id.unmute;
                // When checkGroupMember returns false, nothing is sent and no state changes.
                if (CallDialogs.checkGroupMember(conference.getGroup(), getTitleBar(), null))
                {
                    // 主席控制模式，无法打开自己麦克风
                    if (conference.isChairControl() && !conference.isSelfChairman()) {
                        if (!muted && member.isMyself()) {
                            ViewUtils.showToast("您已被主席静音，如要发言请申请");
                        } else {
                            ViewUtils.showToast("当前为主席控模式，无法进行此操作");
                        }
                        break;
                    }

                    // 请求服务器
                    final boolean orgMuted = member.getMute();
                    // The member's mute flag is set before the server answers; orgMuted holds the
                    // value restored in onFailure.
                    member.setMute(muted);
                    ApiClient.setMemberMute(conference, member, muted, new ApiClient.ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                        }

                        @Override
                        public void onFailure(int error, JSONObject response) {
                            ViewUtils.showToastWithArg("操作失败，请重试", error);

                            // 服务请求失败，恢复原静音状态
                            member.setMute(orgMuted);
                        }
                    });
                }
                break;

                // 外呼
            case R.id.dialout:
                // Two-party conferences and members already INVITING get no invite; INVITING is
                // set only after the server accepts, and a failure is silent.
                if (CallDialogs.checkGroupMember(conference.getGroup(), getTitleBar(), null)
                        && !conference.isTwoParty())
                {
                    if (member.getStatus() == Member.MemberStatus.INVITING) {
                        showToast("正在呼叫...");
                        break;
                    }
                    HashSet<Member> invitee = new HashSet<>();
                    invitee.add(member);
                    ApiClient.inviteMembers(conference, invitee, new ApiClient.ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            member.setStatus(conference, Member.MemberStatus.INVITING);
                        }

                        @Override
                        public void onFailure(int error, JSONObject response) {

                        }
                    });
                }
                break;

                // 移出会议
            case R.id.kick:
                if (CallDialogs.checkGroupMember(conference.getGroup(), getTitleBar(), null)
                        && !conference.isTwoParty())
                {
                    // The member is marked NOT_IN_CONF only when removal succeeds; a failure is
                    // silent.
                    HashSet<Member> victim = new HashSet<>();
                    victim.add(member);
                    ApiClient.removeMembers(conference, victim, new ApiClient.ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            member.setStatus(conference, Member.MemberStatus.NOT_IN_CONF);
                        }

                        @Override
                        public void onFailure(int error, JSONObject response) {

                        }
                    });
                }
                break;

                // 切换麦克风
            case R.id.mic_close:
            case R.id.mic_open:
                // Both mic items flip the current CallManager mute state rather than set a fixed
                // one, so which item was chosen does not decide the result.
                MainThread.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean orgMuted = CallManager.getInstance().isMicMuted();
                        CallManager.getInstance().muteMic(!orgMuted);
                        MxConfMemberView myView = getCurrentGrid().getSelectedMemberView();
                        if (myView != null) {
                            myView.refreshViews(64);
                        }
                    }
                });
                break;

            // Unknown items are ignored.
            default:
                return;
            }
        }
    };



    private MxConfMemberGridView.OnItemSelectedListener itemSelectedListener =
            new MxConfMemberGridView.OnItemSelectedListener() {

        @Override
        public void onItemViewSelected(View itemView) {
            // The cell view's tag holds its CellHolder, which becomes the selection;
            // onItemSelected with no view clears it.
            setSelectedView((MxConfMemberGridView.CellHolder)itemView.getTag());
        }

        @Override
        public void onItemSelected() {
            setSelectedView(null);
        }
    };

    private MxConfMemberGridView.CellHolder selectedView = null;

    /**
     * On message 103 from a member whose video is on, members are resorted and the grid refreshed;
     * other messages are ignored.
     */
    BatchedNotifier.Listener<Member> confEventListener = new BatchedNotifier.Listener() {
        @Override
        public void onChanged(Object sender, int message, Object[] item) {
            Member member = (Member) sender;
            switch (message) {
            case 103:
                if (member.isVideoOn()) {
                    Conference curConf = Conference.getCurrentConf();
                    if (curConf != null) {
                        curConf.sortMembers();
                        refreshGrid(false /*reset*/);
                    }
                }
                break;

            default:
                break;
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Called repeatedly during a swipe, so the indicator follows the drag offset.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            FileLogger.debug(position, positionOffset, positionOffsetPixels);
            moveScrollIndicator(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            FileLogger.debug(position);

            // oldView is read while currentPage still names the previous page; updating
            // currentPage first would detach the new grid instead. The old grid loses its
            // conference and selection before the new page is refreshed and given listeners.
            MxConfMemberGridView oldView = gridAdapter == null ? null : gridAdapter.getViewAt(currentPage);
            if (oldView != null) {
                oldView.setConf(null, false);
                oldView.setSelection(-1);
            }
            currentPage = position;

            refreshGrid(false);
            bindGridListeners();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            FileLogger.debug(state);
        }
    };

    public final int getCurrentPage() {
        return currentPage;
    }

    /**
     * Adding members needs a current conference in whose group self may act (no toast here).
     */
    public final boolean canAddMember() {
        Conference conf = Conference.getCurrentConf();
        return conf != null && CallDialogs.checkGroupMember(conf.getGroup(), getTitleBar(), "");
    }

    /**
     * Positions the side indicator for a page plus a fractional offset and schedules its hide.
     */
    private void moveScrollIndicator(int position, float positionOffset) {
        if (scrolling) {
            return;
        }
        scrolling = true;

        lastScrollTime = SystemClock.elapsedRealtime();

        int pageCount = gridAdapter.getCount();
        // With one page or none, the indicator is hidden and no hide check is scheduled.
        if (pageCount <= 1) {
            scrollIndicator.setVisibility(View.INVISIBLE);
            scrolling = false;
        }
        else {
            // Example: gridHeight 380 and 4 pages give a height of 95, above minCellWidth, so
            // position 1 with offset 0.5 gives a top margin of 5 dp + 95 + 47.
            int indicate_height = gridHeight / pageCount;
            indicate_height = indicate_height < minCellWidth ? minCellWidth : indicate_height;

            int top_padding = (int)(indicate_height * positionOffset);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams((ViewGroup.LayoutParams)scrollIndicator.getLayoutParams());
            if (indicate_height > minCellWidth) {
                params.setMargins(0, DensityUtils.dpToPx(5.0F) + indicate_height * position + top_padding,
                        DensityUtils.dpToPx(5.0F), 0);
            }
            else {
                // When the height is clamped to minCellWidth, the remaining travel gridHeight -
                // height is split into pageCount - 1 steps. Example: 380 and 10 pages give 38,
                // clamped to 50, so each step is (380 - 50) / 9 = 36 in integer division.
                params.setMargins(0, DensityUtils.dpToPx(5.0F) +
                        (gridHeight - indicate_height) / (pageCount - 1) * position + top_padding,
                        DensityUtils.dpToPx(5.0F), 0);
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(params);
            lp.height = indicate_height;
            lp.gravity = Gravity.END;
            scrollIndicator.setLayoutParams(lp);

            MainThread.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    scrollIndicator.setVisibility(View.VISIBLE);
                }
            });

            // Each call schedules another three-second check; ScrollHideTask decides from
            // lastScrollTime whether to hide or wait longer.
            if (hideTimer == null) {
                hideTimer = new Timer();
            }
            hideTimer.schedule(new ScrollHideTask(), 3 * 1000);

            scrolling = false;
        }
    }

    /**
     * Runs on the Timer thread and posts its check to the main thread. Example: with a scroll at 0
     * s and another at 2 s, the first check at 3 s sees 1 s idle and reschedules itself for the
     * remaining 2 s.
     */
    class ScrollHideTask extends TimerTask {
        @Override
        public void run() {

            MainThread.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    long curTime = SystemClock.elapsedRealtime();
                    if (curTime - lastScrollTime > 3 * 1000) {
                        // Hides the indicator and drops the timer reference, so the next scroll
                        // creates a new Timer.
                        scrollIndicator.setVisibility(View.INVISIBLE);
                        hideTimer = null;
                    }
                    else {
                        hideTimer.schedule(new ScrollHideTask(), 3 * 1000 - (curTime - lastScrollTime));
                    }
                }
            });
        }
    }

    @Override
    public final void hideContent() {
        super.hideContent();
    }

    @Override
    public final void showDelayed() {
        super.showDelayed();
    }

    /**
     * The grid is refreshed without reset after the base class handles the selection change.
     */
    @Override
    public final void onSelectionChanged(HashSet<Member> members) {
        super.onSelectionChanged(members);

        FileLogger.debug(members);
        refreshGrid(false /*reset*/);
    }

    @Override
    public final void onEnabledChanged(boolean enabled) {
        // Any change of the enabled state clears the selected cell.
        setSelectedView(null);
    }

    /**
     * Attaches the background click, item click and selection listeners to the grid for
     * currentPage; does nothing when there is none.
     */
    final void bindGridListeners() {
        MxConfMemberGridView grid = getCurrentGrid();

        if (grid != null) {
            grid.setOnClickListener(gridClickListener);
            grid.setOnItemClickListener(itemClickListener);
            grid.setOnItemSelectedListener(itemSelectedListener);
        }
    }

    /**
     * Looks up the grid by currentPage, not by the pager's own index, which is logged beside it;
     * returns null after onConfEnded.
     */
    final MxConfMemberGridView getCurrentGrid() {
        FileLogger.debug(gridPager.getCurrentPageIndex(), currentPage);
        return gridAdapter == null ? null : gridAdapter.getViewAt(currentPage);
    }
}
