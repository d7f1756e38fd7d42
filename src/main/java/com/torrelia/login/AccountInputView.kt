package com.torrelia.login

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

import com.torrora.android.sdk.R

import java.lang.ref.WeakReference

/**
 * Wires up the email and password fields found under parentView, keeps a dropdown of stored
 * accounts for the email field, and reports field errors only when getEmail or getPassword is
 * called.
 */
class AccountInputView(activity: Activity, parentView: View) {

    /**
     * Held weakly. Once the activity is gone, showAccountPopup does nothing and the validators
     * fall back to plain Color values.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Only stored accounts that pass InputValidator.isEmailValid. The dropdown rows read this
     * list, and their delete buttons remove entries from it.
     */
    private val accounts: MutableList<String> = ArrayList()
    /**
     * Replaced by a new PopupWindow on each showAccountPopup call. It stays null until the first
     * call, so every use goes through a null-safe call.
     */
    private var accountPopup: PopupWindow? = null

    private var emailLayout: LinearLayout? = null
    private var emailEdit: EditText? = null
    private var emailClear: ImageView? = null
    private var emailAlert: ImageView? = null
    private var emailTips: TextView? = null

    private var passwordLayout: LinearLayout? = null
    private var passwordEdit: EditText? = null
    private var passwordTips: TextView? = null
    private var passwordAlert: ImageView? = null
    private var passwordClear: ImageView? = null
    private var passwordEye: ImageView? = null

    private var emailMoreLayout: FrameLayout? = null
    private var emailMoreIcon: ImageView? = null

    // 密码有效性回调（可空）
    var validityListener: PasswordValidityListener? = null

    /**
     * Called after every password edit with whether the text is at least six characters long. This
     * is looser than the isPasswordValid check used by getPassword.
     */
    interface PasswordValidityListener {
        fun onValidityChanged(isValid: Boolean)
    }

