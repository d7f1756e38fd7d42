/*
 * Reports how a request ended: a value, or an HttpError.
 */
package com.sdkcore.login

interface HttpCallback<T> {
    fun onSuccess(result: T)
    fun onFailed(error: HttpError)
}
