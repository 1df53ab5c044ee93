/*
 * Renders one conference member as an Android tile: a pooled GL video view or a local camera
 * preview inside topContainer, plus lazily inflated overlays for avatar, name, mic, invite,
 * loading, network text and member state. setConfMember or setConfMemberAndLayoutStream bind a
 * Conference and a Member, and the listeners registered on attach react to member, media and
 * conference events by calling selectVideoStream, releaseVideoStream or postRefresh with a flag
 * mask that refreshViews decodes. Selecting a remote stream claims MediaInfo ownership, issues a
 * select with a window capability and binds a pooled GL2JNIView to the Linphone core through a
 * DecodeRequest. Releasing reverses this and returns the view to the shared static pool. Most work
 * asserts the main thread, and refreshToken lets deferred reselects drop themselves when a newer
 * select or release ran first.
 */
package cn.com.dormetra.ui.layout;

import cn.com.dormetra.R;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Listener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreImpl;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.display.GL2JNIView;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.AppHelper;
import unnamed.BatchedNotifier;
import unnamed.Conference;
import unnamed.DensityUtils;
import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.MediaInfo;
import unnamed.Member;
import unnamed.ViewUtils;

/**
 * Hosts the conf_member_view layout inflated into itself; setVisibility relies on that inflation
 * leaving exactly one direct child.
 */
public class MxConfMemberView extends FrameLayout {
	/**
	 * Static pool of GL video views shared by every instance; detachSurface pushes entries onto
	 * the head and acquirePoolEntry pops from it, so the most recently freed view is reused first.
	 */
	public static LinkedList<PoolEntry> pool = new LinkedList<PoolEntry>();
	/**
	 * First view passed to setGL2JNIViewPool, kept out of the pool, so acquirePoolEntry does not
	 * hand it out.
	 */
	public static PoolEntry firstPoolEntry = null;

	/**
	 * Shared by all instances; dispatchDraw sets its colour and stroke width on every draw, so no
	 * tile depends on another tile's last settings.
	 */
	protected static final Paint borderPaint = new Paint();

	static {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
	}

	Conference conf;
	Member confMember;
	TextView nameText;
	TextView statusText;
	View stateOverlay;
	TextView stateText;
	ImageView logoIcon;
	ImageView backgroundIcon;
	ImageView secondaryIcon;
	ImageView inviteIcon;
	ImageView micIcon;
	ImageView loadingIcon;
	ImageView muteIcon;

	ImageView micMutedIcon;
	ImageView confTypeIcon;

	FrameLayout topContainer;

	/**
	 * Border stroke width in pixels; setBorderLineWidth also uses it as topContainer padding, and
	 * zero turns off border drawing in dispatchDraw.
	 */
	int borderLineWidth;
	private ViewUtils.LayoutChangeListener layoutListener;



	ViewStub localViewStub;
	ViewStub confTypeStub;
	ViewStub avatarStub;
	ViewStub loadingStub;
	ViewStub inviteStub;
	ViewStub stateStub;
	ViewStub statusStub;
	ViewStub secondaryStub;
	ViewGroup confTypeContainer;
	TextView confTypeText; // 会议主持人
	ViewGroup loadingContainer;
	ViewGroup inviteContainer;
	ViewGroup avatarContainer;
	SurfaceView localSurfaceView;
	/**
	 * Pool entry bound to this view, or null; acquirePoolEntry fills it and detachSurface returns
	 * it to the pool.
	 */
	PoolEntry currentPoolEntry;
	/**
	 * Pairs a GL view with the AndroidVideoWindowImpl built around it; the window object is what
	 * setRemoteWindowId receives.
	 */
	static final class PoolEntry {
		GL2JNIView view;
		AndroidVideoWindowImpl window;
	}

	/** 此控件是否可以显示本地视频 */
	boolean canBeLocal = false;

	/** 为 true 时按成员状态显示状态提示 */
	protected boolean showConfTypeFlag = true;
	/**
	 * When false, refreshNetworkStatus hides logoIcon whatever the member's conference state.
	 */
	boolean showConfType = true;
	/**
	 * When true, refreshViews puts the default logo into muteIcon for a member that is null or out
	 * of the conference, instead of loading the contact avatar.
	 */
	boolean showLogoInsteadOfAvatar = false;
	/** 当前界面是否被销毁 */
	boolean surfaceViewDestroyed=false;

	/**
	 * Preview window handed back to the core when this view's local surface is destroyed; it may
	 * be null.
	 */
	static private SurfaceView defaultPreviewWindow;

	static public SurfaceView getDefaultPreviewWindow(){
		return defaultPreviewWindow;
	}

