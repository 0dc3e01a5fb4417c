// Stand-in for the AI SDK's text to speech result: audioText is the Base64 audio the service
// answers, audioBytes its decoded bytes.
package com.qiniu.droid.rtc.ai.tts;

public class QNTextToSpeak {
    public int errorCode;
    public String errorMsg;
    public String audioText;
    public byte[] audioBytes;
}
