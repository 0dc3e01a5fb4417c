// Stand-in for the AI SDK's response envelope: the result stands under "response".
package com.qiniu.droid.rtc.doracore;

public class DoraRespModel<T> {
    public T response;
}
