/*
 * Provides a video control bar: a seek bar plus backward, play/pause and forward buttons tied to a
 * DefaultMediaPlayer and a VideoWidget. setMediaPlayer must be called first, because the listeners
 * and the handler dereference the player and widget it stores, and initController then binds the
 * child views. show makes the bar visible on the UI thread and hides it after five seconds. start
 * runs a message loop every 500 ms that maps the playback position onto the 0–100 seek bar, and
 * stop ends that loop.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.hp.eos.android.R;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.video.DefaultMediaPlayer;
import com.hp.eos.android.widget.VideoWidget;
import android.animation.ValueAnimator;

import java.io.IOException;
import java.util.Timer;

/**
 * 自定义播放布局
 */
public class CustomLinearLayout extends LinearLayout {

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	DefaultMediaPlayer mPlayer;
	VideoWidget widget;
	SeekBar mSeekBar;
	ValueAnimator animator;

	public void setMediaPlayer(DefaultMediaPlayer player, VideoWidget widget) {
		this.mPlayer = player;
		this.widget = widget;
		initController();
	}

	Timer seekTimer;

	/**
	 * 初始化控制器
	 */
	public void initController() {

		// The child views must already be inflated into this layout; otherwise findViewById
		// returns null and attaching the listeners throws.
		mSeekBar = (SeekBar) this.findViewById(R.id.progress);
		mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		video_backward = (ImageView) this.findViewById(R.id.video_backward);
		video_play = (ImageView) this.findViewById(R.id.video_play);
		video_forward = (ImageView) this.findViewById(R.id.video_forward);

		video_backward.setOnClickListener(clickListener);
		video_play.setOnClickListener(clickListener);
		video_forward.setOnClickListener(clickListener);

		show();
	}

	ImageView video_backward, video_play, video_forward;

	/**
	 * true shows the play icon, matching a paused state; false shows the pause icon.
	 */
	public void setPlayBtn(boolean play) {
		if (play) {
			video_play.setImageResource(R.drawable.vc_play_normal);
		} else {
			video_play.setImageResource(R.drawable.vc_pause_normal);
		}
	}

	boolean isShow = false;

	public void show() {
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Returns early while an animator is running or the bar is already shown, so
				// repeated calls do not queue extra hide callbacks.
				if ((animator != null && animator.isRunning()) || isShow) {
					return;
				}
				isShow = true;
				setVisibility(View.VISIBLE);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						hide();
					}
				}, 5000);
			}
		});

	}


	public void hide() {
		// Clearing the flag first lets the next show call display the bar again.
		isShow = false;
		try {
			setVisibility(View.GONE);
		} catch (Exception e) {


		}
	}

	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking is applied only after the widget reports that playback has started.
			if (widget.isPlayed) {
				try {
					// Progress is a percentage. With progress 40 and a duration of 200000 ms, the
					// target is 40*200000/100 = 80000. Multiplying before dividing keeps integer
					// division from truncating the percentage to zero.
					mPlayer.seekTo(seekBar.getProgress() * mPlayer.getDuration() / 100);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mPlayer.start();
				if (seekTimer == null) {
					start();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		}
	};
	public OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.video_backward) {
				widget.seekingBackward();//快退
			} else if (id == R.id.video_forward) {
				widget.seekingForward(); //快进
			} else if (id == R.id.video_play) {
				// Toggles on widget.isPause and then refreshes the icon from the updated flag.
				if (widget.isPause) {
					widget.play();
				} else {
					widget.pause();
				}
				setPlayBtn(widget.isPause);
			}

		}
	};

	/**
	 * Each message schedules itself again 500 ms later, so the loop runs until stop removes
	 * pending 1001 messages. The bar updates only while playing with a positive duration; for
	 * example, 30000 of 120000 ms gives 25.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mPlayer != null && mPlayer.isPlaying()) {
				int total = 0;
				try {
					total = mPlayer.getDuration();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (total > 0) {
					int cur = mPlayer.getCurrentPosition();
					int pro = cur * 100/ total;
					mSeekBar.setProgress(pro);
				}
			}
			handler.sendEmptyMessageDelayed(1001, 500);
		}
	};


	/**
	 * 开始更新进度条
	 */
	public void start() {
		// Removing pending messages first keeps repeated start calls from running parallel loops.
		handler.removeMessages(1001);
		handler.sendEmptyMessageDelayed(1001, 500);
		setPlayBtn(false);
	}

	/**
	 * 停止更新进度条
	 */
	public void stop() {
		handler.removeMessages(1001);
		setPlayBtn(true);
	}

}
