// Stand-in for the RTC SDK's video frame callback.
package com.qiniu.droid.rtc;

import org.webrtc.VideoFrame;

public interface QNVideoDataCallback {
    void onVideoDataAvailable(VideoFrame videoFrame);
}
