/*
 * Shows a shared presentation in pptView and, optionally, a camera view of the sharing member in
 * memberView, which the user switches with two buttons. Sharing state is read on demand from
 * Conference.getCurrentConf().getPptShower(). refreshViews rebinds both views on the main thread,
 * and only while the fragment is showing. cameraOn keeps the user's camera choice across
 * refreshes. showCameraView applies that choice to the buttons and views, and when the choice
 * changes it starts another refresh so memberView is rebound.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.dormetra.ui.activity.BaseActivity;
import cn.com.dormetra.ui.layout.MxConfMemberView;
import cn.com.dormetra.ui.layout.MxConfMemberViewPPT;

final public class ConfCameraPageFragment extends BaseFragment2 {

    MxConfMemberViewPPT pptView;
    MxConfMemberView memberView;
    private ImageView cameraOffButton;
    private ImageView cameraOnButton;
    private ViewGroup contentContainer;

    /**
     * Null only until showCameraView first runs with views bound; the readers below treat null as
     * camera shown.
     */
    private Boolean cameraOn = null;


    public ConfCameraPageFragment(BaseActivity activity, ConferenceViewFragment parent) {
        super(activity, parent);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.view_conf_ppt_and_camera;
    }

    @Override
    public final void initViews(View layout) {
        pptView = (MxConfMemberViewPPT) layout.findViewById(R.id.ppt_view);
        memberView = (MxConfMemberView) layout.findViewById(R.id.camera_view);

        cameraOffButton = (ImageView) layout.findViewById(R.id.control_button_content);
        cameraOnButton = (ImageView) layout.findViewById(R.id.control_button_control);
        contentContainer = (ViewGroup) layout.findViewById(R.id.content_container);

        pptView.setBorderLineWidth(0);  // 不显示边框
        pptView.setLogTag("PPT-0");
        memberView.setLogTag("PPT-1");

        // Runs while cameraOn is still null, so it only records false without a refresh; the
        // camera-on button appears only if someone is already sharing.
        showCameraView(false);
    }

    @Override
    public final void onActivityViewCreated(Activity activity, View layout) {

        pptView.setOnClickListener(pptClickListener);
        cameraOffButton.setOnClickListener(cameraOffClickListener);
        cameraOnButton.setOnClickListener(cameraOnClickListener);
    }

    @Override
    public final void show2() {
        super.show2();

        if (activity.isFinishing()) {
            return;
        }

        refreshViews();
    }

    @Override
    public final void hide() {
        super.hide();

        // Unbinds both views from any member by passing null, posted to the main thread; with no
        // current conference they stay bound.
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Conference curConf = Conference.getCurrentConf();
                if (curConf != null) {
                    pptView.setConfMemberAndLayoutStream(curConf, null);
                    memberView.setConfMemberAndLayoutStream(curConf, null);
                }
            }
        });
    }

    public final void onPptStarted(final Member sharer, final Member pptShower) {
        FileLogger.debug();

        // A toast names pptShower only when it differs from sharer; sharer must be non-null
        // whenever pptShower is.
        if (pptShower != null) {
            if (!sharer.equals(pptShower)) {
                MainThread.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getActivityHelper().showToast(pptShower.getDisplayName() + " 已经开始共享屏幕");
                    }
                });
            }
        }

        refreshViews();

        // Reapplies the saved camera choice once sharing starts, defaulting to shown when none was
        // recorded.
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cameraOn==null) {
                    showCameraView(true);
                }
                else {
                    showCameraView(cameraOn);
                }
            }
        });
    }

    public final void onPptEnded() {
        FileLogger.debug();
        refreshViews();
    }

    @Override
    public final void onStreamUpdated(MediaInfo mediaInfo) {
    }

    @Override
    public final void onQosChanged() {
    }

    @Override
    public final void hideContent() {
        super.hideContent();
    }

    @Override
    public final void showDelayed() {
        super.showDelayed();
    }

    View.OnClickListener pptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pageManager != null) {
                pageManager.toggleControlsVisibility();
            }
        }
    };

    View.OnClickListener cameraOffClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showCameraView(false);
        }
    };

    View.OnClickListener cameraOnClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showCameraView(true);
        }
    };

    /**
     * Null when there is no current conference or getPptShower returns null, which refreshViews
     * treats as nobody sharing.
     */
    private static Member getSharingMember()
    {
        return Conference.getCurrentConf() == null
                ? null
                : Conference.getCurrentConf().getPptShower();
    }

    private void refreshViews() {
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A posted refresh can run after hide, so the showing check is made inside the
                // runnable rather than before posting.
                if (!isShowing()) {
                    return;
                }

                Member sharingMember = getSharingMember();
                // contentContainer is visible only while nobody shares.
                contentContainer.setVisibility(
                        sharingMember == null ? View.VISIBLE : View.INVISIBLE);

                // showCameraView runs first and sets cameraOn once views are bound, before
                // cameraOn is unboxed below.
                if (cameraOn == null) {
                    showCameraView(true);
                }
                else {
                    showCameraView(cameraOn.booleanValue());
                }

                Conference curConf = Conference.getCurrentConf();
                if (curConf != null) {
                    // memberView shows the sharing member only while the camera is on; pptView
                    // always follows the sharer, and gets null when nobody shares.
                    memberView.setConfMemberAndLayoutStream(curConf, cameraOn ? sharingMember : null);
                    pptView.setConfMemberAndLayoutStream(curConf, sharingMember);
                }
            }
        });
    }

    private void showCameraView(boolean isShow) {
        Member sharingMember = getSharingMember();
        FileLogger.debug(isShow, sharingMember);

        // cameraOnButton is null until initViews has run; in that case the call only logs, prints
        // a stack trace and leaves cameraOn unchanged.
        if(cameraOnButton != null){
            // Example: with a sharer and isShow true, cameraOffButton and memberView are visible
            // and cameraOnButton is hidden; with no sharer all three are hidden whatever isShow
            // is.
            cameraOnButton.setVisibility(!isShow && sharingMember != null ? View.VISIBLE : View.INVISIBLE);
            cameraOffButton.setVisibility(isShow && sharingMember != null ? View.VISIBLE : View.INVISIBLE);
            memberView.setVisibility(isShow && sharingMember != null ? View.VISIBLE : View.INVISIBLE);

            // 状态变化时刷新视图
            if (cameraOn != null && isShow != cameraOn.booleanValue()) {
                // cameraOn is assigned before refreshViews, so the showCameraView call inside that
                // refresh sees no change and does not start another refresh.
                cameraOn = isShow;
                refreshViews();
            }
            cameraOn = isShow;
        }
        else{
            FileLogger.error("showCameraView =null");
            new Exception().printStackTrace();
        }
    }

}
