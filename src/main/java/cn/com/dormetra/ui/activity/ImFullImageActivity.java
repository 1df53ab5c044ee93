/*
 * A full-screen pager viewer for chat image messages. Callers first set a static list of messages
 * and the message to open on. initViews then builds a pager with one page per message. Each page
 * shows the local full-size file if it exists; otherwise it shows the thumbnail or a stub while
 * the shared loader downloads the full image, with a spinner tracking progress. Tapping any image
 * closes the activity.
 */
package cn.com.dormetra.ui.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatMessage;

import java.io.File;
import java.util.List;

import unnamed.DisplayCallback;
import unnamed.FileLogger;
import unnamed.ImageLoaderHolder;
import unnamed.ProgressCallback;
import unnamed.ViewUtils;

public class ImFullImageActivity extends BaseActivity {
	private ViewPager pager;
	private PagerAdapter adapter;

	/**
	 * Shared across instances and read by the adapter's getCount and instantiateItem, so it must
	 * be set, and non-null, before initViews runs.
	 */
	static List<ChatMessage> images = null;
	private static ChatMessage initialItem = null;

	public static void setImages(List<ChatMessage> images) {
		ImFullImageActivity.images = images;
	}

	public static void setInitialItem(ChatMessage m) {
		ImFullImageActivity.initialItem = m;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_im_full_image;
	}

	@Override
	public void initViews() {
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new PagerAdapter() {
			LayoutInflater inflater = LayoutInflater.from(ImFullImageActivity.this);

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ChatMessage msg = images.get(position);
				// The cast requires every message in the list to carry ImageContent; any other
				// content type throws ClassCastException here.
				final ChatMessage.ImageContent h = (cn.com.dormetra.phonecall.ChatMessage.ImageContent) msg.getContent();

				View imageLayout = inflater.inflate(R.layout.item_pager_image, null);
				final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
				final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
				spinner.setVisibility(View.INVISIBLE);

				// Passing false gives the full-size path and true gives the thumbnail path, per
				// the fallback below.
				File local = new File(h.getFilePath(false));
				if (local.exists()) {
					imageView.setImageURI(Uri.fromFile(local));
				} else {
					// show the thumbnail (or a stub) while the full image downloads
					File t = new File(h.getFilePath(true));
					if (t.exists()) {
						imageView.setImageURI(Uri.fromFile(t));
					} else {
						imageView.setImageResource(R.drawable.ic_stub);
					}
					spinner.setVisibility(View.VISIBLE);
					// Starts the bar slightly above zero so it shows as started before the first
					// progress callback arrives.
					spinner.setProgress(1);
					ImageLoaderHolder.getInstance().displayImage(h.getFullUrl(),
							null,
							new DisplayCallback() {

								@Override
								public void onLoadingStarted() {

								}

								@Override
								public void onLoadingFailed() {
									FileLogger.warnFormat("onLoadingFailed: %s", h.getFullUrl());
									spinner.setVisibility(View.INVISIBLE);
									ViewUtils.showToast("下载失败");
								}

								@Override
								public void onLoadingComplete(Bitmap loadedImage) {
									spinner.setVisibility(View.INVISIBLE);
									if (loadedImage == null) {
										imageView.setImageResource(R.drawable.ic_stub);
									} else {
										imageView.setImageBitmap(loadedImage);
										// Stores the downloaded bitmap on the message and derives
										// its thumbnail from it, so later views can reuse them.
										h.setFullImage(loadedImage);
										h.ensureThumbnail(loadedImage);
									}
								}

								@Override
								public void onLoadingCancelled() {
									spinner.setVisibility(View.INVISIBLE);
								}
							},
							new ProgressCallback() {

								@Override
								public void onProgressUpdate(int current, int total) {
									// Converts bytes to a percentage in float to avoid integer
									// truncation, e.g. 512 of 2048 gives 25.
									spinner.setProgress((int) (current * 100f / total));
								}
							});
				}

				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

				// The inflated view is both added and returned as the page key, which is why
				// isViewFromObject compares by identity and destroyItem casts the key back to a
				// View.
				container.addView(imageLayout);
				return imageLayout;
			}

			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

		};
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(pageListener);
		// indexOf returns -1 when initialItem is null or not in the list.
		pager.setCurrentItem(images.indexOf(initialItem));
	}

	/**
	 * Every handler is empty, so registering this listener changes no behaviour.
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

}
