/*
 * Plays a video inside a page widget and reports the player's progress to Lua callbacks stored on
 * the model. A call to play() runs playVideo(), which either loads the source into the current
 * player or sets needAutoLoad and waits for the TextureView surface. onSurfaceTextureAvailable
 * then builds a DefaultMediaPlayer on a new thread, binds the surface and loads the source.
 * loadVideo prepares the player asynchronously, so playback actually begins in
 * callBackVideoState.onVideoPrepared, which also fits the texture to the video's aspect ratio. The
 * flags isPause, isStoped and isPlayed are shared by the Lua-facing methods and the player
 * callbacks. A static map shared by all instances keeps the screen on while any widget is playing.
 */
package com.hp.eos.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.hp.eos.android.R;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.VideoModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.video.DefaultMediaPlayer;
import com.hp.eos.android.video.IViewTracker;
import com.hp.eos.android.video.VideoPlayerListener;
import com.hp.eos.android.view.CustomLinearLayout;
import com.hp.eos.luajava.LuaFunction;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class VideoWidget extends AbstractUIWidget<VideoModel> implements VideoWidgetDelegate,TextureView.SurfaceTextureListener {

    /**
     * Shared by every VideoWidget: each widget that is playing puts its hashCode here with value
     * 1. changeKeepScreen keeps FLAG_KEEP_SCREEN_ON set while the map is non-empty.
     */
    private static HashMap<Integer,Integer> couters = new HashMap<Integer, Integer>();
    Context mContext;
    /**
     * Set by pause() only when the player was playing, and by completion when not looping; when
     * set with a live player, play() resumes with start() instead of reloading.
     */
    public boolean isPause;
    /**
     * Set by pause() and cleared by play(); onVideoPrepared checks it so a pause requested during
     * preparation stops playback from starting.
     */
    boolean isStoped;
    /**
     * True only after onVideoPrepared has started the player; seeking and the time and duration
     * getters do nothing, or return stored values, until then.
     */
    public boolean isPlayed;
    /**
     * Set by playVideo when no player exists yet; the thread in onSurfaceTextureAvailable clears
     * it and calls loadVideo.
     */
    public boolean needAutoLoad;

    //播放内容容器
    FrameLayout mContent;
    //控制条
    CustomLinearLayout mControll;
    //播放器
    DefaultMediaPlayer player;
    Activity activity;
    /**
     * Orientation at creation time; for control style "3", onBackend locks the activity back to
     * it.
     */
    int orientation;

    float playableDuration;
    /**
     * Last buffering percentage (0 to 100) from onBufferingUpdate, used by
     * _LUA_getPlayableDuration.
     */
    float playablePercent;

    TextureView mTextureView;

    /**
     * The TextureView's own layout params, centered; reSizeTextureSize overwrites width and height
     * in place and reapplies them.
     */
    FrameLayout.LayoutParams surfaceParam;
    /**
     * Filled in onVideoPrepared; while the height is 0, reSizeTextureSize returns without
     * resizing.
     */
    int videoWidth;
    int videoHeight;


    public VideoWidget(VideoModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        // The context must be an Activity, because it is cast below to change orientation and
        // window flags.
        super.onCreateView(context);

        mContext = context;
        mContent = new CusFrameLayout(context);
        orientation = context.getResources().getConfiguration().orientation;
        // Surface events for this view come back to this widget, which creates and binds the
        // player when the surface appears.
        mTextureView=new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        surfaceParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        surfaceParam.gravity = Gravity.CENTER;
        mContent.addView(mTextureView,surfaceParam);

         activity = (Activity) context;

        //判断需要添加什么样的controll
        if ("3".equals(model.controlStyleName)) {
            // Style "3" lets the sensor rotate the activity; onFront reapplies this and onBackend
            // restores the orientation recorded above.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mControll = (CustomLinearLayout) LayoutInflater.from(context).inflate(R.layout.videocontroll,null);
            FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            vp.gravity = Gravity.BOTTOM;
            mContent.addView(mControll,vp);
        }
        else if ("2".equals(model.controlStyleName)) {
            // Style "2" adds the same bottom control bar without touching orientation. Style "1",
            // and any other value, adds no bar, so mControll stays null, which is why every
            // callback checks it.
            mControll = (CustomLinearLayout) LayoutInflater.from(context).inflate(R.layout.videocontroll,null);
            FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            vp.gravity = Gravity.BOTTOM;
            mContent.addView(mControll,vp);

        }else if("1".equals(model.controlStyleName)){


        }

        // Returning true claims each touch that reaches the container itself, so the gesture does
        // not pass to parent views; the ACTION_UP check in CusFrameLayout.dispatchTouchEvent runs
        // before this listener.
        mContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    /****************************   以下为Video 相关   *****************************************/
    private void playVideo() {

        // An existing player is paused if needed and reset, which returns it to a state where a
        // new data source can be set.
        if (player != null) {

            if (player.isPlaying()) {
                player.pause();
            }
            player.reset();
        }

        // Stays false until the next onVideoPrepared, so seeks and position queries are ignored
        // while the new source loads.
        isPlayed = false;

        if (player != null) {
            loadVideo();
        } else {
            // No player exists until a surface is available, so loading is deferred to
            // onSurfaceTextureAvailable, which is run now if the surface already exists.
            needAutoLoad = true;
            if (mTextureView.isAvailable()) {
                onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }
        }


    }

    public void loadVideo(){

        if ("0".equals(model.sourceTypeName)) {

            File file = this.getPageSandbox().getAppSandbox().resolveFile(model.src);
            try {
                player.setDataSource("file://"+file.getAbsolutePath());
                // Preparation is asynchronous; playback starts later in onVideoPrepared. IO
                // failures are printed and swallowed.
                player.prepareAsync();
            } catch (IOException e) {

                e.printStackTrace();
            }



        }
        else{
            try{
                if (model.src.startsWith("data://")) {
                    player.setDataSource("file://"+pageSandbox.getAppSandbox().resolveFile(model.src).getAbsolutePath());
                }
                else{
                    player.setDataSource(model.src);
                }

                player.prepareAsync();
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }
        // Binds the control bar to the player on the UI thread, because loadVideo can run on the
        // background thread started in onSurfaceTextureAvailable.
        if ("3".equals(model.controlStyleName) || "2".equals(model.controlStyleName)) {

            CAPManager.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mControll.setMediaPlayer(player, VideoWidget.this);
                    //前端start
                    mControll.start();

                }
            });
        }




    }



    /**
     * Handed to DefaultMediaPlayer when it is created. It maps player events to the model's Lua
     * callbacks and to control bar and keep-screen state.
     */
    private VideoPlayerListener callBackVideoState = new VideoPlayerListener() {

        @Override
        public void onVideoSizeChanged(IViewTracker mVideoTraker, int width, int height) {


        }

        @Override
        public void onVideoPrepared(IViewTracker mVideoTraker) {

            // When pause() ran while the source was preparing, isStoped is true and nothing is
            // started.
            if (player != null && !isStoped) {

                if ("1".equals(model.repeatModeName)) {
                    player.setLooping(true);
                }

                videoWidth = player.getVideoWidth();
                videoHeight = player.getVideoHeight();
                // Uses the sizes just read to fit the texture inside the container at the video's
                // aspect ratio.
                reSizeTextureSize();

                player.start();
                changeKeepScreen(1);
                if(mControll != null)
                {
                    mControll.start();
                }
                isPlayed = true;
                //如果是继续播放
                if (model.getCurrentPlaybackTime() != 0) {
                    // Resumes from a saved position: the model stores seconds and seekTo takes
                    // milliseconds, so 12.5 becomes 12500.
                    try {
                        player.seekTo((int)(model.getCurrentPlaybackTime() * 1000));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // onpreparedtoplay receives true; onloadstate then receives "LoadStatePlayable".
                if(model.onpreparedtoplay instanceof LuaFunction)
                {
                    ((LuaFunction)model.onpreparedtoplay).executeWithoutReturnValue(VideoWidget.this, true);
                }

                if (model.onloadstate instanceof LuaFunction) {
                    ((LuaFunction)model.onloadstate).executeWithoutReturnValue(VideoWidget.this,"LoadStatePlayable");
                }

            }



        }

        @Override
        public void onVideoCompletion(IViewTracker mVideoTraker) {

            if (model.onplaybackfinish instanceof LuaFunction) {
                ((LuaFunction)model.onplaybackfinish).executeWithoutReturnValue(VideoWidget.this,"FinishReasonPlaybackEnded");
            }

            // When not looping, the bar stops, the screen may turn off, and isPause is set. With
            // the player still present, the next play() calls start() instead of reloading.
            if(!"1".equals(model.repeatModeName)) {

                if(mControll != null)
                {
                    mControll.stop();
                }
                changeKeepScreen(0);
                isPause = true;
            }

        }

        @Override
        public void onError(IViewTracker mVideoTraker, int what, int extra) {

            // Reports a pause, then an error finish, and resets the player so that a later
            // playVideo can load into it again.
            isPlayed = false;

            if (model.onplaybackstate instanceof LuaFunction) {
                LuaFunction func = (LuaFunction) model.onplaybackstate;
                if (func.isValid()) {
                    func.executeWithoutReturnValue(VideoWidget.this,"PlaybackStatePaused");
                }

            }

            if (model.onplaybackfinish instanceof LuaFunction) {



                ((LuaFunction)model.onplaybackfinish).executeWithoutReturnValue(VideoWidget.this,"FinishReasonPlaybackError");
            }


            if (player != null) {
                player.reset();
                if (mControll != null) {
                    mControll.stop();
                }
            }

        }

        @Override
        public void onBufferingUpdate(IViewTracker mVideoTraker, int percent) {
            playablePercent = percent;
        }

        @Override
        public void onInfo(IViewTracker mVideoTraker, int what) {

            // Buffering start reports "LoadStateStalled"; codes 10002 and 702 both report
            // "LoadStatePlaythroughOK"; all other info codes are ignored.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START://需要缓冲
                {
                    if (model.onloadstate != null && model.onloadstate instanceof LuaFunction) {
                        LuaFunction func = (LuaFunction) model.onloadstate;
                        if (func.isValid()) {
                            func.executeWithoutReturnValue(VideoWidget.this,"LoadStateStalled");
                        }

                    }
                }
                break;

                case 10002:
                case 702://缓冲结束
                {
                    if (model.onloadstate != null && model.onloadstate instanceof LuaFunction) {
                        LuaFunction func = (LuaFunction) model.onloadstate;
                        if (func.isValid()) {
                            func.executeWithoutReturnValue(VideoWidget.this,"LoadStatePlaythroughOK");
                        }
                    }
                }
                break;
            }
        }

        @Override
        public void onVideoStarted(IViewTracker mVideoTraker) {


            if (model.onplaybackstate instanceof LuaFunction) {
                ((LuaFunction) model.onplaybackstate).executeWithoutReturnValue(VideoWidget.this,"PlaybackStatePlaying");
            }

            // The control bar and window flag changes are posted to the UI thread.
            CAPManager.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if(mControll != null)
                    {
                        mControll.start();
                    }
                    changeKeepScreen(1);

                }
            });
        }

        @Override
        public void onVideoPaused(IViewTracker mVideoTraker) {

            if (model.onplaybackstate instanceof LuaFunction) {
                LuaFunction func = (LuaFunction) model.onplaybackstate;
                if (func.isValid()) {
                    func.executeWithoutReturnValue(VideoWidget.this,"PlaybackStatePaused");
                }
            }

            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    changeKeepScreen(0);

                    if(mControll != null)
                    {
                        // The play button reflects isPause, which is true only when pause() paused
                        // a playing player or playback completed without looping.
                        mControll.setPlayBtn(isPause);
                    }


                }
            });

        }

        @Override
        public void onVideoStopped(IViewTracker mVideoTraker) {

            if (model.onplaybackstate instanceof LuaFunction) {
                LuaFunction func = (LuaFunction) model.onplaybackstate;
                if (func.isValid()) {
                    func.executeWithoutReturnValue(VideoWidget.this,"PlaybackStateStopped");
                }
            }

            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(mControll != null)
                    {
                        mControll.stop();
                    }

                }
            });

        }

        @Override
        public void onVideoReset(IViewTracker mVideoTraker) {

            // Fired by player.reset(), which playVideo and onError both call.
            if (model.onplaybackstate instanceof LuaFunction) {
                LuaFunction func = (LuaFunction) model.onplaybackstate;
                if (func.isValid()) {
                    func.executeWithoutReturnValue(VideoWidget.this,"PlaybackStateInterrupted");
                }
            }
            if(mControll != null)
            {
                mControll.stop();
            }
        }

        @Override
        public void onVideoReleased(IViewTracker mVideoTraker) {

            // Release reports "FinishReasonUserExited" to Lua before the bar stops and the
            // keep-screen entry is removed.
            if (model.onplaybackfinish instanceof LuaFunction) {
                LuaFunction func = (LuaFunction) model.onplaybackfinish;
                if (func.isValid()) {
                    func.executeWithoutReturnValue(VideoWidget.this,"FinishReasonUserExited");
                }
            }
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeKeepScreen(0);

                    if(mControll != null)
                    {
                        mControll.stop();
                    }

                }
            });

        }

    };

    @Override
    public void onFront(){

        super.onFront();

        // Each time the page comes to the front, style "3" lets the sensor choose orientation
        // again.
        if ("3".equals(model.controlStyleName)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        else if ("2".equals(model.controlStyleName)) {

        }
        else if("1".equals(model.controlStyleName)) {

        }

    }

    @Override
    public void onBackend(){

        // Puts back the orientation captured in onCreateView before the base class handles the
        // page going to the background.
        if("3".equals(model.controlStyleName)) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        else if("2".equals(model.controlStyleName)) {


        }
        else if("1".equals(model.controlStyleName)) {
        }

        super.onBackend();

    }

    @Override
    public void release() {

        super.release();

        if (player != null) {

            // Releases the player on the UI thread and nulls it; exceptions from release are
            // ignored.
            CAPManager.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try{
                        player.release();
                        player = null;
                    }
                    catch(Exception e){

                    }

                }
            });
        }
    }


    @Override
    public void onDestroy() {

        // Releases the player at once, unlike release(), which posts the release to the UI thread.
        if (player != null) {
            try{
                player.release();
                player = null;
            }
            catch(Exception e){

            }


            if (mControll!=null) {
                mControll.stop();
            }
        }

        // The four Lua callbacks are unreferenced and cleared, so player events arriving
        // afterwards find no LuaFunction to call.
        OSUtils.unref(model.onplaybackfinish);
        OSUtils.unref(model.onloadstate);
        OSUtils.unref(model.onpreparedtoplay);
        OSUtils.unref(model.onplaybackstate);

        model.onplaybackfinish = null;
        model.onloadstate = null;
        model.onpreparedtoplay = null;
        model.onplaybackstate = null;

        // Removes this widget from the shared keep-screen map before the activity reference is
        // dropped.
        this.changeKeepScreen(0);
        activity = null;

        super.onDestroy();
    }

    /**************************** 以下跟lua有关 ******************************************/
    public void _LUA_setSrc(String src) {
        // Only stored; the new source is used on the next play() that goes through playVideo.
        model.src = src;
    }

    public String _LUA_getSrc() {
        return model.src;
    }



    @Override
    @UIThread
    public void play() {

        // Resumes only when a player exists and isPause is set; otherwise it reloads the source.
        // For example, after pause() the call only runs start(), while the first call, with no
        // player yet, goes through playVideo.
        isStoped = false;

        if (player != null && isPause)
        {
            player.start();
            isPause = false;
        }
        else
        {
            playVideo();
        }


    }

    @Override
    @UIThread
    public void pause() {

        // Set even when nothing is playing, so a source still preparing will not start when it
        // becomes ready.
        isStoped = true;

        if (player != null && player.isPlaying())
        {
            player.pause();
            isPause = true;
        }

    }

    @Override
    public void stop() {
        if (player != null){
            try{
                // After stop and release the player is gone, so the next play() builds a new one.
                player.stop();
                player.release();
                // With player null, the next play() creates a new player through
                // onSurfaceTextureAvailable.
                player = null;
            }
            catch(Exception e){

            }

        }
    }

    public String _LUA_getSourceType() {
        return model.sourceTypeName;
    }

    public void _LUA_setSourceType(String type) {
        // The model parses the string; loadVideo compares the resulting name with "0" to choose
        // between a sandbox file and a raw source.
        model.parseSourceType(type);
    }

    @Override
    public View innerView() {
        return mContent;
    }

    @Override
    public void seekingForward() {

        // Jumps 15 seconds ahead from the current position in milliseconds and restarts playback;
        // this only happens after onVideoPrepared.
        if (isPlayed) {
            int cur = player.getCurrentPosition();
            cur += 15000;
            try {
                player.seekTo(cur);
            } catch (IOException e) {
                e.printStackTrace();
            }
            player.start();

            if (model.onplaybackstate instanceof LuaFunction) {
                ((LuaFunction) model.onplaybackstate).executeWithoutReturnValue(VideoWidget.this,"PlaybackStateSeekingForward");
            }

        }

    }

    @Override
    public void seekingBackward() {

        // Moves the current millisecond position back by 15000 before seeking, then restarts
        // playback and the control bar.
        if (isPlayed) {
            int cur = player.getCurrentPosition();
            cur -= 15000;
            try {
                player.seekTo(cur);
            } catch (IOException e) {
                e.printStackTrace();
            }
            player.start();

            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mControll.start();

                }
            });


            if (model.onplaybackstate instanceof LuaFunction) {
                ((LuaFunction) model.onplaybackstate).executeWithoutReturnValue(VideoWidget.this,"PlaybackStateSeekingBackward");
            }

        }

    }

    /**
     * Last positive duration in seconds seen by _LUA_getDuration, returned again when a read
     * fails.
     */
    public float duration = 0;

    public float _LUA_getCurrentPlaybackTime() {
        // While playing, the position in milliseconds is converted to seconds and stored only when
        // positive, so 4500 ms stores 4.5. When not playing, the last stored or set value is
        // returned, which onVideoPrepared later uses to resume.
        if (isPlayed && player != null) {
            try{
                float temp = player.getCurrentPosition()/1000.0f;
                if (temp > 0) {
                    model.setCurrentPlaybackTime(temp);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

            return model.getCurrentPlaybackTime();
        } else {
            return model.getCurrentPlaybackTime();
        }

    }

    public void _LUA_setCurrentPlaybackTime(float t) {

        // Stored even when not playing; onVideoPrepared then seeks to it. While playing, it seeks
        // at once, so 2.5 seconds becomes 2500 ms.
        model.setCurrentPlaybackTime(t);

        if (isPlayed && player != null) {
            int sec = (int) (t * 1000);
            try {
                player.seekTo(sec);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public float _LUA_getDuration() {

        // Returns 0 until the video has been prepared and started.
        if (player != null && isPlayed) {
            try {
                float temp = (float) player.getDuration()/1000.0f;
                if (temp > 0) {
                    duration = temp ;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return duration;
            }
            return duration;
        } else {
            return 0;
        }
    }

    public float _LUA_getPlayableDuration() {

        if (player != null && isPlayed) {
            try {
                // getDuration()/1000 is integer division, so 95500 ms counts as 95 s; at 40
                // percent buffered this gives 40 * 95 / 100 = 38.0.
                return (playablePercent * (player.getDuration() /1000))/100;
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
        } else {
            return 0;
        }
    }


    /**
     * System UI visibility saved by the first hideNav call, with -1 meaning nothing saved yet;
     * hideNav also sets isNeedClean.
     */
    int oldValue = -1;
    boolean isNeedClean = false;

    /**
     * Callbacks are stored as plain objects and invoked only when they are a LuaFunction;
     * onDestroy unreferences them.
     */
    public void _LUA_setOnplaybackfinish(Object onplaybackfinish) {
        model.onplaybackfinish = onplaybackfinish;
    }

    public void _LUA_setOnloadstate(Object onloadstate) {
        model.onloadstate = onloadstate;
    }

    public void _LUA_setOnpreparedtoplay(Object onpreparedtoplay) {
        model.onpreparedtoplay = onpreparedtoplay;
    }

    public void _LUA_setOnplaybackstate(Object onplaybackstate) {
        model.onplaybackstate = onplaybackstate;
    }

    /**
     * These getters return the same strings that the callbacks receive, so Lua scripts can compare
     * against them.
     */
    public String _LUA_getFinishReasonPlaybackEnded() {
        return "FinishReasonPlaybackEnded";
    }

    public String _LUA_getFinishReasonPlaybackError() {
        return "FinishReasonPlaybackError";
    }

    public String _LUA_getFinishReasonUserExited() {
        return "FinishReasonUserExited";
    }

    public String _LUA_getLoadStatePlayable() {
        return "LoadStatePlayable";
    }

    public String _LUA_getLoadStatePlaythroughOK() {
        return "LoadStatePlaythroughOK";
    }

    public String _LUA_getLoadStateStalled() {
        return "LoadStateStalled";
    }

    public String _LUA_getLoadStateUnknown() {
        return "LoadStateUnknown";
    }

    public String _LUA_getPlaybackStateInterrupted() {
        return "PlaybackStateInterrupted";
    }

    public String _LUA_getPlaybackStatePaused() {
        return "PlaybackStatePaused";
    }

    public String _LUA_getPlaybackStatePlaying() {
        return "PlaybackStatePlaying";
    }

    public String _LUA_getPlaybackStateSeekingBackward() {
        return "PlaybackStateSeekingBackward";
    }

    public String _LUA_getPlaybackStateSeekingForward() {
        return "PlaybackStateSeekingForward";
    }

    public String _LUA_getPlaybackStateStopped() {
        return "PlaybackStateStopped";
    }



    @Override
    public void endSeeking() {

    }


    /**
     * Container for the texture and control bar: it shows the bar on each touch release and refits
     * the texture after layout changes.
     */
    public class CusFrameLayout extends FrameLayout {

        public CusFrameLayout(Context context) {
            super(context);
        }

        public CusFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CusFrameLayout(Context context, AttributeSet attrs,int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            // Runs before any child or touch listener sees the event, so the bar appears even
            // though the container's listener claims the touch.
            if (ev.getAction() == MotionEvent.ACTION_UP && mControll != null) {
                mControll.show();
            }
            return super.dispatchTouchEvent(ev);
        }






        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                                int bottom) {

            super.onLayout(changed, left, top, right, bottom);
            // Resizes only when the bounds changed; reSizeTextureSize also skips sizes it has
            // already handled.
            if(changed){

                reSizeTextureSize();
            }

        }



    }


    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        // An existing player is simply moved to the new surface.
        if(player!=null){
            player.setSurfaceTexture(surface);
        }else{
            // Otherwise the player is created on a new thread, bound to the surface, and the
            // pending load requested by playVideo runs there.
            new Thread(){
                public void run() {
                    player=new DefaultMediaPlayer(mContent.getContext(),callBackVideoState);
                    player.setSurfaceTexture(surface);
                    if(needAutoLoad){
                        needAutoLoad=false;
                        loadVideo();
                    }
                };
            }.start();

            // Runs on the calling thread straight away, without waiting for the player thread.
            mContent.setBackgroundColor(Color.parseColor("#000000"));
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public int oldheigth;
    public int oldwidth;

    /**
     * Fits the texture to the video's aspect ratio. A wide container fills its height: a 1920x1080
     * video in a 2340x1080 landscape area gives 1920x1080. Otherwise the width is filled: the same
     * video in a 1080x2000 portrait area gives 1080x607.
     */
    public void reSizeTextureSize() {

        // Returns until onVideoPrepared supplies a video size, which also keeps the height divisor
        // non-zero.
        if(videoHeight == 0){
            return;
        }



        int mH = mContent.getHeight();
        int mW = mContent.getWidth();

        // Returns when both container dimensions match the last ones handled.
        if(mH == oldheigth && oldwidth == mW){
            return;
        }

        oldheigth = mH;
        oldwidth = mW;

        // In landscape the width used is the screen height reported by CAPManager.
        boolean isLandscape = Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation;
        if (isLandscape) {
            mW = CAPManager.getScreenHeight();
        }
        if(mH < mW){

            int testW = (mH * videoWidth)/videoHeight;
            int testH = mH;

            int orgW = surfaceParam.width;
            int orgH = surfaceParam.height;

            // Skips setLayoutParams when the new width plus height equals the current sum.
            if(testW + testH == orgW + orgH){
                return;
            }
            surfaceParam.width = testW;
            surfaceParam.height = testH;

            mTextureView.setLayoutParams(surfaceParam);




        }else{

            int testW = mW;
            int testH = (testW * videoHeight)/videoWidth;


            int orgW = surfaceParam.width;
            int orgH = surfaceParam.height;

            if(testW + testH == orgW + orgH){
                return;
            }


            surfaceParam.width = testW;
            surfaceParam.height = testH;

            mTextureView.setLayoutParams(surfaceParam);



        }
    }

    /**
     * 隐藏虚拟按键，并且全屏
     */
    public void hideNav() {


        // 保存当前系统状态
        if (oldValue == -1) {
            // Saved only on the first call, so later calls keep the visibility that was in place
            // before any hiding.
            oldValue = ((Activity) mContext).getWindow().getDecorView()
                    .getSystemUiVisibility();
        }
        isNeedClean = true;

        Window window = ((Activity) mContext).getWindow();

        // From API 19 the navigation and status bars are hidden in sticky immersive mode; below
        // that, View.GONE is passed as the flags.
        if (Build.VERSION.SDK_INT < 19) {
            window.getDecorView().setSystemUiVisibility(View.GONE);

        } else if (Build.VERSION.SDK_INT >= 19) {

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


        }

        /*set window full screen*/
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }


    /**
     * A type of 0 removes this widget from the shared map and any other value adds it; the Integer
     * is unboxed, so null throws. The flag then follows the whole map, so with two widgets playing
     * and one pausing, the screen stays on.
     */
    public void changeKeepScreen(Integer type) {


        if(couters == null){
            return;
        }


        if( type == 0 ){

            couters.remove(this.hashCode());

        }else{

            couters.put(this.hashCode(), 1);
        }


        CAPManager.runOnUiThread(new Runnable() {

            @Override
            public void run() {


                PageSandbox ps = VideoWidget.this.getPageSandbox();
                // Does nothing once the page sandbox is gone.
                if (ps == null) {
                    return;
                }
                // Uses CAPManager's current activity rather than the widget's own activity field,
                // which onDestroy sets to null.
                Window window = CAPManager.getCurrentActivity().getWindow();


                if (couters.size() == 0) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
}
