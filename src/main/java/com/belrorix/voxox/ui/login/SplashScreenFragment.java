/*
 * Shows a startup splash with a logo, a pager of four text pages that flips on its own, and a
 * progress bar that is animated in steps beside a status message. Two loops reschedule themselves.
 * The page flip runs every 3 s through a Handler. The progress step is posted on the bar every 2 s
 * and stops once the bar reaches 100. onResume cancels any pending callbacks first. It then either
 * starts the splash, when the pager has no adapter yet, or restarts both loops. onDestroy cancels
 * them again.
 */
package com.belrorix.voxox.ui.login;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;

import app.util2.AppLog;
import app.util2.BuildInfo;

/**
 * The splash screen is rendered as a ViewPager, flipping between four pre-defined pages. In addition, an animated
 * progress bar is also visible that indicates how long the startup screen still has to be displayed.
 */
public class SplashScreenFragment extends BaseLoginFragment{


	/**
	 * The pages to display during the wait time.
	 */
	private static final int[][] titleInfoPages = new int[][]{
		{R.string.title_login_wait_1, R.string.info_login_wait_1},
		{R.string.title_login_wait_2, R.string.info_login_wait_2},
		{R.string.title_login_wait_3, R.string.info_login_wait_3},
		{R.string.title_login_wait_4, R.string.info_login_wait_4},};

	/**
	 * Status texts in step order; setProgress maps each target progress value to one of these
	 * entries.
	 */
	private static final int[] statusMessages = new int[]{
			R.string.info_login_status_loading,
			R.string.info_login_status_connecting,
			R.string.info_login_status_initiating,
			R.string.info_login_status_verifying,
			R.string.info_login_status_configuring,
			R.string.info_login_status_logging_in,
	};
	/**
	 * The division is integer division, so 100 / 6 gives 16, stored as 16.0f, not 16.67.
	 */
	private static final float progressStep = 100 / statusMessages.length;

	private ProgressBar progressBar;

	private TextView progressText;

	private ViewPager pager;

	private ImageView logoImage;

	/**
	 * Created lazily on first scheduling, so it binds to the looper of the thread that first
	 * schedules a flip.
	 */
	private Handler pageHandler;

	/**
	 * Kept so that cancelCallbacks can stop a running animation on platforms where auto-cancel is
	 * not set.
	 */
	private ObjectAnimator progressAnimator;

	private final String logTag = SplashScreenFragment.class.getSimpleName();

	/**
	 * Flips to the next page, starting over after the last one, and schedules the next flip.
	 */
	private final Runnable pageFlipRunnable = new Runnable() {
		@Override
		public void run() {
			AppLog.debug(logTag, "mWaitTextPagerRunnable called");
			// After the last page, index 3, the pager wraps back to page 0.
			int next = pager.getCurrentItem() + 1;
			int page = next == titleInfoPages.length ? 0 : next;
			pager.setCurrentItem(page, true);
			schedulePageFlip();
		}
	};

	/**
	 * Moves the progress bar one step further.
	 */
	private final Runnable progressStatusRunnable = () -> onProgressTick();

	private void onProgressTick() {
		AppLog.debug(logTag, "mProgressStatusRunnable called");
		// Once advanceProgress reports the final step, the loop stops rescheduling.
		if (advanceProgress()) {
			scheduleProgressUpdate();
		}
	}

	private synchronized void stopUpdates() {
		cancelCallbacks();
	}

	@TargetApi(18)
	private void setProgress(final int progress, final long duration) {
		AppLog.debug(logTag, "setProgress() called with " + progress + " and duration " + duration);
		// Once the bar is full, later calls neither animate it nor change the status text.
		if (progressBar.getProgress() >= 100) {
			return;
		}
		progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", new int[]{progress});
		progressAnimator.setDuration(duration);
		if (BuildInfo.isJellyBeanMr2OrLater()) {
			// With auto-cancel, starting a new animator on the same property cancels the previous
			// one, so overlapping steps do not fight.
			progressAnimator.setAutoCancel(true);
		}
		progressAnimator.setInterpolator(new LinearInterpolator());
		progressAnimator.start();
		final int[] messages = statusMessages;
		// Targets 16, 32, 48, 64 and 80 give indexes 0 to 4. For 100, round(6.25) - 1 = 5 selects
		// the last message. The clamp keeps the index within 0..5.
		int index = Math.min(messages.length - 1, Math.max(0, Math.round(progress / progressStep) - 1));
		progressText.setText(messages[index]);
	}

