/*
 * Keeps login input to allowedChars, the range InputValidator also checks passwords against.
 */
package com.torrelia.login

import android.text.InputFilter

object InputFilters {
    /** Printable ASCII without the space: what the login fields accept. */
    internal val allowedChars = '!'..'~'

    /** Drops whitespace and every character outside printable ASCII from what is typed or pasted. */
    fun characterFilter(): InputFilter = InputFilter { source, start, end, _, _, _ ->
        val kept = source.subSequence(start, end).filter { it in allowedChars }
        // Null keeps the source as typed; "a b" loses its space, so "ab" goes in instead.
        if (kept.length == end - start) null else kept
    }
}
