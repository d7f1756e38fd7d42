/*
 * Checks login input: email by Android's full EMAIL_ADDRESS match, password by length and
 * character range.
 */
package com.torrelia.login

import android.util.Patterns

object InputValidator {
    fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** 6 to 20 characters, each one that InputFilters.characterFilter lets through. */
    fun isPasswordValid(password: String): Boolean =
        password.length in 6..20 && password.all { it in InputFilters.allowedChars }
}