    /**
     * Registers every listener before any text is set. The prefill at the end of this block
     * therefore runs the email TextWatcher and shows the clear icon and hint.
     */
    init {
        activityRef = WeakReference(activity)
        emailLayout = parentView.findViewById(R.id.ll_email)
        emailEdit = parentView.findViewById(R.id.et_email)
        emailClear = parentView.findViewById(R.id.iv_email_clear)
        emailAlert = parentView.findViewById(R.id.iv_email_alert)
        emailTips = parentView.findViewById(R.id.tv_tips_email)

        passwordLayout = parentView.findViewById(R.id.ll_password)
        passwordEdit = parentView.findViewById(R.id.et_password)
        passwordTips = parentView.findViewById(R.id.tv_tips_password)
        passwordAlert = parentView.findViewById(R.id.iv_password_alert)
        passwordClear = parentView.findViewById(R.id.iv_password_clear)
        passwordEye = parentView.findViewById(R.id.iv_password_eye)

        emailMoreLayout = parentView.findViewById(R.id.fl_email_more)
        emailMoreIcon = parentView.findViewById(R.id.iv_email_more)

        // Shared by both fields: gaining focus in either one closes an open account dropdown.
        val onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                accountPopup?.let {
                    if (it.isShowing) {
                        it.dismiss()
                    }
                }
            }
        }

        emailEdit?.onFocusChangeListener = onFocusChangeListener
        passwordEdit?.onFocusChangeListener = onFocusChangeListener

        // LengthFilter 位于 Android 的 InputFilter 内部类
        emailEdit?.filters = arrayOf(InputFilters.characterFilter(), InputFilter.LengthFilter(50))
        // A click on an email field that already has focus fires no focus change, so the dropdown
        // is also closed here.
        emailEdit?.setOnClickListener {
            accountPopup?.let {
                if (it.isShowing) it.dismiss()
            }
        }
        // Setting empty text runs the watcher below, which hides the clear icon and the tip.
        emailClear?.setOnClickListener { emailEdit?.setText("") }

        emailEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any edit clears an earlier error mark by putting the tip back to the hint text and
            // colour. An empty field then hides the clear icon and the tip entirely.
            override fun afterTextChanged(s: Editable?) {

                emailAlert?.visibility = View.GONE
                emailTips?.apply {
                    visibility = View.VISIBLE
                    // Uses the activity passed to the constructor, not activityRef.
                    setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                    text = activity.resources.getString(R.string.hw_inputBox_email_hint)
                }

                val emailStr = s?.toString()
                if ("" != emailStr) {
                    emailClear?.visibility = View.VISIBLE
                } else {
                    emailClear?.visibility = View.GONE
                    emailTips?.visibility = View.GONE
                }
            }
        })

        // Password input goes through the same character filter as email, capped at 20 characters
        // instead of 50.
        passwordEdit?.filters = arrayOf(InputFilters.characterFilter(), InputFilter.LengthFilter(20))
        passwordEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Same reset as the email watcher. In addition, the eye toggle shows or hides together
            // with the clear icon.
            override fun afterTextChanged(s: Editable?) {
                passwordAlert?.visibility = View.GONE
                passwordTips?.apply {
                    visibility = View.VISIBLE
                    setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                    text = activity.resources.getString(R.string.hw_inputBox_password_hint)
                }

                // For example, typing "abc12" notifies false, and one more character notifies
                // true.
                val pwd = s?.toString()
                if ("" != pwd) {
                    passwordClear?.visibility = View.VISIBLE
                    passwordEye?.visibility = View.VISIBLE
                } else {
                    passwordClear?.visibility = View.GONE
                    passwordEye?.visibility = View.GONE
                    passwordTips?.visibility = View.GONE
                }

                // 通知密码有效性（仅基于长度 >= 6）
                validityListener?.onValidityChanged((s?.length ?: 0) >= 6)
            }
        })

        // Clearing the field notifies the listener with false through the watcher.
        passwordClear?.setOnClickListener { passwordEdit?.setText("") }
        passwordEye?.setOnClickListener {
            // Compared by identity with the shared instance. The initial masked state, or any
            // other transformation, counts as hidden, so the first tap reveals the text.
            if (passwordEdit?.transformationMethod !== HideReturnsTransformationMethod.getInstance()) {
                showPassword()
            } else {
                hidePassword()
            }
        }

        // Toggles the dropdown. Nothing here checks how many accounts exist. The button is only
        // made visible when two or more valid accounts are loaded.
        emailMoreLayout?.setOnClickListener {
            if (accountPopup?.isShowing == true) {
                accountPopup?.dismiss()
            } else {
                showAccountPopup()
            }
        }

        // 初始化有效账号列表
        val accountList = AccountStore.getInstance().getAccountList()
        // The store may return no list, and that case is treated like an empty one.
        val usedAccounts = accountList?.accounts
        if (usedAccounts != null && usedAccounts.isNotEmpty()) {
            for (account in usedAccounts) {
                if (InputValidator.isEmailValid(account)) {
                    accounts.add(account)
                }
            }
            if (accounts.size == 0) {
                emailMoreLayout?.visibility = View.GONE
            } else if (accounts.size == 1) {
                emailEdit?.setText(accounts[0])
                emailMoreLayout?.visibility = View.GONE
            } else {
                emailMoreLayout?.visibility = View.VISIBLE
                emailMoreLayout?.isClickable = true
                emailMoreLayout?.isFocusable = true
                emailClear?.visibility = View.GONE
                emailEdit?.setText(accounts[0])
            }
        } else {
            emailMoreLayout?.visibility = View.GONE
        }
    }

    /**
     * Unlike the watcher, this marks the field as an error and picks the empty or invalid message.
     * A valid password restores the normal look.
     */
    private fun validatePassword(): Boolean {
        var isValid = true

        val password = passwordEdit?.text.toString()
        if (!InputValidator.isPasswordValid(password)) {
            passwordAlert?.visibility = View.VISIBLE
            passwordTips?.visibility = View.VISIBLE
            // Yellow is used when the activity reference has been cleared.
            passwordTips?.setTextColor(activityRef?.get()?.resources?.getColor(R.color.hw_alert_content_textColor) ?: Color.YELLOW)
            if (TextUtils.isEmpty(password)) {
                passwordTips?.setText(R.string.hw_error_password_empty)
            } else {
                passwordTips?.setText(R.string.hw_error_password_invalid)
            }

            passwordLayout?.setBackgroundResource(R.drawable.hw_inputbox_bg_error)

            isValid = false
        } else {
            passwordAlert?.visibility = View.GONE
            passwordTips?.setTextColor(activityRef?.get()?.resources?.getColor(R.color.hw_inputBox_hint_textColor) ?: Color.WHITE)
            passwordTips?.setText(R.string.hw_inputBox_password_hint)

            passwordLayout?.setBackgroundResource(R.drawable.hw_inputbox_bg_normal)
        }
        return isValid
    }

    /**
     * The keyboard is hidden first, and the popup is told it needs no input method, so the list is
     * not covered or pushed up.
     */
    private fun showAccountPopup() {
        val activity = activityRef?.get() ?: return
        val anchor = emailEdit ?: return
        hideKeyboard(activity)
        accountPopup = PopupWindow(
            buildAccountList(activity, accounts, anchor),
            emailLayout?.width ?: anchor.width,
            anchor.height * accounts.size.coerceAtMost(5)
        )
        accountPopup?.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        accountPopup?.showAsDropDown(anchor)
    }

    /**
     * Builds one inflated row per account inside a vertical container wrapped in a ScrollView.
     * Each row has the email layout's width (or the field's width) and the field's height.
     */
    private fun buildAccountList(activity: Activity, accounts: MutableList<String>, emailEdit: EditText): View {
        val accountContainer = LinearLayout(activity)
        accountContainer.setBackgroundColor(Color.TRANSPARENT)
        val outerParams = LinearLayout.LayoutParams(
            emailLayout?.width ?: emailEdit.width,
            emailEdit.height
        )
        for (account in accounts) {
            val rowView = activity.layoutInflater.inflate(
                R.layout.qg_view_login_item, null)
            val accountText = rowView.findViewById<TextView>(R.id.qg_txt_login_item)
            accountText.text = account
            // Choosing a row closes the popup, clears any error mark on the email tip, and copies
            // the account into the field.
            accountText.setOnClickListener {
                accountPopup?.dismiss()
                if (emailAlert != null && emailTips != null) {
                    emailAlert?.visibility = View.GONE
                    emailTips?.setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                    emailTips?.text = activity.resources.getString(R.string.hw_inputBox_email_hint)
                }
                emailEdit.setText(accountText.text.toString())
            }
            val deleteButton = rowView.findViewById<ImageView>(R.id.qg_img_login_info_delete)
            // Deleting removes the account from the view, the store and the shared list. If the
            // field currently shows that account, the field is emptied first.
            deleteButton.setOnClickListener {
                val store = AccountStore.getInstance()
                val removedAccount = accountText.text.toString()
                val currentEmail = emailEdit.text.toString()
                if (currentEmail == removedAccount) {
                    emailEdit.setText("")
                }
                rowView.visibility = View.GONE
                accountContainer.removeView(rowView)
                store.removeAccount(removedAccount)
                accounts.remove(removedAccount)
                // When the last row goes, the dropdown icon is hidden and the popup closes.
                // Otherwise the popup is resized to the remaining count. For example, going from
                // three rows to two gives a height of twice the field height.
                if (accountContainer.childCount == 0) {
                    emailMoreIcon?.visibility = View.GONE
                    accountPopup?.dismiss()
                    accounts.clear()
                } else {
                    accountContainer.invalidate()
                    accountPopup?.update(
                        emailLayout?.width ?: emailEdit.width,
                        emailEdit.height * accounts.size.coerceAtMost(5)
                    )
                }
            }
            // outerParams is one object shared by every row, so all rows get the same size.
            accountContainer.addView(rowView, outerParams)
        }
        val innerParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        accountContainer.orientation = LinearLayout.VERTICAL
        accountContainer.layoutParams = innerParams
        accountContainer.setPadding(1, 1, 1, 1)
        accountContainer.setBackgroundResource(R.drawable.qg_account_pop_bg)
        // Divider drawn only between rows, not above the first or below the last.
        accountContainer.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        accountContainer.dividerDrawable = activity.resources.getDrawable(R.drawable.qg_input_divider_s)
        accountContainer.invalidate()
        // The scroll view lets rows beyond the popup's five-row height still be reached.
        val scrollView = ScrollView(activity)
        scrollView.addView(accountContainer)
        return scrollView
    }

    private fun hideKeyboard(activity: Activity) {
        // Uses the decor view's window token, so the keyboard is hidden whichever field owns it.
        val imm = activity.applicationContext
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

    /**
     * Mirrors validatePassword for the email field: error icon, empty or invalid message, and
     * error background, or the normal state when valid.
     */
    private fun validateEmail(): Boolean {
        var isValid = true

        val email = emailEdit?.text.toString()
        if (!InputValidator.isEmailValid(email)) {
            emailAlert?.visibility = View.VISIBLE
            emailTips?.visibility = View.VISIBLE
            emailTips?.setTextColor(activityRef?.get()?.resources?.getColor(R.color.hw_alert_content_textColor) ?: Color.YELLOW)

            if (TextUtils.isEmpty(email)) {
                emailTips?.setText(R.string.hw_error_email_empty)
            } else {
                emailTips?.setText(R.string.hw_error_email_invalid)
            }
            emailLayout?.setBackgroundResource(R.drawable.hw_inputbox_bg_error)

            isValid = false
        } else {
            emailAlert?.visibility = View.GONE
            emailTips?.setTextColor(activityRef?.get()?.resources?.getColor(R.color.hw_inputBox_hint_textColor) ?: Color.WHITE)
            emailTips?.setText(activityRef?.get()?.resources?.getString(R.string.hw_inputBox_email_hint))
            emailLayout?.setBackgroundResource(R.drawable.hw_inputbox_bg_normal)
        }
        return isValid
    }

    /**
     * Validation runs as a side effect. An invalid or empty password returns an empty string, and
     * the reason is only shown in the UI.
     */
    fun getPassword(): String {
        var password = ""
        if (validatePassword()) {
            password = passwordEdit?.text.toString()
        }
        return password
    }

    /**
     * Returns an empty string whenever validateEmail fails, after marking the field.
     */
    fun getEmail(): String {
        var email = ""
        if (validateEmail()) {
            email = emailEdit?.text.toString()
        }
        return email
    }

    /**
     * Safe to call before any popup has been shown, because the reference is null-checked.
     */
    fun dismissPopup() {
        accountPopup?.dismiss()
    }

    /**
     * After the transformation change, the cursor is placed back at the end of the text, and the
     * eye icon is switched to match.
     */
    fun hidePassword() {
        passwordEdit?.transformationMethod = PasswordTransformationMethod.getInstance()
        passwordEdit?.setSelection(passwordEdit?.text?.length ?: 0)
        passwordEye?.setImageResource(R.drawable.hw_eye_close)
    }

    /**
     * Same cursor handling as hidePassword. The HideReturns instance set here is what the eye
     * toggle checks for.
     */
    fun showPassword() {
        passwordEdit?.transformationMethod = HideReturnsTransformationMethod.getInstance()
        passwordEdit?.setSelection(passwordEdit?.text?.length ?: 0)
        passwordEye?.setImageResource(R.drawable.hw_eye_open)
    }
}
