// Stand-in for the AI SDK's face comparison result.
package com.qiniu.droid.rtc.ai.faceCompare;

public class QNFaceCompare {
    public int errorCode;
    public String errorMsg;
}
