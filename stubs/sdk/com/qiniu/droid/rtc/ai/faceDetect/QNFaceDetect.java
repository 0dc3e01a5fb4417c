// Stand-in for the AI SDK's face detection result.
package com.qiniu.droid.rtc.ai.faceDetect;

public class QNFaceDetect {
    public int errorCode;
    public String errorMsg;
}
