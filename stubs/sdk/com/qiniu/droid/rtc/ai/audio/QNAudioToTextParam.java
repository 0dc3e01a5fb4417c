// Stand-in for the AI SDK's speech to text parameters, sent with the announced sample rate.
package com.qiniu.droid.rtc.ai.audio;

public class QNAudioToTextParam {
}