	static public void setDefaultPreviewWindow(SurfaceView sf){
		defaultPreviewWindow = sf;
	}
	/**
	 * Registered on the local surface holder by selectVideoStream; it rebinds the preview only
	 * while this view owns the local member's stream.
	 */
	SurfaceHolder.Callback previewCallback = new SurfaceHolder.Callback() {
		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
			FileLogger.verbose(describe());
			setSurfaceViewDestroyed(false);
			updatePreviewWindow(true);
		}

		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			FileLogger.verbose(describe());
			updatePreviewWindow(true);
		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) {
			FileLogger.verbose(describe());
			setSurfaceViewDestroyed(true);
			updatePreviewWindow(false);
		}

		// A non-null result of getStream2(false) is already owned by this view; on destruction the
		// core falls back to the default preview window.
		private void updatePreviewWindow(boolean created) {
			if (created) {
				MediaInfo localStream = getStream2(false);
				if (null != localStream && localStream.getOwner() == MxConfMemberView.this) {
					CallManager.getCore().setPreviewWindow(MxConfMemberView.this.getSurfaceView(true));
				}
			} else {
				CallManager.getCore().setPreviewWindow(MxConfMemberView.getDefaultPreviewWindow());
			}
		}
	};
	private DecoderWindowCache decoderWindowCache = new DecoderWindowCache();
	/**
	 * Callback for both mediaInfo.select calls in this view; a failed selection is retried by
	 * mediaListener when the stream reaches SELECT_FAILED.
	 */
	ApiClient.ResultCallback selectStreamCallback = new ApiClient.ResultCallback() {

		@Override
		public final void onSuccess(JSONObject json) {
			FileLogger.verbose(describe(), "select stream success");
		}

		@Override
		public final void onFailure(int code, JSONObject json) {
			FileLogger.warn(describe(), "select stream fail");
			LinphoneCall call = getCall();
			MediaInfo stream = getStream2(false);
			if (call != null && call.getState() == LinphoneCall.State.StreamsRunning && stream == null) {
			}
		}
	};
	/**
	 * Bumped by selectVideoStream and releaseVideoStream; reselectLater captures it and skips its
	 * work if either ran before the posted task.
	 */
	private int refreshToken = 0;
	/**
	 * The first block toggles preview for the local member or the shown member; the switch maps
	 * changes of the shown member to refresh flags or a reselect.
	 */
	BatchedNotifier.Listener<Member> confMemberListener = new BatchedNotifier.Listener() {

		@Override
		public final void onChanged(final Object changed, int what, Object[] args) {
			final Member confMem = (Member) changed;
			// 是自己或者此视图正显示该成员
			if (what == 106 && confMem != null
					&& (confMem.isMyself() || confMem == confMember)) {
				// For code 106 args carry the old and new state ints; the local member is judged
				// by its video-allowed flag, others by media-state validity, and onPreviewToggle
				// runs only on a transition, not when both states agree.
				final int oldState = (Integer) args[0];
				final int newState = (Integer) args[1];
				boolean isOldVideoAllowedOrValid = false;
				boolean isNewVideoAllowedOrValid = false;
				if (confMem.isMyself()){
					isOldVideoAllowedOrValid = Member.hasVideoAllowedFlag(oldState);
					isNewVideoAllowedOrValid =  Member.hasVideoAllowedFlag(newState);
				}else{
					isOldVideoAllowedOrValid = Member.isValidMediaState(oldState);
					isNewVideoAllowedOrValid = Member.isValidMediaState(newState);
				}
				
				if (isOldVideoAllowedOrValid && !isNewVideoAllowedOrValid) {
					onPreviewToggle(false);
				} else if (!isOldVideoAllowedOrValid && isNewVideoAllowedOrValid) {
					onPreviewToggle(true);
				}
			}

			if (confMem != null && confMem == confMember) {
				switch (what) {
				case 101:
					// args hold the old and new ids; reselect only when both are non-empty and
					// differ, so a change from an empty id to a real one does nothing here.
					final String oldId = (String) args[0];
					final String newId = (String) args[1];
					if (!oldId.equals(newId) && oldId.length() > 0
							&& newId.length() > 0) {
						releaseVideoStream();
						selectVideoStream();
					}
					break;
				case 102:
					// Flag 4 refreshes the member state overlay.
					postRefresh(4);
					break;
				case 103:
					// Flag 128 (0x80) refreshes the secondary video icon.
					postRefresh(128);
					break;
				case 105:
					// Flag 16 (0x10) refreshes the mic icon.
					postRefresh(16);
					break;
				case 106:
				case 107:
					if (confMember == confMem) {
						// 40 is 8 | 0x20: loading animation plus network status.
						postRefresh(40);
					}
					break;
				default:
					break;
				}
			}
		}
	};
	/**
	 * Refreshes the loading state for any stream of the shown member and retries a failed
	 * selection of the stream this view owns.
	 */
	BatchedNotifier.Listener<MediaInfo> mediaListener = new BatchedNotifier.Listener() {

		@Override
		public final void onChanged(Object changed, int what, Object[] args) {
			final MediaInfo stream = (MediaInfo) changed;
			if (stream == null) {
				return;
			}
			if (stream.getMember() == confMember) {
				postRefresh(8);
			}
			// getStream2(false) is null when confMember is null or another view owns the stream,
			// so a match both proves ownership and guarantees confMember is non-null before
			// canShowVideo is called.
			if (stream == getStream2(false) && confMember.canShowVideo()
					&& stream.getState() == MediaInfo.State.SELECT_FAILED) {
				stream.select(conf, selectStreamCallback);
			}

		}
	};
	private Conference.ConfListener confListener = new Conference.ConfListenerAdapter() {
		@Override
		public void onStreamValue(int operation, int size) {
			// Only remote members are reselected here; the local preview path in selectVideoStream
			// does not use a window capability.
			if (isConfMemberInVideo()) {
				return;
			}
			MediaInfo stream = getStream2(false);
			if (stream == null) {
				return;
			}
			// Operation -1 applies to any stream, otherwise only the matching label; when
			// selectVideoLabel now computes a different capability than the stream holds, release
			// and select are posted to the main thread, which both assert.
			if (operation == -1 || operation == stream.getLabel()) {
				int winCap = stream.getWinCap();
				if (winCap != selectVideoLabel(stream)) {
					MainThread.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							FileLogger.verbose("onReselectVideoStream");
							releaseVideoStream();
							selectVideoStream();
						}
					});
				}
			}
		}

		@Override
		public void onLabelValue(int operation, int size) {
			onStreamChanged2(operation, size);
		}

		@Override
		public void onMemberAdded(final Member added) {
			if (added == confMember) {
				// Posted to the main thread, where releaseVideoStream and selectVideoStream must
				// run.
				MainThread.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						releaseVideoStream();
						selectVideoStream();
					}
				});
			}
		}

		@Override
		public void onMemberRemoved(Member removed) {
			if (removed == confMember) {
				// Deferred through reselectLater, so a select or release that runs before the task
				// cancels this cleanup.
				reselectLater();
			}
		}

		@Override
		public void onQosChanged() {
			postRefresh(40);
		}

		@Override
		public void onStreamUpdated(MediaInfo stream) {
			if (stream == getStream2(false)) {
				postRefresh(40);
			}
		}

		@Override
		public void onConfEnded() {
			reselectLater();
		}

		@Override
		public void onStreamLevelChanged(MediaInfo stream, int level) {
			MxConfMemberView.this.onStreamChanged(stream, level);
		}

		@Override
		public void onPptStarted(Member pptConfer,Member pptMember) {
			MxConfMemberView.this.onPptStarted(pptConfer,pptMember);
		}

		@Override
		public void onPptEnded() {
			MxConfMemberView.this.onConfChanged();
		}
		@Override
		public void onCallState(LinphoneCall.State state){
			// Pausing releases the stream and, for the local member, clears the core's preview
			// window; resuming selects again.
			if(state == LinphoneCall.State.Pausing) {
				releaseVideoStream();

				if(isConfMemberInVideo()) {
					LinphoneCore core = CallManager.getCore();
					if (core != null) {
						core.setPreviewWindow(null);
					}
				}
			} else if(state == LinphoneCall.State.Resuming) {
				selectVideoStream();
			}
		}
	};
	/**
	 * One callback per view, moved between surface holders by DecodeRequest.apply.
	 */
	RemoteSurfaceCallback remoteCallback = new RemoteSurfaceCallback();

	public MxConfMemberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Outside edit mode the stubs are cached and the avatar stub is inflated at once, because
		// refreshViews dereferences nameText, micIcon and confTypeIcon from it without null
		// checks.
		initView(context);
		if (!isInEditMode()) {
			AppHelper.isReleaseBuild();
			setKeepScreenOn(true);
			topContainer = (FrameLayout) findViewById(R.id.member_top_container);
			ViewUtils
					.setSize(topContainer, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			localViewStub = (ViewStub) findViewById(R.id.member_local_stub);
			confTypeStub = (ViewStub) findViewById(R.id.member_conftype_stub);
			avatarStub = (ViewStub) findViewById(R.id.member_avatar_stub);
			loadingStub = (ViewStub) findViewById(R.id.member_loading_stub);
			inviteStub = (ViewStub) findViewById(R.id.member_invite_stub);
			stateStub = (ViewStub) findViewById(R.id.member_state_stub);
			statusStub = (ViewStub) findViewById(R.id.member_status_stub);
			secondaryStub = (ViewStub) findViewById(R.id.member_secondary_stub);

			backgroundIcon = (ImageView) findViewById(R.id.member_background_icon);
			getAvatarContainer();
			muteIcon = (ImageView) findViewById(R.id.member_mute_icon);

			AppHelper.isDebugBuild();
			AppHelper.isReleaseBuild();
			// Half a dp border; setBorderLineWidth pads topContainer, which must already be found
			// above.
			setBorderLineWidth(DensityUtils.dpToPx(0.5F));
		}
	}

	void initView(Context context) {
		// Inflates with this view as parent, before any findViewById in the constructor.
		LayoutInflater.from(context).inflate(R.layout.conf_member_view, this);
	}

	@Override
	protected void finalize() throws Throwable {
		FileLogger.debug(describe());
		super.finalize();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			FileLogger.verbose();
			// Registers the member, media and core listeners and the conference listener, then
			// refreshes with -1, which sets every flag bit so all overlays match the current
			// binding.
			Member.addObserver(confMemberListener);
			MediaInfo.addListener(mediaListener);
			LinphoneCoreImpl.addListener(coreListener);
			Conference conf = this.conf;
			if (null != conf) {
				conf.addListener(confListener);
			}
			refreshViews(-1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		FileLogger.verbose();
		// Undoes the registrations made in onAttachedToWindow. The conference listener is added in
		// setConfMember and again on attach.
		Member.removeObserver(confMemberListener);
		MediaInfo.removeListener(mediaListener);
		LinphoneCoreImpl.removeListener(coreListener);
		Conference conf = this.conf;
		if (null != conf) {
			conf.removeListener(confListener);
		}
	}

	Listener coreListener = new Listener() {
	};

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The border is drawn after the children so it sits on top of the video; a selected tile
		// gets dark orange, others white.
		super.dispatchDraw(canvas);
		int lineWidth = borderLineWidth;
		if (lineWidth != 0) {
			AppHelper.isReleaseBuild();

			if (this.isSelected()) {
				borderPaint.setColor(getResources().getColor(
						android.R.color.holo_orange_dark));
			} else {
				borderPaint.setColor(getResources().getColor(
						android.R.color.white));
			}
			borderPaint.setStrokeWidth(lineWidth);
			Rect videoRect = getVideoRect();
			// A stroke is centred on the rectangle edge, so insetting keeps it inside the
			// container bounds.
			videoRect.inset(lineWidth, lineWidth);
			canvas.drawRect(videoRect, borderPaint);
		}
	}

	protected Rect getVideoRect() {
		return ViewUtils.getViewBounds(topContainer);
	}

	public static void setGL2JNIViewPool(GL2JNIView[] poolViews, ViewParent p) {
		// Replaces the shared pool: each view is removed from its old parent, wrapped in a window
		// object and hidden; the first becomes firstPoolEntry and the rest go to the pool, so
		// three views give firstPoolEntry plus a pool of two.
		pool.clear();
		firstPoolEntry = null;
		for (GL2JNIView v : poolViews) {
			ViewParent op = v.getParent();
			if (op instanceof ViewGroup) {
				((ViewGroup) op).removeView(v);
			}
			PoolEntry e = new PoolEntry();
			e.view = v;
			e.window = new AndroidVideoWindowImpl(v, null, null);
			v.setVisibility(View.GONE);
			if (firstPoolEntry == null) {
				firstPoolEntry = e;
			} else {
				pool.add(e);
			}
		}
	}
	
	protected final void attachSurface() {
		// Moves the bound GL view into topContainer at index 0, so it draws beneath the overlay
		// children; onLayout calls this on every pass to reclaim a view that another parent took.
		if (currentPoolEntry != null) {
			ViewParent p = currentPoolEntry.view.getParent();
			if (p != topContainer) {
				if (p instanceof ViewGroup) {
					((ViewGroup) p).removeView(currentPoolEntry.view);
				}
				LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
				topContainer.addView(currentPoolEntry.view, 0, lp);
			}
		}
	}

	protected void detachSurface() {
		// Hides the bound GL view, removes it from topContainer and pushes the entry back to the
		// pool; this view holds no entry afterwards.
		FileLogger.debug(describe());
		if (currentPoolEntry != null) {
			if (currentPoolEntry.view.getParent() == topContainer) {
				topContainer.removeView(currentPoolEntry.view);
			}
			currentPoolEntry.view.setVisibility(View.GONE);
			pool.push(currentPoolEntry);
			currentPoolEntry = null;
		}
	}

	protected PoolEntry acquirePoolEntry() {
		// Returns the bound entry if there is one; otherwise pops one, attaches it and raises its
		// z-order, or returns null on an empty pool with currentPoolEntry left null.
		FileLogger.debug(describe(), pool.size());

		PoolEntry e = null;
		if (currentPoolEntry != null) {
			e = currentPoolEntry;
		} else {
			synchronized (pool) {
				if (pool.isEmpty()) {
					return null;
				}
				currentPoolEntry = pool.pop();
			}
			attachSurface();
			setSurfaceViewZOrderMediaOverlay(true);
			e = currentPoolEntry;
		}
		return e;
	}

	/**
	 * 该函数是用来获取对应摄像头的GLSurfaceView,目的是为了绑定到linphoneCore
	 */
	public final SurfaceView getSurfaceView(boolean isLocal) {
		AppHelper.isReleaseBuild();
		// Local: inflates the local stub once, only when canBeLocal, then returns the cached
		// surface, which stays null if never inflated. Remote: the pooled GL view, or null when no
		// entry is bound.
		if (isLocal) {
			if (isLocalCapable() && localViewStub != null) {
				localViewStub.inflate();
				localViewStub = null;
				localSurfaceView = (SurfaceView) findViewById(R.id.member_local_surface);
			}
			return localSurfaceView;
		} else {
			return currentPoolEntry == null ? null : currentPoolEntry.view;
		}
	}

	/**
	 * 该函数是为了设置当前的界面否销毁
	 */
	public void setSurfaceViewDestroyed(boolean surfaceViewDestroyed) {
		this.surfaceViewDestroyed=surfaceViewDestroyed;
	}	
	
	public TextView getConfTypeText() {
		// Inflates the chairman label stub on first call; later calls return the cached text view.
		if (confTypeStub != null) {
			confTypeStub.inflate();
			confTypeStub = null;
			confTypeContainer = (ViewGroup) findViewById(R.id.member_conftype_container);
			confTypeText = (TextView) findViewById(R.id.member_conftype_text);
		}
		return this.confTypeText;
	}

	public final ViewGroup getAvatarContainer() {
		// The stub is nulled after inflation because a ViewStub can only be inflated once.
		if (avatarStub != null) {
			avatarStub.inflate();
			avatarStub = null;
			avatarContainer = (ViewGroup) findViewById(R.id.member_avatar_container);
			nameText = (TextView) findViewById(R.id.member_name);
			confTypeIcon = (ImageView) findViewById(R.id.member_conftype_icon);
			logoIcon = (ImageView) findViewById(R.id.member_logo);
			micIcon = (ImageView) findViewById(R.id.member_mic_icon);
			micMutedIcon = (ImageView) findViewById(R.id.member_mic_muted_icon);
		}
		return this.avatarContainer;
	}


	public final Member getConfMember2() {
		return confMember;
	}

	public final synchronized boolean isConfMemberInVideo() {
		// True when the bound member is the local user; this chooses the preview path over the
		// decoder path throughout the view.
		return confMember != null && confMember.isMyself();
	}

	/** 获得绑定的联系人 */
	public final synchronized Contact getCoreMember() {
		// Synchronized like the other getters because setConfMember assigns confMember under the
		// same monitor.
		return confMember == null ? null : Contact
				.getById(confMember.parseUserId());
	}

	public final void setRenderVisible(boolean visible) {
		FileLogger.verbose(describe(), visible);
		AppHelper.isDebugBuild();

		// For the local member the preview surface follows visible; for others the preview is
		// hidden and, when visible, the pooled view is shown and reattached. muteIcon, which
		// refreshViews fills with the avatar, shows exactly when rendering is off.
		if (isConfMemberInVideo()) {
			ViewUtils.setVisibleOrHidden(getSurfaceView(true), visible);
			setSurfaceViewZOrderMediaOverlay(true);
		} else {
			ViewUtils.setVisibleOrHidden(getSurfaceView(true), false);
			if (visible) {
				ViewUtils.setVisibleOrHidden(getSurfaceView(false), true);
				attachSurface();
			}
		}
		muteIcon.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// The child mirrors this view's visibility, with INVISIBLE mapped to GONE so the child
		// takes no layout space.
		Assert.assertTrue(getChildCount() == 1);
		View child = getChildAt(0);
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			child.setVisibility(View.GONE);
		} else {
			child.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOnLayoutListener(ViewUtils.LayoutChangeListener listener) {
		layoutListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (isInEditMode()) {
			return;
		}

		if(null != layoutListener) {
			layoutListener.onLayoutChanged(changed, l, t, r, b);
		}

		FileLogger.verbose(describe(), changed, l, t, r, b);
		// Resizes the local surface for the current orientation on every layout.
		if (isLocalCapable()) {
			AppHelper.isReleaseBuild();
			final int newOrientation = getResources().getConfiguration().orientation;
			setLocalSurfaceViewOrientation(newOrientation == Configuration.ORIENTATION_LANDSCAPE);
		}

		// After a changed layout with a bound member, reselect so the capability and decoder
		// rectangle follow the new bounds.
		if (changed && hasConfAndMember()) {
			MediaInfo stream = getStream2(false);
			FileLogger.verbose(describe(), stream);
			if (stream == null || stream.getOwner() == this) {
				selectVideoStream();
			}
		}
		// Runs on every layout pass to reclaim the pooled view into topContainer.
		attachSurface();
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		AppHelper.isDebugBuild();
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	public final void postRefresh(final int flags) {
		FileLogger.verbose(describe(), flags);
		// Defers to the main thread so listeners can request a refresh from any thread;
		// refreshViews asserts the main thread.
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				refreshViews(flags);
			}
		});
	}

	/** 刷新非视频界面的内容 */
	public void refreshViews(final int flags) {
		// Each bit selects a section: 1 avatar and name, 2 locked-conference icon, 0x10 mic, 0x20
		// network status, 4 member state, 8 loading, 0x40 local mic-muted, 0x80 secondary video
		// icon. The avatar container visibility and the chairman label update on every call,
		// whatever the flags.
		FileLogger.verbose(describe(), flags);
		MainThread.assertMainThread();

		// 头像和名字
		if ((flags & 1) != 0) {
			// muteIcon doubles as the avatar image; the default logo replaces it when configured
			// and the member is absent or out of the conference.
			if(showLogoInsteadOfAvatar &&(confMember==null ||!confMember.getInConf())){
				muteIcon.setImageResource(R.drawable.member_logo_default);
			}
			else{
				Contact member = getCoreMember();
				if (member == null) {
					AppHelper.isDebugBuild();
					muteIcon.setImageBitmap(null);
				} else {
					member.showAvatar(true, muteIcon);
				}
			}
			nameText.setText(confMember == null ? "" : confMember.getDisplayName());
		}

		if ((flags & 2) != 0) {
			// The icon shows only when the conference reports this member as locked.
			boolean isOrderConf = confMember != null && conf != null
					&& conf.isLocked(confMember);
			confTypeIcon.setVisibility(isOrderConf ? View.VISIBLE : View.GONE);
		}

		// 麦克风状态
		if ((flags & 0x10) != 0) {
			if(confMember != null && confMember.getInConf()) {
				boolean mute = (confMember != null  && confMember.getInConf() ? confMember.getMute() : false);
				if (mute) {
					micIcon.setImageResource(R.drawable.member_mic_muted);
				} else {
					micIcon.setImageResource(R.drawable.member_mic_on);
				}
				micIcon.setVisibility(View.VISIBLE);
			} else {
				micIcon.setVisibility(View.GONE);
			}
		}
		
		if ((flags & 0x20) != 0) {
			refreshNetworkStatus();
		}

		getAvatarContainer().setVisibility(confMember == null ? View.GONE : View.VISIBLE);

		// 成员状态
		if((flags & 4) != 0) {
			if (stateStub != null) {
				// Inflated before the switch below because its branches use stateOverlay and
				// stateText.
				stateStub.inflate();
				stateStub = null;
				stateOverlay = findViewById(R.id.member_state_overlay);
				stateText = (TextView) findViewById(R.id.member_state_text);
			}
			Member.MemberStatus stateCode = null;
			// A member in the conference counts as IN_CONF whatever its status; with no member
			// stateCode stays null and the switch is skipped.
			boolean isInConf = confMember == null ? false : confMember
					.getInConf();
			if (isInConf) {
				stateCode = Member.MemberStatus.IN_CONF;
			} else if (confMember != null) {
				stateCode = confMember.getStatus();
			}
			boolean isInviting = stateCode == Member.MemberStatus.INVITING;
			if (isInviting) {
				if (inviteStub != null) {
					inviteStub.inflate();
					inviteStub = null;
					inviteContainer = (ViewGroup) findViewById(R.id.member_invite_container);
					inviteIcon = (ImageView) findViewById(R.id.member_invite_icon);
					inviteContainer.setVisibility(View.GONE);
				}
			}
			// Acts only when inviting differs from the container's visibility, so the animation
			// starts or stops once per transition; when not inviting and the stub was never
			// inflated, the first operand is false and the null container is not touched.
			if ((isInviting || (inviteContainer != null && inviteIcon != null))
					&& isInviting != (inviteContainer.getVisibility() == View.VISIBLE)) {
				FileLogger.verbose(describe(), isInviting);
				if (isInviting) {
					inviteContainer.setVisibility(View.VISIBLE);
					// A fresh AnimationDrawable is fetched and started on each transition to
					// inviting; stopping uses whatever drawable the icon holds.
					AnimationDrawable handsEffect = (AnimationDrawable) getResources()
							.getDrawable(R.drawable.member_inviting_anim);
					inviteIcon.setImageDrawable(handsEffect);
					handsEffect.start();
				} else {
					Drawable anyFrame = inviteIcon.getDrawable();
					if (anyFrame != null
							&& anyFrame instanceof AnimationDrawable) {
						((AnimationDrawable) anyFrame).stop();
					}
					inviteContainer.setVisibility(View.GONE);
				}
			}

			// INVITING, IN_CONF and NOT_IN_CONF hide the overlay; the remaining cases show a
			// status text on the overlay and hide the logo.
			if (showConfTypeFlag && (stateCode != null)) {
				switch (stateCode) {
				case INVITING:
					logoIcon.setVisibility(View.GONE);
					stateOverlay.setVisibility(View.GONE);
					break;
				case IN_CONF:
					logoIcon.setVisibility(View.VISIBLE);
					stateOverlay.setVisibility(View.GONE);
					break;
				case NOT_IN_CONF:
					stateOverlay.setVisibility(View.GONE);
					logoIcon.setVisibility(View.GONE);
					break;
				case BUSY :
				stateText.setText("用户忙");
				stateOverlay.setVisibility(View.VISIBLE);
				logoIcon.setVisibility(View.GONE);
				break;
				case NO_ANSWER :
					stateText.setText("用户无应答");
					stateOverlay.setVisibility(View.VISIBLE);
				logoIcon.setVisibility(View.GONE);
				break;
				case REJECT :
				stateText.setText("用户已拒接");
				stateOverlay.setVisibility(View.VISIBLE);
				logoIcon.setVisibility(View.GONE);
				break;
				case UNREACHABLE :
				stateText.setText("用户关机或网络不通");
				stateOverlay.setVisibility(View.VISIBLE);
				logoIcon.setVisibility(View.GONE);
				break;
				case KICK_FROM_CONFER :
					stateText.setText("用户被挂断");
					stateOverlay.setVisibility(View.VISIBLE);
					logoIcon.setVisibility(View.GONE);
					break;
				case NORMAL_CLEARING :
				stateText.setText("用户已离会");
				stateOverlay.setVisibility(View.VISIBLE);
				logoIcon.setVisibility(View.GONE);
				break;
				case KICK_FROM_GROUP :
					stateText.setText("用户已离开会议群");
					stateOverlay.setVisibility(View.VISIBLE);
					logoIcon.setVisibility(View.GONE);
					break;
				case ABNORMAL_CLEARING :
				stateText.setText("用户异常离会");
				stateOverlay.setVisibility(View.VISIBLE);
				logoIcon.setVisibility(View.GONE);
				break;
				default:
					break;
				}
			} else if (null != logoIcon) {
				logoIcon.setVisibility(View.GONE);
			}
		}

		if ((flags & 8) != 0) {
			updateLoadingAnimation();
		}

		if (((flags & 0x40) != 0) && micMutedIcon != null) {
			// The core's mic state applies only to the local member; other tiles always hide this
			// icon.
			boolean mediaMuted = isConfMemberInVideo() ? CallManager.getCore()
					.isMicMuted() : false;
					micMutedIcon.setVisibility(mediaMuted ? View.VISIBLE
							: View.GONE);
		}			

		if (confMember != null) {
			// The chairman label is inflated on demand; it is hidden only if it already exists,
			// and left as is when no member is bound.
			if (conf != null && conf.isChairman(confMember)) {
				this.getConfTypeText().setVisibility(View.VISIBLE);
			} else if(null != confTypeText) {
				confTypeText.setVisibility(View.GONE);
			}
		}

		if ((flags & 0x80) != 0) {
			boolean videoOn = confMember != null && confMember.isVideoOn();
			if (videoOn) {
				if (secondaryStub != null) {
					secondaryStub.inflate();
					secondaryStub = null;
					secondaryIcon = (ImageView) findViewById(R.id.member_secondary_icon);
				}
				secondaryIcon.setVisibility(View.VISIBLE);
			} else if (null != secondaryIcon) {
				secondaryIcon.setVisibility(View.GONE);
			}
		}

		if (flags != 0) {
			AppHelper.isDebugBuild();
		}
	}

	protected void refreshNetworkStatus() {
		// Later steps override earlier ones: stream text, the local quality rule, local network,
		// then member media state, and last the text is cleared when this member or the local user
		// has not allowed video and the local network is fine. Example: a remote stream reports
		// poor network, but the local user disallows video and the local network is fine, so the
		// text is cleared and hidden.
		Member self = confMember;
		boolean isSelfOpenCamera = self == null ? false : self
				.isVideoAllowed();
		Member localMember = conf != null ? conf.getSelfMember() : null;
		boolean isSelfOpenValidCamera = localMember != null ? localMember
				.isVideoAllowed() : false;
		boolean localNetworkPoor = MediaInfo.isLocalNetworkPoor();
		MediaInfo stream = getStream2(false);
		backgroundIcon.setVisibility(View.GONE);
		String statusTxt = "";

		if (stream != null) {
			statusTxt = (String) getNetworkStatusText(stream);
			final Conference conf = Conference.getCurrentConf();
			MediaInfo localStream = conf == null || conf.getSelfMember() == null ? null : conf.getSelfMember()
					.getMediaInfo();
			if (localStream != null && localStream == stream) {
				// Quality 2 or lower on the local user's own stream replaces the text with the
				// local poor-network message.
				if (localStream.getQuality() <= 2) {
					statusTxt = "本地网络极差";
				}
			}
		}
		if (localNetworkPoor) {
			// Only the full-screen subclass shows the local poor-network text; other tiles clear
			// it.
			if (this instanceof MxConfMemberViewFullScreen) {
				statusTxt = "本地网络极差";
				getNetworkStatusText(null);
			} else {
				statusTxt = "";
			}
		}
		if (self != null) {
			if (!self.isAudioEnabled()) {
				statusTxt = "视频不可用";
			} else if (!self.isVideoAllowed()) {
				backgroundIcon.setVisibility(View.VISIBLE);
			} else if (self.getMediaState() == 0) {
				statusTxt = "视频已关闭";
			} else if (stream != null) {
				stream.getQuality();
			}
		}
		if (!isSelfOpenCamera || !isSelfOpenValidCamera) {
			if (!localNetworkPoor) {
				statusTxt = "";
			}
		}

		// The status stub is inflated only when there is text to show; if it never was, there is
		// nothing to hide.
		boolean visible = !statusTxt.isEmpty()
				&& (self != null && self.canShowVideo());

		if (visible) {
			if (statusStub != null) {
				statusStub.inflate();
				statusStub = null;
				statusText = (TextView) findViewById(R.id.member_status_text);
			}
			FileLogger.info("显示网络状态文字： " + statusTxt);
		}
		if (statusText != null) {
			statusText.setText(statusTxt);
			statusText.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		// The logo shows for a member in the conference when showConfType is on, with the video or
		// audio image picked by the member's video flag.
		logoIcon.setVisibility((showConfType && self!=null && self.getInConf()) ? View.VISIBLE : View.GONE);
		if(self!=null){
			if(self.getVideo()){
				logoIcon.setImageResource(R.drawable.member_logo_video);
			}
			else{
				logoIcon.setImageResource(R.drawable.member_logo_audio);
			}
		}
	}

	protected Object getNetworkStatusText(MediaInfo stream) {
		// Gives the poor-network text only for a poor stream of a remote member, otherwise empty,
		// including for null.
		return null == stream ? "" : stream.isNetworkPoor()
				&& !stream.getMember().isMyself() ? "网络极差" : "";
	}

	private void updateLoadingAnimation() {
		// Loading shows only in LOADING; rendering shows only in RUNNING and, for the local
		// member, only with a valid media state. If the loading stub was never inflated and
		// nothing is loading, only render visibility is updated.
		MediaInfo stream = getStream2(false);
		MediaInfo.State currentState = stream == null ? null : stream
				.getState();
		boolean visible = currentState == MediaInfo.State.LOADING;
		if (visible) {
			if (loadingStub != null) {
				loadingStub.inflate();
				loadingStub = null;
				loadingContainer = (ViewGroup) findViewById(R.id.member_loading_container);
				loadingIcon = (ImageView) findViewById(R.id.member_loading_icon);
				// Starts INVISIBLE so the transition check below sees a change and starts the
				// animation.
				loadingContainer.setVisibility(View.INVISIBLE);
			}
		} else if (null == loadingContainer || null == loadingIcon) {
			setRenderVisible((!isConfMemberInVideo() || (stream != null && stream
					.getMember().isMediaStateValid()))
					&& currentState == MediaInfo.State.RUNNING);
			return;
		}
		if (visible != (loadingContainer.getVisibility() == View.VISIBLE)) {
			FileLogger.verbose(describe(), visible);
			if (visible) {
				// Loaded once into the static field and shared by all tiles.
				if (loadingAnimation == null) {
					loadingAnimation = AnimationUtils.loadAnimation(
							AppContext.getAppContext(),
							R.anim.member_loading_rotate);
					loadingAnimation.setInterpolator(new LinearInterpolator());
				}
				loadingContainer.setVisibility(View.VISIBLE);
				loadingIcon.startAnimation(loadingAnimation);
			} else {
				loadingIcon.clearAnimation();
				loadingContainer.setVisibility(View.GONE);
			}
		}
		setRenderVisible((!isConfMemberInVideo() || (stream != null && stream
				.getMember().isMediaStateValid()))
				&& currentState == MediaInfo.State.RUNNING);
	}

	/**
	 * Shared by every instance and created on first use in updateLoadingAnimation.
	 */
	private static Animation loadingAnimation = null;
	
	/**
	 * 改为显示成员的流
	 */
	public void setConfMemberAndLayoutStream(Conference conf, Member mem) {
		FileLogger.info(describe(), conf == null ? null : "[Conf]", mem);
		MainThread.assertMainThread();
		// The same binding returns early unless both are set and the surface was destroyed, so a
		// tile whose surface came back can rebind its stream.
		if (conf == this.conf && mem == this.confMember) {
			if (!hasConfAndMember() || !surfaceViewDestroyed) {
				FileLogger.verbose("not changed, return");
				return;
			} else {
				FileLogger.verbose("validateConfAndMember() && surfaceViewDestroyed");
			}
		}

		setConfMember(conf, mem);
		
		// The local member always selects; a remote member that is absent, out of the conference
		// or audio-only gets rendering hidden instead.
		if (isConfMemberInVideo()) {
			selectVideoStream();
		} else {
			if (confMember == null || ! confMember.getInConf() || ! confMember.getVideo()) {
				FileLogger.verbose(describe(),"getConfMember() == null || ! getConfMember().isInConf() || ! getConfMember().getIsVideo()");
				setRenderVisible(false);
			} else
				selectVideoStream();
		}
	}

	public void setConfMember(Conference conf, Member mem) {
		FileLogger.verbose(describe(), mem);
		MainThread.assertMainThread();

		// The local user's name is set from the contact record even when the binding is unchanged.
		if (mem != null && mem.isMyself()) {
			nameText.setText(Contact.self.getNameOrDefault());
		}

		if (conf == this.conf && mem == this.confMember) {
			FileLogger.verbose("not changed, return");
			return;
		}

		boolean memChanged = this.confMember != mem;
		
		// 会议为空或者成员更换时，释放原来的视频流
		if (conf == null || memChanged) {
			releaseVideoStream();
		}
		// The old conference listener is removed before switching to another conference.
		if (this.conf != conf && this.conf != null) {
			this.conf.removeListener(confListener);
		}

		// Assigned under the view's monitor because the synchronized getters read both fields.
		synchronized (this) {
			this.confMember = mem;
			this.conf = conf;
		}

		if (conf != null) {
			conf.addListener(confListener);
		}

		// A new member needs every section and the background; a conference-only change refreshes
		// just the locked icon with flag 2.
		if (memChanged) {
			refreshViews(-1);

			AppHelper.isReleaseBuild();

			updateBackground();

		} else {
			refreshViews(2);
		}
	}

	/**
	 * 根据当前视图显示的联系人是否为自己，设置背景色
	 */
	void updateBackground() {
		setBackgroundColor(isConfMemberInVideo() ? Color.BLACK : Color.TRANSPARENT);
	}

	public final synchronized LinphoneCall getCall() {
		return conf == null ? null : conf.getCallSession();
	}

	public final synchronized boolean hasConfAndMember() {
		return conf != null && confMember != null;
	}

	final void postReselect() {
		// Posts selectVideoStream to the main thread, where it must run.
		FileLogger.verbose(describe());
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				selectVideoStream();
			}
		});
	}

	public void selectVideoStream() {
		// Remote members must be in the conference with video, while the local member proceeds
		// anyway. Then the local user must allow video, the stream is created if needed and
		// claimed by attachView, and only if video can be shown does the preview or decoder
		// binding run. The refreshToken bump cancels any pending reselectLater.
		FileLogger.verbose(describe());

		if (conf == null || confMember == null) {
			FileLogger.verbose(describe(), "conf or member is null");
			return;
		}

		if (!confMember.getInConf() || !confMember.getVideo()) {
			if (!isConfMemberInVideo()) {
				FileLogger.verbose(describe(), "not inconf or not video");
				return;
			}
		}

		if (isVideoEnabled()) {
			MediaInfo stream = getStream2(true);
			if (stream == null) {
				return;
			}
			stream.attachView(this, true);
			if (canShowVideo()) {
				FileLogger.verbose(describe());
				MainThread.assertMainThread();

				refreshToken++;

				if (conf == null || confMember == null) {
					FileLogger.verbose(describe(), "conf or confmember is null");
					return;
				}
				
				MediaInfo mediaInfo = getStream2(false);
				if (mediaInfo == null) {
					FileLogger.verbose(describe(), "stream == null");
					return;
				}
				getDecoderRect();
				AppHelper.isDebugBuild();

				if (isConfMemberInVideo()) {
					LinphoneCore core = CallManager.getCore();
					if (core == null) {
						FileLogger.verbose("core == null");
						return;
					}
					updateLoadingAnimation();
					AppHelper.isDebugBuild();

					SurfaceView view = getSurfaceView(true);
					core.setPreviewWindow(view);
					if (null!= view && null != view.getHolder()) {
						// Removing before adding keeps the preview callback registered once even
						// when selection repeats.
						view.getHolder().removeCallback(previewCallback);
						view.getHolder().addCallback(previewCallback);
					}
				} else if (confMember.getConferMemberId().equals("")) {
					// A remote member with an empty conference member id is only logged, not
					// selected.
					FileLogger.verbose(describe(), "ConferMemberID = ", confMember.getConferMemberId());
				} else {
					final int selectState = selectVideoLabel(mediaInfo);
					MediaInfo.State currentState = mediaInfo.getState();
					boolean inState = currentState == MediaInfo.State.LOADING
							|| currentState == MediaInfo.State.RUNNING;
					// ignore duplicated request
					if (!(mediaInfo.getOwner() == this && inState && selectState == mediaInfo.getWinCap())) {
						// Otherwise the capability is stored and the select issued again;
						// startDecoding runs either way because its cache dedupes on its own.
						mediaInfo.setWinCap(selectState);
						mediaInfo.select(conf, selectStreamCallback);
					}
					startDecoding();
				}
			} else {
				FileLogger.debug("video unavailable");
			}
		}
	}

	protected boolean isVideoEnabled() {
		// False only when the local member exists and has disallowed video; no conference or no
		// local member counts as enabled.
		Member localMember = conf == null ? null : conf.getSelfMember();
		if (localMember != null
				&& !localMember.isVideoAllowed()) {
			FileLogger.debug("video disabled");
			return false;
		}
		return true;
	}

	protected boolean canShowVideo() {
		// Remote video needs a call session and a valid media state; confMember must be non-null,
		// which selectVideoStream checks first.
		return isConfMemberInVideo()
				|| (this.getCall() != null && confMember.isMediaStateValid());
	}

	public synchronized MediaInfo getStream2(boolean select) {
		// With select true returns whatever the member ensures, owned or not; otherwise only a
		// stream owned by this view, or null. Most callers pass false, so a non-null result means
		// ownership.
		if (confMember == null) {
			return null;
		}
		MediaInfo stream = confMember.ensureMediaInfo(select);
		if (select || stream == null || stream.getOwner() == this) {
			return stream;
		} else {
			return null;
		}
	}

	public final void releaseVideoStream() {
		// Bumps refreshToken, then, if this view owns the stream, drops ownership and undoes the
		// binding: the local member clears the preview only during a call when the local user has
		// disallowed video, and a ready remote stream with a non-negative label gets an unset
		// decoder request. Past the binding check the cache is always reset so the next
		// startDecoding is not taken for a duplicate.
		FileLogger.verbose(describe());
		MainThread.assertMainThread();

		refreshToken++;

		if (!hasConfAndMember()) {
			return;
		}

		MediaInfo stream = getStream2(false);
		if (stream != null && stream.getOwner() == this) {
			stream.attachView(null, false);

			if (isConfMemberInVideo()) {
				LinphoneCore core = CallManager.getCore();
				if (core != null && core.getCallsNb() != 0) {
					AppHelper.isDebugBuild();
					AppHelper.isReleaseBuild();
					// 摄像头关闭时隐藏本地预览
					Member localMember = conf == null ? null : conf
							.getSelfMember();
					if (localMember != null
							&& !localMember.isVideoAllowed()) {
						core.setPreviewWindow(null);
					}
				}
				refreshViews(8);
			} else if (stream.isVideoReady()) {
				final int label = stream.getLabel(conf);
				if (label >= 0) {
					final LinphoneCall call = getCall();
					if (call == null) {
						AppHelper.isDebugBuild();
					}
					scheduleSetDecoder(call, false, confMember
							.getConferMemberIntId(), label, 0, null);
				}
			}
		}
		decoderWindowCache.update(-1, -1, -1, new Rect());
	}

	int getVideoCap() {
		// preferenceVideoCap defaults to 1, so the size tiers apply only after it is set to null:
		// up to 176 by 144 gives 1, up to 352 by 288 gives 2, else 3. Example: 320 by 240 fails
		// the first tier on width and gives 2.
		int width = getWidth(), height = getHeight();
		int cap;
		if (preferenceVideoCap != null) {
			cap = preferenceVideoCap;
		} else if (width <= 176 && height <= 144) {
			cap = 1;
		} else if (width <= 352 && height <= 288) {
			cap = 2;
		} else {
			AppHelper.isReleaseBuild();
			cap = 3;
		}
		return cap;
	}

	/** 根据视图类型，估算流窗口实际大小 */
	synchronized int selectVideoLabel(MediaInfo stream) {
		int videoCap = getVideoCap();
		if (conf != null) {
			// A conference-wide select state takes priority, and zero falls back to the per-stream
			// label value. Negative values step the capability down: cap 3 with -1 finds index 2,
			// moves to index 1 and returns 2; with -5 the index is clamped to 0 and 1 is returned.
			int selectStreamOpt = conf.getSelectState();
			selectStreamOpt = selectStreamOpt == 0 ? conf
					.getLabelValue(stream) : selectStreamOpt;
			if (selectStreamOpt < 0) {
				// 小于 0 时降级
				Integer[] videoCaps = new Integer[] { 1, 2, 3, 4, 5 };
				int capIndex = AppContext.indexOfArrayItem(videoCaps, videoCap);
				capIndex = AppContext.clampInt(0, capIndex + selectStreamOpt,
						videoCaps.length - 1);
				videoCap = videoCaps[capIndex];
			}
		}

		return videoCap;
	}

	public void setBorderLineWidth(int width) {
		// Padding topContainer by the same width keeps its children inside the border dispatchDraw
		// paints; topContainer must already be set.
		borderLineWidth = width;
		topContainer.setPadding(width, width, width, width);
	}

	public void setShowConfType(boolean show) {
		// Hides the logo at once; refreshNetworkStatus keeps it hidden afterwards.
		showConfType = show;
		if (!showConfType && null != logoIcon) {
			logoIcon.setVisibility(View.GONE);
		}
	}

	public void setShowLogoInsteadOfAvatar(boolean showLogoInsteadOfAvatar) {
		this.showLogoInsteadOfAvatar = showLogoInsteadOfAvatar;
	}

	final void reselectLater() {
		// Captures refreshToken now and later runs release and a full refresh only if no select or
		// release bumped it meanwhile. Example: token 5 is captured, selectVideoStream makes it 6,
		// and the task sees the mismatch and does nothing.
		FileLogger.verbose(describe());
		final int token = refreshToken;
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (token == refreshToken) {
					FileLogger.verbose(describe());
					releaseVideoStream();
					refreshViews(-1);
				}
			}
		});
	}
	public void onPptStarted(Member pptConfer,Member pptMember) {
	}
	public void onConfChanged() {
	}

	public void onConfMemberChanged(int changes, int mask) {
	}

	public void onStreamChanged(MediaInfo stream, int level) {
		// Refreshes loading and network status (40) only for the stream this view owns.
		if (stream == getStream2(false)) {
			postRefresh(40);
		}
	}

	public void onStreamChanged2(int operator, int size) {
		// Label changes refresh only a tile bound to the local member.
		if (isConfMemberInVideo()) {
			postRefresh(40);
		}
	}

	protected void onPreviewToggle(boolean restoreOrHideStream) {
		// True reselects when a conference is bound; false releases the stream.
		FileLogger.verbose(restoreOrHideStream);
		if (restoreOrHideStream) {
			if (conf != null) {
				selectVideoStream();
			}
		} else {
			releaseVideoStream();
		}
	}

	/** 设置是否显示本界面的流 */
	public void setStreamVisibility(boolean visible) {
		// Showing reruns startDecoding; hiding resets the cache and schedules an unset for a ready
		// stream without dropping ownership, so showing again can rebind.
		FileLogger.verbose(describe());
		MainThread.assertMainThread();

		if (visible) {
			startDecoding();
		} else {
			FileLogger.verbose(describe());
			MainThread.assertMainThread();
			decoderWindowCache.update(-1, -1, -1, new Rect());
			MediaInfo stream = getStream2(false);
			if (stream == null || stream.getMember() == null) {
				return;
			}
			if (stream.isVideoReady()) {
				final int confMemberId = stream.getMember()
						.getConferMemberIntId();
				scheduleSetDecoder(getCall(), false, confMemberId, stream
						.getLabel(), 0, null);
			}
		}
	}

	/** 设置日志TAG */
	public void setLogTag(String tag) {
		// Stores the tag that describe prints, and only logs and stores it when it changes.
		final String oldTag = (String) getTag(R.id.member_log_tag);
		if (AppContext.equalsSafe(tag, oldTag)) {
		} else {
			FileLogger.verbose(oldTag, "->", tag);
			setTag(R.id.member_log_tag, tag);
		}
	}

	public final String describe() {
		// Log prefix built from the tag, the owned stream's label and the member; it takes the
		// view's monitor through getStream2.
		MediaInfo stream = getStream2(false);
		return String.format("%s(label=%s, %s)", getTag(R.id.member_log_tag), stream == null ? null : stream.getLabel(), confMember);
	}

	/** 尝试为 Linphone core 设置流解窗口，调用需要进行的同步处理 */
	private boolean startDecoding() {
		// Returns false with no owned stream or member, when video is not ready, or when
		// scheduling fails. A request identical in member, label, capability and rectangle to the
		// last one succeeds without rescheduling, and the cache is updated only after scheduling
		// succeeds.
		FileLogger.verbose(describe());
		MainThread.assertMainThread();
		MediaInfo stream = getStream2(false);

		if (stream == null || stream.getMember() == null) {
			return false;
		}
		if (!stream.isVideoReady()) {
			return false;
		}
		Rect rect = getDecoderRect();
		boolean result = true;
		AppHelper.isDebugBuild();

		final int memberId = stream.getMember().getConferMemberIntId();
		// The cache lock is held across the check and the update so they form one step.
		synchronized (decoderWindowCache) {
			if (decoderWindowCache.matches(memberId, stream.getLabel(), stream.getWinCap(), rect)) {// 完全重复的请求返回成功，但不做处理 
				result = true;
				FileLogger.verbose(describe(),
						"setDecoderWindow duplicated, ignore.", decoderWindowCache);
			} else {
				// 入队成功返回true，否则返回false
				if (!scheduleSetDecoder(getCall(), true, memberId, stream
						.getLabel(), stream.getWinCap(), rect)) {
					FileLogger.verbose(describe(), "enqueue failed");
					return false;
				}
				decoderWindowCache.update(memberId, stream.getLabel(), stream
						.getWinCap(), rect);
			}
		}

		return result;

	}

	protected Rect getDecoderRect() {
		// Screen rectangle inside the padding. Example: at (100, 200), size 320 by 240 and no
		// padding, the result is (100, 200, 420, 440).
		int[] point = new int[2];
		getLocationOnScreen(point);
		int width = getWidth();
		int height = getHeight();
		int l = point[0] + getPaddingLeft();
		int t = point[1] + getPaddingTop();
		int r = point[0] + width - getPaddingRight();
		int b = point[1] + height - getPaddingBottom();
		return new Rect(l, t, r, b);
	}

	/** 设置测试用的假视频解码窗口 */
	public static void setFakeDecoder(final Conference conf) {
		// Debug only. decoderLock is taken on the main thread and released by a task posted back
		// there, because a ReentrantLock must be unlocked by the thread that locked it; it stays
		// held while the task queue sets and unsets a fake window.
		Assert.assertTrue(AppHelper.isDebugBuild());
		MainThread.assertMainThread();
		decoderLock.lock();
		MainThread.runInTaskQueue("setFakeDecoder", new Runnable() {
			@Override
			public void run() {
				try {
					if (conf == null) {
						FileLogger.verbose(conf == null);
						return;
					}

					LinphoneCall call = conf.getCallSession();
					if (call != null && call == CallManager.getCore().getCurrentCall()) {
						for (int i = 0; i <= 0; i++) {
							call.setDecoderWindow(false, 0, 2,
									new Rect(0, 0, 640, 480), 0);
							call.unSetDecoderWin(false, 0);
						}
					} else {
						FileLogger.info("call == null || call != currentCall");
					}
				} finally {
					MainThread.runOnMainThread(new Runnable() {

						@Override
						public void run() {
							decoderLock.unlock();
						}
					});
				}
			}
		});
	}

	/**
	 * Last scheduled decoder window; update with -1 values and an empty rectangle clears it.
	 */
	static final class DecoderWindowCache {
		int memberId = -1;
		int label = -1;
		int winCap = -1;
		Rect window = new Rect(0, 0, 0, 0);

		public final synchronized void update(int memberId, int label, int winCap, Rect window) {
			Assert.assertNotNull(window);
			this.memberId = memberId;
			this.label = label;
			this.winCap = winCap;
			// Rect.set copies the values, so later changes to the caller's rectangle do not alter
			// the cache.
			this.window.set(window);
		}

		public final synchronized boolean matches(int memberId, int label, int winCap, Rect window) {
			// Rect.equals compares all four coordinates.
			return this.memberId == memberId && this.label == label && this.winCap == winCap
					&& this.window.equals(window);
		}

		@Override
		public final String toString() {
			return String.format(Locale.getDefault(), "label:%d, wincap：%d, %s", label, winCap, window);
		}
	}

	/**
	 * Inner class so apply can reach this view's pool entry, stream and callbacks; set true binds
	 * a window, false unbinds it.
	 */
	private final class DecodeRequest {
		LinphoneCall call;
		boolean set;
		int memberId;
		int label;
		int winCap;
		Rect window;

		DecodeRequest(LinphoneCall call, boolean set, int memberId,
				int label, int winCap, Rect window) {
			this.call = call;
			this.set = set;
			this.memberId = memberId;
			this.label = label;
			this.winCap = winCap;
			this.window = window;
		}

		@Override
		public final String toString() {
			return String
					.format(Locale.getDefault(),
							"set:%s,memberid:%d,label:%d,wincap:%d,window:%s",
							set, memberId, label, winCap, window);
		}

		final void apply() {
			FileLogger.verbose(this);
			if (set) {
				AppHelper.isDebugBuild();
				// acquirePoolEntry may return null on an empty pool, and then no window id is
				// bound below.
				acquirePoolEntry();
				MediaInfo stream = getStream2(false);
				MediaInfo.State readyState = stream == null ? null : stream.getState();
				setRenderVisible(readyState == MediaInfo.State.RUNNING);
				
				if (hasConfAndMember() && currentPoolEntry != null) {
					CallManager.getCore().setRemoteWindowId(label, currentPoolEntry.window, memberId);
				}
				// The callback leaves any previous holder before joining the current view's
				// holder, so it sits on one holder at most.
				remoteCallback.unregister();
				SurfaceView surfaceView = MxConfMemberView.this.getSurfaceView(false);
				if (null != surfaceView && null != surfaceView.getHolder()) {
					remoteCallback.surfaceHolder = surfaceView.getHolder();
					if (null != remoteCallback.surfaceHolder) {
						 remoteCallback.surfaceHolder.addCallback(remoteCallback);
					}

				}
			} else {
				AppHelper.isDebugBuild();
				// Clears the core's window for the label, then returns the pooled view to the
				// pool.
				CallManager.getCore().setRemoteWindowId(label, null, 0L);
				remoteCallback.unregister();
				detachSurface();
			}
			FileLogger.verbose(this, "done");
		}
	}

	/**
	 * Keeps the core's remote window binding in step with the pooled surface's life cycle.
	 */
	final class RemoteSurfaceCallback implements SurfaceHolder.Callback {
		SurfaceHolder surfaceHolder;
		final void unregister() {
			if (null != surfaceHolder) {
				surfaceHolder.removeCallback(this);
			}
		}

		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
			FileLogger.verbose(describe(), holder, currentPoolEntry);

			setSurfaceViewDestroyed(false);

			MediaInfo stream = getStream2(false);
			// Rebinds the window id when the surface returns, as long as the view still owns a
			// stream and holds a pool entry.
			if (null != stream && hasConfAndMember() && currentPoolEntry != null) {
				int confMemberId = confMember.getConferMemberIntId();
				CallManager.getCore().setRemoteWindowId(stream.getLabel(), currentPoolEntry.window, confMemberId);
			}
		}

		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			FileLogger.verbose(describe(), holder, currentPoolEntry, format, width, height);
		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) {
			FileLogger.verbose(describe(), holder, currentPoolEntry);
			setSurfaceViewDestroyed(true);

			MediaInfo stream = getStream2(false);
			// Unbinds only when this view owns the stream.
			if (stream != null && stream.getOwner() == MxConfMemberView.this) {
				CallManager.getCore().setRemoteWindowId(stream.getLabel(), null, 0L);
			}
		}
	}

	/**
	 * Lock plus batch state for the decoder thread: pendingCount counts requests still applying,
	 * finished is the condition made for the first of them and signalled when the count reaches
	 * zero, and set records the kind of the current batch.
	 */
	private static final class DecoderLock extends ReentrantLock {

		private static final long serialVersionUID = 1L;
		boolean set;
		int pendingCount = 0;
		Condition finished = null;

	}

	static DecoderLock decoderLock = new DecoderLock();

	/** 尝试为 Linphone core 设置流解窗口，调用需要进行的同步处理 */
	private boolean scheduleSetDecoder(LinphoneCall call, boolean set,
			int memberId, int label, int winCap, Rect window) {
		// Rejects a remote request without a call, and a remote set request on an ended or
		// released call. The request is then applied at once on the calling thread and true
		// returned; the first call also starts the shared decoder thread.
		FileLogger.verbose(set, label, winCap, window);
		MainThread.assertMainThread();
		if (call == null && !isConfMemberInVideo()) {
			FileLogger.verboseFormat("call == null");
			return false;
		}

		if (set) {

			if (!isConfMemberInVideo()) {
				LinphoneCall.State state = call.getState();
				if (state == LinphoneCall.State.CallEnd
						|| state == LinphoneCall.State.CallReleased) {
					FileLogger.verboseFormat("invalid state", state);

					return false;
				}
			}
		}
		// The static thread field is checked and set only here, on the main thread, so one thread
		// is started per process.
		if (decoderThread == null) {
			decoderThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {

							DecoderLock lock = decoderLock;
							lock.lock();
							// Waits while an earlier batch still has requests pending, so batches
							// do not overlap.
							if (lock.finished != null) {
								try {
									lock.finished.await();
								} catch (InterruptedException e) {
									FileLogger.errorTagged(null, e);
								}
							}
							lock.unlock();

							FileLogger.verbose();
							// Blocks until the queue yields at least one request.
							ArrayList<DecodeRequest> batch = takeDecodeBatch();

							if (batch.size() == 0) {
								continue;
							}

							FileLogger.verbose(batch);
							lock = decoderLock;
							lock.lock();

							lock.set = batch.get(0).set;
							for (final DecodeRequest item : batch) {
								lock = decoderLock;
								// The condition is made for the first pending request and shared
								// by later ones until the count returns to zero.
								if (lock.pendingCount == 0) {
									lock.finished = lock.newCondition();
								}
								lock.pendingCount++;
								Runnable run = new Runnable() {
									@Override
									public void run() {
										item.apply();

										decoderLock.lock();
										DecoderLock lock = decoderLock;
										lock.pendingCount--;
										if (lock.pendingCount <= 0) {
											lock.finished.signalAll();
											lock.finished = null;
										}
										decoderLock.unlock();
									}
								};
								// Runs inline on this thread while decoderLock is held; the lock
								// is reentrant, so the nested lock in the runnable does not
								// deadlock.
								run.run();
							}
							decoderLock.unlock();

						} catch (Exception e) {
							FileLogger.errorTagged(null, e);
						}
					}
				}

			});
			decoderThread.setName("sheduleSetDecoderThread");
			decoderThread.setPriority(Thread.MAX_PRIORITY);
			decoderThread.start();
		}
		DecodeRequest request = new DecodeRequest(call, set, memberId, label,
				winCap, window);
		AppHelper.isReleaseBuild();
		request.apply();
		return true;
	}

	private static Thread decoderThread = null;
	/**
	 * Static queue that the decoder thread takes batches from.
	 */
	private static LinkedBlockingQueue<DecodeRequest> decodeQueue = new LinkedBlockingQueue<DecodeRequest>();

	static ArrayList<DecodeRequest> takeDecodeBatch()
			throws InterruptedException {
		// Blocks for one request, then drains the following heads that share its call and set
		// flag. Example: a queue of A (set), B (set, same call), C (unset) gives [A, B] and leaves
		// C.
		ArrayList<DecodeRequest> result = new ArrayList<DecodeRequest>();
		DecodeRequest item = decodeQueue.take();
		result.add(item);

		while (true) {
			synchronized (decodeQueue) {
				DecodeRequest head = decodeQueue.peek();
				if (head != null && item.call == head.call
						&& item.set == head.set) {
					result.add(head);
					decodeQueue.remove();
				} else {
					break;
				}
			}
		}

		return result;
	}

	public void setLocalSurfaceViewOrientation(boolean landScape) {
		AppHelper.isReleaseBuild();
		if (!isLocalCapable()) {
			return;
		}
		// Sizes the local surface to the container height, with a 4:3 width in landscape and 3:4
		// in portrait; a height of 480 gives 640 or 360.
		ViewGroup.LayoutParams p = getSurfaceView(true).getLayoutParams();
		int oldWidth = p.width;
		int oldHeight = p.height;
		int fw = topContainer.getWidth(), fh = topContainer.getHeight();
		if (landScape) {
			p.width = fh * 4 / 3;
		} else {
			p.width = fh * 3 / 4;
		}
		p.height = fh;

		// Params are reapplied only on change because setLayoutParams requests another layout, and
		// this runs from onLayout.
		if (p.width != oldWidth || p.height != oldHeight) {
			FileLogger
					.verboseFormat(
							"%s layoutTopContainer(%d, %d), surfaceView(%d, %d)",
							describe(), fw, fh, p.width, p.height);
			getSurfaceView(true).setLayoutParams(p);
		}
	}

	public void setPause(boolean pause) {
	}

	private boolean isLocalCapable() {
		if (!canBeLocal) {
			AppHelper.isDebugBuild();
		}
		return canBeLocal;
	}

	public void setCanBeLocal(boolean canBeLocal) {
		this.canBeLocal = canBeLocal;
	}

	public void setSurfaceViewZOrderMediaOverlay(boolean value) {
		// The local surface is inflated and raised only when canBeLocal; the pooled remote surface
		// is raised whenever one is bound.
		if (canBeLocal) {
			SurfaceView local = getSurfaceView(true);
			if (local != null) {
				local.setZOrderMediaOverlay(value);
			}
		}
		SurfaceView remote = getSurfaceView(false);
		if (remote != null) {
			remote.setZOrderMediaOverlay(value);
		}
	}
    /**
     * Fixed capability for getVideoCap; null restores the size-based tiers.
     */
    private Integer preferenceVideoCap = 1;

    public void setPreferenceVideoCap(Integer p) {
        preferenceVideoCap = p;
    }
}
