/*
 * Every request gets its own thread and ends in one callback. Whatever goes wrong is folded into
 * an HttpError before the single post back to the main looper: a non-200 status, a body that is
 * not JSON, or an exception while connecting or reading.
 */
package com.torrora.android.sdk.http

import android.os.Handler
import android.os.Looper
import com.sdkcore.login.HttpCallback
import com.sdkcore.login.HttpError
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

object SDKHttpUtils {
    /** The SDK server's address, such as "http://127.0.0.1:8080"; the caller sets it before any request. */
    var serverUrl: String = ""

    /**
     * POSTs params form-encoded to serverUrl + path off the main thread, then calls back on the
     * main thread: onSuccess with the body of a 200 answer as a JSONObject, else onFailed.
     */
    fun request(path: String, params: Map<String, String>?, callback: HttpCallback<JSONObject>) {
        // Read on the calling thread, so changing serverUrl later does not redirect this request.
        val url = serverUrl + path
        thread {
            val outcome: Any = try {
                // Null params send an empty body; {"goods id":"a&b"} goes out as goods+id=a%26b.
                val form = params.orEmpty().entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(form.toByteArray()) }
                val code = connection.responseCode
                // Statuses from 400 up carry their body on errorStream, which can be null, leaving
                // an empty body.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Only 200 succeeds: a 204 with no body fails as "HTTP 204". A 200 whose body is
                // not a JSON object throws, and that ends as code -1.
                if (code == 200) JSONObject(body) else HttpError(code, body.ifBlank { "HTTP $code" })
            } catch (e: Exception) {
                HttpError(-1, e.toString())
            }
            Handler(Looper.getMainLooper()).post {
                if (outcome is JSONObject) callback.onSuccess(outcome) else callback.onFailed(outcome as HttpError)
            }
        }
    }
}
