// Stand-in for the AI SDK's flash liveness result.
package com.qiniu.droid.rtc.ai.flashlive;

public class QNFaceFlashLive {
    public int errorCode;
    public String errorMsg;
}