	private void startSplash() {
		logoImage.setImageResource(R.drawable.main_logo);
		pager.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
		pager.setAdapter(new SplashPagerAdapter());
		progressText.setText(statusMessages[0]);
		progressBar.setProgress(0);
		// The first step, 0 to 16, starts at once; the scheduled ticks continue from it.
		advanceProgress();
		schedulePageFlip();
		scheduleProgressUpdate();
	}

	private void scheduleProgressUpdate() {
		if (progressBar.getProgress() < 100) {
			// The bar itself carries this callback, so cancelCallbacks removes it through the same
			// view.
			progressBar.postDelayed(progressStatusRunnable, 2000L);
		}
	}

	private void schedulePageFlip() {
		if (pageHandler == null) {
			pageHandler = new Handler();
		}
		pageHandler.postDelayed(pageFlipRunnable, 3000L);
	}

	private void cancelCallbacks() {
		final ProgressBar bar = progressBar;
		if (bar != null) {
			bar.removeCallbacks(progressStatusRunnable);
			// Before JB MR2 there is no auto-cancel, so a running animator is cancelled by hand.
			if (!BuildInfo.isJellyBeanMr2OrLater()) {
				final ObjectAnimator animator = progressAnimator;
				if (animator != null) {
					animator.cancel();
				}
			}
		}
		final Handler handler = pageHandler;
		if (handler != null) {
			// A null token removes every pending flip posted on this handler.
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Animates the progress bar to the next step; the last step runs to 100 and returns false.
	 */
	private boolean advanceProgress() {
		boolean reschedule = true;
		if (progressBar != null) {
			float current = progressBar.getProgress();
			float step = progressStep;
			int newProgress = Math.round(current + step);
			long duration = 2000L;
			// Trace: steps go 0, 16, 32, 48, 64, 80. From 80 the new value is 96 and remaining is
			// 4, which is below 16, so this is the final step.
			float remaining = 100 - newProgress;
			if (remaining < step) {
				// For the final step: 2000 + 4 / 16 * 2000 = 2500. The other term is 10000 - 6 *
				// 2000 = -2000. So the last animation runs to 100 over 2500 ms.
				duration = (long) Math.max(2000L + remaining / step * 2000.0F,
						getMinimumDuration() - statusMessages.length * 2000);
				newProgress = 100;
				reschedule = false;
			}
			setProgress(newProgress, duration);
		}
		return reschedule;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears callbacks posted earlier so that a resume does not run duplicate loops.
		stopUpdates();
		// A missing adapter marks the first start; afterwards only the two loops are rescheduled.
		if (pager.getAdapter() == null) {
			startSplash();
		} else {
			schedulePageFlip();
			scheduleProgressUpdate();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View ret = inflater.inflate(R.layout.splashscreen, container, false);
		progressBar = (ProgressBar) ret.findViewById(R.id.SplashScreen_progress);
		progressText = (TextView) ret.findViewById(R.id.SplashScreen_progress_text);
		pager = (ViewPager) ret.findViewById(R.id.SplashScreen_pager);
		logoImage = (ImageView) ret.findViewById(R.id.SplashScreen_logo);
		requestTitleRefresh();
		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopUpdates();
	}

	private int getMinimumDuration() {
		return 10000;
	}

	private class SplashPagerAdapter extends PagerAdapter {
		/**
		 * Inflates the pages from the application context, not the fragment's context.
		 */
		final LayoutInflater inflater = (LayoutInflater) VoxoxApp.getInstance().getSystemService("layout_inflater");

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			// This cast requires the root of each inflated page layout to be a LinearLayout.
			container.removeView((LinearLayout) object);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final View page = inflater.inflate(R.layout.splashscreen_text_page, container, false);
			final TextView titleView = (TextView) page.findViewById(R.id.pagerText1);
			final TextView infoView = (TextView) page.findViewById(R.id.pagerText2);
			titleView.setText(titleInfoPages[position][0]);
			// The info string is formatted with the application name as its argument.
			infoView.setText(SplashScreenFragment.this.getString(titleInfoPages[position][1],
					SplashScreenFragment.this.getString(R.string.application_name)));
			container.addView(page);
			return page;
		}

		@Override
		public int getCount() {
			// This fixed count matches the four rows of titleInfoPages; getting a higher position
			// would index past the array.
			return 4;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return view == object;
		}
	}
}
