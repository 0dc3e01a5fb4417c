/*
 * Wraps a caller's JSON in a fixed envelope, adds Host and Authorization headers, and posts it
 * synchronously through one shared OkHttp client whose network interceptor sees every request.
 */
package app.net

import app.generic.RtcConfig
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object TaskHttpClient {
    /**
     * Built on first use, then reused by every call.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .addNetworkInterceptor(NetworkInterceptor())
                .build()
    }

    fun getInstance() = this

    fun postTask(url: String, paramJson: JsonObject): Response {
        val json = JsonObject()
        // The task id is the same for every call; the caller's JSON goes under "request".
        json.addProperty("task_id", "task_face_flash_fail")
        json.add("request", paramJson)
        val body: RequestBody = json.toString().toRequestBody("application/json".toMediaType())

        val headers: MutableMap<String, String> = HashMap()
        headers["Host"] = "ap-open-z0.qiniuapi.com"
        headers["Authorization"] = RtcConfig.signUrl
        return postRequest(url, headers, body)
    }

    fun postRequest(url: String, headers: Map<String, String>, body: RequestBody): Response {
        val request = Request.Builder()
                .url(url)
                .apply {
                    for ((key, value) in headers) {
                        addHeader(key, value)
                    }
                }
                .post(body)
                .build()
        // execute() blocks until the response arrives, so call it off the main thread; the caller
        // must close the returned Response.
        return client.newCall(request).clone().execute()
    }
}
