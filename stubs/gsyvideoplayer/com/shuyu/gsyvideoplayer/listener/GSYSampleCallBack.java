// Plain stand-in for GSYVideoPlayer: player events, each given the url and the title.
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack {
    public void onPrepared(String url, Object... objects) {}

    public void onAutoComplete(String url, Object... objects) {}

    public void onPlayError(String url, Object... objects) {}
}
