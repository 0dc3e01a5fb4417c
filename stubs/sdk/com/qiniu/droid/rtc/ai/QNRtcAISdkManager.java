// Stand-in for the AI SDK's manager: only the callback that signs a request URL.
package com.qiniu.droid.rtc.ai;

public class QNRtcAISdkManager {
    public interface SignCallback {
        /** Turns the URL of a request into the token sent as its Authorization header. */
        String signUrlToToken(String url);
    }
}
