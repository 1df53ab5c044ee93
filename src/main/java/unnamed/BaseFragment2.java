/*
 * Base for fragments that live inside a conference page and react to conference events. Each
 * instance registers itself as a listener on the current conference when built, registers again in
 * show2, and unregisters in onDestroy. The shown flag follows hide and show2, which
 * onHiddenChanged calls only while the fragment is added and not detached. hide saves the
 * activity's focused view so that show2 can give it focus again. The listener callbacks are empty
 * hooks for subclasses, and those marked final cannot be overridden.
 */
package unnamed;

import android.view.View;

import cn.com.dormetra.ui.activity.BaseActivity;

import java.util.HashSet;

import org.linphone.core.LinphoneCall;

public abstract class BaseFragment2 extends BaseFragment implements Conference.ConfListener {
    /**
     * Registration happens here only if a conference already exists; otherwise show2 is the next
     * place the fragment registers.
     */
    public BaseFragment2(BaseActivity activity, ConferenceViewFragment pageManager) {
        this.activity = activity;
        Conference conference = Conference.getCurrentConf();
        FileLogger.debug(conference);
        if (conference != null) {
            conference.addListener(this);
        }
        this.pageManager = pageManager;
    }

    BaseActivity activity;
    ConferenceViewFragment pageManager;

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hidden changes are ignored unless the fragment is added and not detached, so hide and
        // show2 do not run for a fragment outside the page.
        if(isAdded() && !isDetached()) {
            if(hidden)
                hide();
            else
                show2();
        }
    }

    boolean shown = false;
    View savedFocus = null;

    /**
     * Makes the root view visible, registers with whatever conference is current at this moment,
     * which can differ from the one at construction, and returns focus to the view that hide
     * saved.
     */
    public void show2() {
        FileLogger.debug(getClass().getSimpleName());
        if(getView() != null)
            getView().setVisibility(View.VISIBLE);
        shown = true;
        Conference conference = Conference.getCurrentConf();
        if(conference != null)
            conference.addListener(this);
        if (savedFocus != null)
            savedFocus.requestFocus();
    }

    public void hide() {
        FileLogger.debug(getClass().getSimpleName());
        // Saved before hiding so that show2 can request focus on it later; it stays null if
        // nothing had focus.
        savedFocus = activity.getCurrentFocus();
        shown = false;
    }

    public final boolean isShowing() {
        // Both must hold: shown reflects only hide and show2 calls, while isVisible reflects the
        // fragment's own state.
        return shown && isVisible();
    }

    public void onResume() {
        super.onResume();
        FileLogger.debug(getClass().getSimpleName());
    }

    public void onDestroy() {
        super.onDestroy();
        // Removes the listener from the conference current at destroy time, not necessarily the
        // one it was added to.
        Conference conference = Conference.getCurrentConf();
        if (conference != null)
            conference.removeListener(this);
    }

    @Override
    public void onCallConnected() {
    }

    @Override
    public final void onConfChanged(Conference conference) {
    }

    @Override
    public void onMemberAdded(Member member) {
    }

    @Override
    public void onMemberRemoved(Member member) {
    }

    public void onSelectionChanged(HashSet<Member> members) {
    }

    @Override
    public void onConfEnded() {
    }

    @Override
    public void onPptStarted(Member member, Member owner) {
    }

    @Override
    public void onPptEnded() {
    }

    public void onEnabledChanged(boolean enabled) {
    }

    @Override
    public void onStreamLevelChanged(final MediaInfo stream, final int level) {
    }

    @Override
    public void onStreamValue(int memberId, int key) {
    }

    public void onNotify(Member member, int what, Object[] params) {
        if (what == 106 && member != null && member.isMyself()) {
            int idx = (Integer) params[0];
            int value = (Integer) params[1];
        }
    }

    @Override
    public void onLabelValue(int labelId, int val) {
    }

    public void onSpeakersChanged(HashSet<Member> speakers) {
    }

    @Override
    public final void onChairControlChanged(boolean enable) {
    }

    public void hideContent() {
        if (getView() != null) {
            // GONE also frees the layout space; showDelayed or show2 make the view visible again.
            getView().setVisibility(View.GONE);
        }
    }

    public void showDelayed() {
        // No delay when this fragment is the page manager's current controller, otherwise 1000 ms;
        // the view is checked again when the task runs, because it may be gone by then.
        MainThread.postToMainDelayed(pageManager.getCurrentController() == this ? 0 : 1000, new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    getView().setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onNotifyText(String text) {
    }

    @Override
    public final void onCallState(LinphoneCall.State state) {
    }
}
