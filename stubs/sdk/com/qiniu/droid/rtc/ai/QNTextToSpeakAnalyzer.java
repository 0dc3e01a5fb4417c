// Stand-in for the AI SDK's text to speech analyzer: only its result callback.
package com.qiniu.droid.rtc.ai;

import com.qiniu.droid.rtc.ai.tts.QNTextToSpeak;

public class QNTextToSpeakAnalyzer {
    public interface QNTextToSpeakCallback {
        void onResult(QNTextToSpeak result);
    }
}
