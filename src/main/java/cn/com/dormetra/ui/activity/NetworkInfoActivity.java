/*
 * Shows a network status page for the current conference as two lists: a fixed upper list of three
 * uplink rows (big video, small video, audio) and a lower list of downlink rows built from the
 * members that the calling grid page displays. The screen_type and detail_currentPage extras
 * choose those members through loadVideos, and buildLowerItems turns them into rows held in fields
 * that the adapters share. A single-thread scheduler refreshes both adapters every second between
 * start and stop. Conference callbacks rebuild the lower list when members join or leave or when
 * PPT sharing starts or ends, and they close the page when the conference ends.
 */
package cn.com.dormetra.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import cn.com.dormetra.R;
import cn.com.dormetra.entity.NetworkInfoItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.linphone.core.LinphoneCall;

import unnamed.Conference;
import unnamed.FileLogger;
import unnamed.Member;
import unnamed.MediaInfo;
import unnamed.NetworkInfoAdapter;
import unnamed.ScreenOrder;

/**
 * 网络状态页
 */
public class NetworkInfoActivity extends BaseActivity implements Conference.ConfListener {
	List<NetworkInfoItem> upperItems = new ArrayList<>();

	List<NetworkInfoItem> lowerItems = new ArrayList<>();

	ListView upperListView, lowerListView;
	private int screenType;
	private int currentPage;

	private ScheduledExecutorService refreshExecutor;
	NetworkInfoAdapter upperAdapter;
	NetworkInfoAdapter lowerAdapter;

	/**
	 * Members chosen by loadVideos for the 7-picture grid and for the current detail page;
	 * ownVideo holds the PPT shower used in the sharing case.
	 */
	List<Member> screenVideos = new ArrayList<>();
	List<Member> detailVideos = new ArrayList<>();
	Member ownVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FileLogger.debug();
		setTitle("网络状态");
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		screenType = intent.getIntExtra("screen_type", 0);
		currentPage = intent.getIntExtra("detail_currentPage", 0); //detail情况下
		setContentView(R.layout.activity_networkinfo);

		upperListView = (ListView) findViewById(R.id.network_frequency);
		lowerListView = (ListView) findViewById(R.id.network_state_list);

		NetworkInfoItem bigUpItem = new NetworkInfoItem(NetworkInfoItem.ShowType.Up_Vedio_big, null);
		NetworkInfoItem smallUpItem = new NetworkInfoItem(NetworkInfoItem.ShowType.Up_Vedio_small, null);
		NetworkInfoItem upAudioItem = new NetworkInfoItem(NetworkInfoItem.ShowType.Up_Audio, null);

		upperItems = new ArrayList<>();
		upperItems.add(bigUpItem);
		upperItems.add(smallUpItem);
		upperItems.add(upAudioItem);

		loadVideos();

		buildLowerItems();

		upperAdapter = new NetworkInfoAdapter(this, upperItems);
		lowerAdapter = new NetworkInfoAdapter(this, lowerItems);
		upperListView.setAdapter(upperAdapter);
		upperListView.setFocusable(false);
		lowerListView.setAdapter(lowerAdapter);
		lowerListView.setFocusable(false);

		refreshExecutor = new ScheduledThreadPoolExecutor(1);
		// The first refresh runs one second after creation, then every second on the executor's
		// worker thread.
		refreshExecutor.scheduleAtFixedRate(new RefreshRunnable(), 1000, 1000, TimeUnit.MILLISECONDS);
		
		Conference conf = Conference.getCurrentConf();
		if (conf != null) {
		    conf.addListener(this);
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // onStop shuts the executor down, so coming back to the page needs a fresh executor and a
	    // cleared stopped flag; on the first resume after onCreate the executor is still running
	    // and nothing is rebuilt.
	    if (refreshExecutor.isShutdown()) {
	        stopped = false;
	        refreshExecutor = new ScheduledThreadPoolExecutor(1);
	        refreshExecutor.scheduleAtFixedRate(new RefreshRunnable(), 1000, 1000, TimeUnit.MILLISECONDS);
	    }
	}

	@Override
	protected void onStop() {
		FileLogger.debug();
		refreshExecutor.shutdown();
		// A refresh that starts after this sees the flag and throws, and
		// ScheduledThreadPoolExecutor does not run a periodic task again once it has thrown.
		stopped = true;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Conference conf = Conference.getCurrentConf();
		if (conf != null)
			conf.removeListener(this);
		super.onDestroy();
	}

