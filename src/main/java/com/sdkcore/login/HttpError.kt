/*
 * Carries a failed request's status and message to HttpCallback.onFailed.
 */
package com.sdkcore.login

/** A failed request: the HTTP status (-1 when no answer came) and why it failed. */
class HttpError(val code: Int, val message: String) {
    fun errorMessage(): String = message
}
