// Plain stand-in for GSYVideoPlayer: called about once a second while playing.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYVideoProgressListener {
    /** progress and secProgress (buffered) are percents; positions are in milliseconds. */
    void onProgress(int progress, int secProgress, long currentPosition, long duration);
}
