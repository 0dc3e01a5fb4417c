// Stand-in for the AI SDK's action liveness result.
package com.qiniu.droid.rtc.ai.faceactlive;

public class QNFaceActionLive {
    public int errorCode;
    public String errorMsg;
}
