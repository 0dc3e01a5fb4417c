package app.audio;

import com.qiniu.droid.rtc.ai.audio.QNAudioToText;

/**
 * 语音转文字回调
 */
public interface AudioToTextListener {
    /**
     * 语音转文字回调
     *
     * @param audioToText 语音转文字结果
     */
    void onAudioToText(QNAudioToText audioToText);

    /**
     * 语音转文字开始回调
     */
    void onStart();

    /**
     * 语音转文字错误回调
     *
     * @param errorType    错误类型
     * @param errorMessage 错误信息
     */
    void onError(int errorType, String errorMessage);

    /**
     * 语音转文字结束回调
     */
    void onStop();
}
