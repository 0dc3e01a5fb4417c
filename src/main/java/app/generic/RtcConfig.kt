package app.generic

import android.annotation.SuppressLint
import android.content.Context

import com.qiniu.droid.rtc.ai.QNRtcAISdkManager

object RtcConfig {
    /**
     * Holds a Context in a static field; the lint warning is suppressed, so storing the
     * application context keeps it from pinning an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    var appContext: Context? = null

    var signUrl: String = ""

    /** Base address of the AI service; runs and tests point it at their own server. */
    var aiBaseUrl: String = "https://api.example"
    var signCallback: QNRtcAISdkManager.SignCallback? = null
}