	/**
	 * Picks the members whose downlink rows are shown, by screenType: 3 is one page of the detail
	 * grid, 2 is the 7-picture grid, and any other value uses the PPT shower.
	 */
	private void loadVideos(){
		Conference conf = Conference.getCurrentConf();
		if( screenType == 3 && conf != null){
			// 详细画面
			detailVideos = new ArrayList<>();
			int index = -1;
			for (Member model : conf.getMemberList(Conference.ScreenType.DETAIL_SCREEN)) {
				index ++;
				// Page p covers member indices p*9 through p*9+8: with currentPage 1, indices 0 to
				// 8 are skipped and the loop stops at index 18, keeping 9 to 17. Null, own and
				// absent members still use up a slot, so a page can list fewer than nine.
				if(index < currentPage * 9){
					continue;
				}
				if(index == ((currentPage +1) * 9)){
					break;
				}
				if (model != null && !model.isMyself() && model.getInConf()){
					detailVideos.add(model);
				}
			}
		}else if( screenType == 2 ){
			// 7画面
			screenVideos = new ArrayList<>();
			int cnt = 0;
			for (Member model : (ArrayList<Member>) (ArrayList) ScreenOrder.getMainScreen()) {
				// Only the first six main-screen entries are examined, and skipped members count
				// toward the six.
				if (cnt != 6) {
					if(model != null && !model.isMyself() && model.getInConf()){
						screenVideos.add(model);
					}
					cnt++;
				}else{
					break;
				}
			}
		} else if (conf != null) {
			ownVideo = conf.getPptShower();
		}
	}

	/**
	 * Rebuilds lowerItems as a new list with the downlink audio row always last, so when no video
	 * rows apply (for example no sharing in the default case) the list holds only that row.
	 */
	private void buildLowerItems() {
		Conference conf = Conference.getCurrentConf();

		lowerItems = new ArrayList<>();
		if( screenType == 3){
			for(Member mb : detailVideos){
				if(mb != null){
					// 详细画面
					NetworkInfoItem dw_Item = new NetworkInfoItem(NetworkInfoItem.ShowType.Down_member_vedio, mb);
					lowerItems.add(dw_Item);
				}
			}
		}else if(screenType == 2){
			for(Member mb : screenVideos){
				if(mb != null){
					// 7画面
					NetworkInfoItem dw_Item = new NetworkInfoItem(NetworkInfoItem.ShowType.Down_member_vedio, mb);
					lowerItems.add(dw_Item);
				}
			}
		}else{
			// Sharing adds two rows for the same shower: its camera video and its PPT video.
			if (conf != null && conf.isPptSharing()) {
				// 共享
				NetworkInfoItem dw_Item = new NetworkInfoItem(NetworkInfoItem.ShowType.Down_member_vedio, ownVideo);
				NetworkInfoItem dw_PPTItem = new NetworkInfoItem(NetworkInfoItem.ShowType.Down_member_PPT_vedio, ownVideo);
				lowerItems.add(dw_Item);
				lowerItems.add(dw_PPTItem);
			}
		}
		NetworkInfoItem dw_Audio = new NetworkInfoItem(NetworkInfoItem.ShowType.Down_Audio, null);
		lowerItems.add(dw_Audio);
	}

	/**
	 * upperItems never changes after onCreate, so the upper adapter only refreshes. lowerItems is
	 * a new list each time and must be handed to the lower adapter with setItems.
	 */
	private void refreshAdapters() {
		loadVideos();
		buildLowerItems();
		upperAdapter.refresh();
		lowerAdapter.setItems(lowerItems);
		lowerAdapter.refresh();
	}
	
	private boolean stopped;
	private final class RefreshRunnable implements Runnable {
		@Override
		public final void run() {
			if (stopped) {
				throw new RuntimeException("cancel the networkinfo refresh");
			}
			upperAdapter.refresh();
			lowerAdapter.refresh();
		}
	}

	@Override
	public final int getLayoutResId() {
		return 0;
	}

	@Override
	public final void onConfChanged(Conference conf) {
		
	}

	@Override
	public final void onMemberAdded(Member member) {
		refreshAdapters();
	}

	@Override
	public final void onMemberRemoved(Member member) {
		refreshAdapters();
	}

	@Override
	public final void onConfEnded() {
		this.finish();
	}

	@Override
	public final void onCallConnected() {}

	@Override
	public final void onPptStarted(Member presenter, Member shower) {
		// Any value other than 2 or 3 selects the sharing branch in loadVideos and
		// buildLowerItems.
		screenType = 1; //screenType用来区分宫格页面
		refreshAdapters();
	}

	@Override
	public final void onPptEnded() {
		screenType = 2; // 7画面
		refreshAdapters();
	}

	@Override
	public final void onLabelValue(int label, int value) {}

	@Override
	public final void onStreamLevelChanged(MediaInfo info, int value) {}

	@Override
	public final void onStreamValue(int label, int value) {}

	@Override
	public final void onStreamUpdated(MediaInfo info) {}

	@Override
	public final void onQosChanged() {}

	@Override
	public void onSpeakersChanged(HashSet<Member> speakers) {

	}

	@Override
	public void onChairControlChanged(boolean isChairControl) {

	}

	@Override
	public void onNotifyText(String text) {

	}

	@Override
	public void onCallState(LinphoneCall.State state) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Only the first back press finishes the page; the event is still passed to the
			// superclass.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
