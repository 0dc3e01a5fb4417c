// Stand-in for the AI SDK's speech to text result.
package com.qiniu.droid.rtc.ai.audio;

public class QNAudioToText {
    public String text;
}
