/*
 * Subclasses reach their view only through getView, which gives null once the view is gone.
 */
package com.sdkcore.login

import java.lang.ref.WeakReference

/** Holds its view weakly, so a presenter whose request is still running does not keep the view alive. */
open class BasePresenter<V>(view: V) {
    private val viewRef = WeakReference(view)

    fun getView(): V? = viewRef.get()
}
