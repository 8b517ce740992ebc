// Plain stand-in for GSYVideoPlayer: hands the settings to a player. It has no cache, gestures,
// auto rotation, lock or animation, so those setters only keep the chain going.
package com.shuyu.gsyvideoplayer.builder;

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoOptionBuilder {
    private String url = "";
    private String title = "";
    private long seekOnStart;
    private GSYSampleCallBack callBack = new GSYSampleCallBack();
    private GSYVideoProgressListener progressListener = (p, s, pos, dur) -> {};

    public GSYVideoOptionBuilder setUrl(String url) { this.url = url; return this; }

    public GSYVideoOptionBuilder setVideoTitle(String title) { this.title = title; return this; }

    /** Milliseconds. */
    public GSYVideoOptionBuilder setSeekOnStart(long ms) { seekOnStart = ms; return this; }

    public GSYVideoOptionBuilder setVideoAllCallBack(GSYSampleCallBack c) { callBack = c; return this; }

    public GSYVideoOptionBuilder setGSYVideoProgressListener(GSYVideoProgressListener l) { progressListener = l; return this; }

    public GSYVideoOptionBuilder setCacheWithPlay(boolean b) { return this; }

    public GSYVideoOptionBuilder setIsTouchWiget(boolean b) { return this; }

    public GSYVideoOptionBuilder setRotateViewAuto(boolean b) { return this; }

    public GSYVideoOptionBuilder setLockLand(boolean b) { return this; }

    public GSYVideoOptionBuilder setAutoFullWithSize(boolean b) { return this; }

    public GSYVideoOptionBuilder setShowFullAnimation(boolean b) { return this; }

    public GSYVideoOptionBuilder setNeedLockFull(boolean b) { return this; }

    /**
     * Only the url, title, seek position and the two listeners reach the player, and the library's
     * setUp flags such as caching are never passed on.
     */
    public void build(StandardGSYVideoPlayer player) {
        player.setUp(url, title, seekOnStart, callBack, progressListener);
    }
}
