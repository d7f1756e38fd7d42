/*
 * Robolectric tests of the login form. Each test inflates qg_view_login into a fresh Activity,
 * seeds the account list under the keys AccountStore reads, and wraps the form in an
 * AccountInputView. It then drives the fields and icons by id and checks text, visibility, colours
 * and drawables. The last three tests check InputValidator and InputFilters directly.
 */
package com.torrelia.login

import android.app.Activity
import android.content.Context
import android.text.SpannedString
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.torrora.android.sdk.R
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginFormTest {
    private lateinit var activity: Activity
    private lateinit var form: View

    /**
     * Stores the accounts as a JSON array and commits them, which writes before returning, so the
     * list is in place before AccountInputView reads it. With no arguments it writes nothing, so a
     * list stored by an earlier open in the same test is still read.
     */
    private fun open(vararg stored: String): AccountInputView {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        if (stored.isNotEmpty()) {
            activity.getSharedPreferences(AccountStore.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(AccountStore.KEY_ACCOUNTS, JSONArray(stored.toList()).toString()).commit()
        }
        AccountStore.getInstance().init(activity)
        form = activity.layoutInflater.inflate(R.layout.qg_view_login, null)
        activity.setContentView(form)
        return AccountInputView(activity, form)
    }

    private fun <T : View> find(id: Int): T = form.findViewById(id)

    /**
     * The drawable resource a background was loaded from, which tells the normal and error boxes
     * apart.
     */
    private fun resId(view: View) = shadowOf(view.background).createdFromResId

    @Test
    fun typingShowsClearIconAndHintWhileFiltersAndCapsApply() {
        val view = open()
        var valid: Boolean? = null
        // Keeps the last validity reported, null until the listener first fires.
        view.validityListener = object : AccountInputView.PasswordValidityListener {
            override fun onValidityChanged(isValid: Boolean) {
                valid = isValid
            }
        }
        val email = find<EditText>(R.id.et_email)
        val emailClear = find<View>(R.id.iv_email_clear)
        val emailTips = find<TextView>(R.id.tv_tips_email)
        email.setText("a b\tç@x.io" + "y".repeat(60))
        assertEquals("ab@x.io" + "y".repeat(43), email.text.toString())
        assertEquals(View.VISIBLE, emailClear.visibility)
        assertEquals(activity.getString(R.string.hw_inputBox_email_hint), emailTips.text.toString())
        assertEquals(activity.getColor(R.color.hw_inputBox_hint_textColor), emailTips.currentTextColor)
        // Clearing also hides the tips, so an empty field shows no hint.
        emailClear.performClick()
        assertEquals("", email.text.toString())
        assertEquals(View.GONE, emailClear.visibility)
        assertEquals(View.GONE, emailTips.visibility)

        val password = find<EditText>(R.id.et_password)
        val passwordClear = find<View>(R.id.iv_password_clear)
        // Five characters is one short of the minimum of 6, so the listener reports false; six
        // makes it true.
        password.setText("12345")
        assertEquals(false, valid)
        assertEquals(View.VISIBLE, passwordClear.visibility)
        password.setText("123456")
        assertEquals(true, valid)
        // Sixty characters lose their 30 spaces to the filter, and the 30 x's left are cut to 20.
        password.setText("x ".repeat(30))
        assertEquals("x".repeat(20), password.text.toString())
        // Clearing reports the empty password invalid, and the eye icon goes with the text.
        passwordClear.performClick()
        assertEquals(false, valid)
        assertEquals(View.GONE, find<View>(R.id.iv_password_eye).visibility)
    }

    @Test
    fun eyeIconSwapsPasswordBetweenHiddenAndShown() {
        open()
        val password = find<EditText>(R.id.et_password)
        val eye = find<ImageView>(R.id.iv_password_eye)
        password.setText("secret1")
        // Each click swaps the transformation and the eye drawable together.
        eye.performClick()
        assertSame(HideReturnsTransformationMethod.getInstance(), password.transformationMethod)
        assertEquals(R.drawable.hw_eye_open, shadowOf(eye.drawable).createdFromResId)
        eye.performClick()
        assertSame(PasswordTransformationMethod.getInstance(), password.transformationMethod)
        assertEquals(R.drawable.hw_eye_close, shadowOf(eye.drawable).createdFromResId)
    }

    @Test
    fun storedAccountsAreOfferedPickedAndDeleted() {
        // With nothing stored there is nothing to offer, so the drop-down stays hidden.
        open()
        assertEquals(View.GONE, find<View>(R.id.fl_email_more).visibility)
        open("not-an-email", "b@x.io")
        assertEquals("b@x.io", find<EditText>(R.id.et_email).text.toString())
        assertEquals(View.GONE, find<View>(R.id.fl_email_more).visibility)

        val view = open("a@x.io", "not-an-email", "b@x.io", "c@x.io")
        val email = find<EditText>(R.id.et_email)
        val more = find<View>(R.id.fl_email_more)
        assertEquals("a@x.io", email.text.toString())
        assertEquals(View.VISIBLE, more.visibility)

        more.performClick()
        // Robolectric records the last PopupWindow shown; its content is a ScrollView around one
        // row container.
        var popup = shadowOf(activity.application).latestPopupWindow
        var rows = (popup.contentView as ScrollView).getChildAt(0) as ViewGroup
        assertEquals(3, rows.childCount)
        rows.getChildAt(2).findViewById<View>(R.id.qg_txt_login_item).performClick()
        assertEquals("c@x.io", email.text.toString())
        assertFalse(popup.isShowing)

        more.performClick()
        popup = shadowOf(activity.application).latestPopupWindow
        rows = (popup.contentView as ScrollView).getChildAt(0) as ViewGroup
        rows.getChildAt(0).findViewById<View>(R.id.qg_img_login_info_delete).performClick()
        assertEquals(2, rows.childCount)
        assertEquals("c@x.io", email.text.toString())
        rows.getChildAt(1).findViewById<View>(R.id.qg_img_login_info_delete).performClick()
        assertEquals("", email.text.toString())
        // Storage loses only the deleted emails; the invalid entry the popup never showed stays.
        assertEquals(listOf("not-an-email", "b@x.io"), AccountStore.getInstance().getAccountList()?.accounts)

        // Deleting keeps the popup open. Clicking the field, moving focus to the password or
        // calling dismissPopup each closes it.
        assertTrue(popup.isShowing)
        email.performClick()
        assertFalse(popup.isShowing)
        more.performClick()
        popup = shadowOf(activity.application).latestPopupWindow
        find<View>(R.id.et_password).requestFocus()
        assertFalse(popup.isShowing)
        more.performClick()
        view.dismissPopup()
        assertFalse(shadowOf(activity.application).latestPopupWindow.isShowing)
    }

    @Test
    fun credentialsAreReturnedOnlyWhenValidWithTheErrorShownOtherwise() {
        val view = open()
        val email = find<EditText>(R.id.et_email)
        val tips = find<TextView>(R.id.tv_tips_email)
        // getEmail returns "" rather than null for an unusable email, here an empty one, and
        // switches the box to its error look.
        assertEquals("", view.getEmail())
        assertEquals(View.VISIBLE, find<View>(R.id.iv_email_alert).visibility)
        assertEquals(activity.getString(R.string.hw_error_email_empty), tips.text.toString())
        assertEquals(activity.getColor(R.color.hw_alert_content_textColor), tips.currentTextColor)
        assertEquals(R.drawable.hw_inputbox_bg_error, resId(find(R.id.ll_email)))
        // "player@" has no domain, so it fails EMAIL_ADDRESS and gets the invalid-email text.
        email.setText("player@")
        assertEquals("", view.getEmail())
        assertEquals(activity.getString(R.string.hw_error_email_invalid), tips.text.toString())
        email.setText("player@x.io")
        assertEquals("player@x.io", view.getEmail())
        assertEquals(View.GONE, find<View>(R.id.iv_email_alert).visibility)
        assertEquals(activity.getString(R.string.hw_inputBox_email_hint), tips.text.toString())
        assertEquals(R.drawable.hw_inputbox_bg_normal, resId(find(R.id.ll_email)))

        val password = find<EditText>(R.id.et_password)
        val passwordTips = find<TextView>(R.id.tv_tips_password)
        // Passwords follow the same pattern: five characters fail the 6-to-20 rule, and seven
        // pass.
        password.setText("12345")
        assertEquals("", view.getPassword())
        assertEquals(activity.getString(R.string.hw_error_password_invalid), passwordTips.text.toString())
        assertEquals(R.drawable.hw_inputbox_bg_error, resId(find(R.id.ll_password)))
        password.setText("secret1")
        assertEquals("secret1", view.getPassword())
        assertEquals(activity.getString(R.string.hw_inputBox_password_hint), passwordTips.text.toString())
        assertEquals(R.drawable.hw_inputbox_bg_normal, resId(find(R.id.ll_password)))
    }

    @Test
    fun inputValidatorRules() {
        assertTrue(InputValidator.isEmailValid("player.one@game.co"))
        assertFalse(InputValidator.isEmailValid(""))
        assertFalse(InputValidator.isEmailValid("player@"))
        // EMAIL_ADDRESS allows no space in the part before @.
        assertFalse(InputValidator.isEmailValid("play er@game.co"))
        // Six allowed characters is the shortest that passes, and 20 x's the longest.
        assertTrue(InputValidator.isPasswordValid("abc12!"))
        assertTrue(InputValidator.isPasswordValid("x".repeat(20)))
        assertFalse(InputValidator.isPasswordValid("abc12"))
        assertFalse(InputValidator.isPasswordValid("x".repeat(21)))
        // A space lies just below '!' and é above '~', so each fails at a valid length.
        assertFalse(InputValidator.isPasswordValid("abc 123"))
        assertFalse(InputValidator.isPasswordValid("abcé123"))
    }

    @Test
    fun characterFilterKeepsPrintableAsciiWithoutWhitespace() {
        val filter = InputFilters.characterFilter()
        val dest = SpannedString("")
        // Null means every character was kept, and Android uses the source as it is.
        assertNull(filter.filter("Ab1!~", 0, 5, dest, 0, 0))
        assertEquals("ab", filter.filter("a b", 0, 3, dest, 0, 0).toString())
        // é and U+00A0 lie above '~', and newline and tab below '!', so only x survives.
        assertEquals("x", filter.filter("é\n\tx\u00A0", 0, 5, dest, 0, 0).toString())
        // Only start to end is filtered: range 1 to 4 of "a bc d" is " bc", giving "bc".
        assertEquals("bc", filter.filter("a bc d", 1, 4, dest, 0, 0).toString())
    }
}
