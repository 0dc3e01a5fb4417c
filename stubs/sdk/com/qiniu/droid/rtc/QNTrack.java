// Stand-in for the RTC SDK's track: keeps the attached video callbacks and, as the RTC engine
// would, hands each frame given to deliverFrame to the callbacks attached at that moment.
package com.qiniu.droid.rtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.VideoFrame;

public class QNTrack {
    private final List<QNVideoDataCallback> callbacks = new CopyOnWriteArrayList<>();

    public void addVideoDataCallback(QNVideoDataCallback callback) {
        callbacks.add(callback);
    }

    public void removeVideoDataCallback(QNVideoDataCallback callback) {
        callbacks.remove(callback);
    }

    public void deliverFrame(VideoFrame frame) {
        for (QNVideoDataCallback callback : callbacks) {
            callback.onVideoDataAvailable(frame);
        }
    }
}
