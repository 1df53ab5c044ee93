/*
 * Sets up the in-call action view: during an active call it hides the activity's gallery button
 * and shows the gallery toolbar, except in a two-party conference, where the toolbar is invisible
 * but keeps its space.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.com.dormetra.phonecall.CallManager;

/**
 * 通话控制按钮fragment
 *
 */
public final class CallButtonFragment extends BaseFragment{


	@Override
	public final void onActivityViewCreated(Activity activity, View view) {

	}

	@Override
	public final void initViews(View mRootView) {
		RelativeLayout mGalleryToolbar = (RelativeLayout) getActivity().findViewById(R.id.gallery_toolbar);
		ImageButton galleryImg = (ImageButton) getActivity().findViewById(R.id.gallery_img);

		if(CallManager.getInstance().getCurrentCall()!=null){
            galleryImg.setVisibility(View.GONE);//隐藏图库按钮
            if(!Conference.isCurrentTwoParty()){
                mGalleryToolbar.setVisibility(View.VISIBLE);
            }else{
                mGalleryToolbar.setVisibility(View.INVISIBLE);
            }

		}

		//禁止事件穿透
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	public final int getLayoutId() {
		return R.layout.call_action_view;
	}
}
