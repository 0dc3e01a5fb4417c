// Stand-in for the AI SDK's ID-card OCR result.
package com.qiniu.droid.rtc.ai.orc;

public class QNIDCardDetect {
    public int errorCode;
    public String errorMsg;
}
