/*
 * Turns JSON text into objects with Gson, returning null instead of throwing when the text is
 * null, empty or fails to parse; parseResponse reads a DoraRespModel wrapper and returns only its
 * response payload.
 */
package app.generic

import android.text.TextUtils

import com.google.gson.Gson
import com.qiniu.droid.rtc.doracore.DoraRespModel

object JsonParser {

    fun <T> parseJson(json: String?, clazz: Class<T>): T? {
        // TextUtils.isEmpty is true for both null and "", so either one returns null before any
        // Gson is built.
        if (TextUtils.isEmpty(json)) {
            return null
        }
        var result: T? = null
        try {
            result = Gson().fromJson(json, clazz)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    fun <T> parseResponse(json: String?, clazz: Class<T>): T? {
        if (TextUtils.isEmpty(json)) {
            return null
        }
        var result: T? = null
        // Runtime type DoraRespModel<clazz>, so Gson can build the wrapped payload
        val type = ParameterizedTypeImpl(DoraRespModel::class.java, arrayOf<Class<*>>(clazz))
        try {
            result = Gson().fromJson<DoraRespModel<T>>(json, type).response
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
