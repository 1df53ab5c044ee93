package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.display.GL2JNIView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.CallUpdater;
import cn.com.dormetra.ui.activity.InCallActivity;

/**
 * Video screen of a two-party call in InCallActivity: the far side's video fills the screen and
 * the own camera shows in a small preview. The windows are given to the core while the screen is
 * in front.
 */
public class VideoCallFragment extends Fragment {
    private GL2JNIView remoteView;
    private SurfaceView previewView;
    private AndroidVideoWindowImpl remoteWindow;

    public VideoCallFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((InCallActivity) activity).setVideoCallFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_call, container, false);
        remoteView = (GL2JNIView) view.findViewById(R.id.videoSurface);
        previewView = (SurfaceView) view.findViewById(R.id.videoCaptureSurface);
        // The preview sits above the remote video.
        previewView.setZOrderOnTop(true);
        remoteWindow = new AndroidVideoWindowImpl(remoteView, null, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LinphoneCore core = CallManager.getCore();
        if (core != null) {
            core.setRemoteWindowId(0, remoteWindow, 0);
            core.setPreviewWindow(previewView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LinphoneCore core = CallManager.getCore();
        if (core != null) {
            core.setRemoteWindowId(0, null, 0);
            core.setPreviewWindow(null);
        }
    }

    /** Steps to the next camera and sends the call again with it. */
    public void switchCamera() {
        try {
            // e.g. with 2 cameras device 1 becomes (1+1)%2 = 0
            int device = (CallManager.getCore().getVideoDevice() + 1)
                    % AndroidCameraConfiguration.retrieveCameras().length;
            CallManager.getCore().setVideoDevice(device);
            CallUpdater.updateCurrentCall();
            CallManager.getCore().setPreviewWindow(previewView);
        } catch (ArithmeticException e) {
            // thrown by the modulo when no camera is available
            FileLogger.error("Cannot switch camera : no camera");
        }
    }
}
