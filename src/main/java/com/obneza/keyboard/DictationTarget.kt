/*
 * Turns the EditorInfo of the focused field into a DictationTarget. from() resolves the app label,
 * splits the input type into class and variation, and combines these with the field's hint, label
 * and package lists to set the URL, email-address and login flags and a WritingKind. isExactField
 * and describe() then read those flags, and in describe() the three field flags take precedence
 * over the writing kind. UNKNOWN has an empty package and app name with every flag off, and is
 * returned when there is no editor info.
 */
package com.obneza.keyboard

import android.content.pm.PackageManager
import android.text.InputType
import android.view.inputmethod.EditorInfo

/**
 * The field the user is about to dictate into, classified from its input type, hint, label
 * and owning app.
 */
data class DictationTarget(
    val packageName: String,
    val appName: String,
    val isUrlField: Boolean,
    val isEmailField: Boolean, // An email address field, in any app — not just mail clients
    val isLoginField: Boolean = false, // A login field, recognised by its hint or label
    val kind: WritingKind = WritingKind.OTHER,
    val isMultiLine: Boolean = false,
) {
    /**
     * True when any of the three field flags is set; the writing kind plays no part.
     */
    val isExactField: Boolean get() = isUrlField || isEmailField || isLoginField

    /**
     * The first matching branch wins, so a URL field reads as an address bar even if other flags
     * are also set; e.g. a multi-line body in a listed mail app gives the app name followed by "
     * email".
     */
    fun describe(): String = when {
        isUrlField -> "$appName address bar"
        isEmailField -> "$appName email field"
        isLoginField -> "$appName login field"
        kind == WritingKind.EMAIL_BODY -> "$appName email"
        kind == WritingKind.EMAIL_SUBJECT -> "$appName email subject"
        else -> appName
    }

    companion object {
        val UNKNOWN = DictationTarget("", "", false, false)

        /** Username/account/login hints, matched against the field's hint and label.
         *  Not applied to email-address fields. */
        private val LOGIN_HINT = Regex(
            "user\\s?name|\\buser\\b|log\\s?in|sign\\s?in|account|e-?mail",
            RegexOption.IGNORE_CASE,
        )

        /** Classifies the focused field; an unknown target when there is no editor info. */
        fun from(info: EditorInfo?, packageManager: PackageManager): DictationTarget {
            if (info == null) return UNKNOWN
            // When the label lookup throws NameNotFoundException, the raw package name is used as
            // the app name.
            val pkg = info.packageName ?: ""
            val app = try {
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                pkg
            }
            // Class and variation are separate bit fields of inputType, and each variation check
            // below counts only when the class is TEXT; e.g. a web email field has class TEXT and
            // variation WEB_EMAIL_ADDRESS.
            val cls = info.inputType and InputType.TYPE_MASK_CLASS
            val variation = info.inputType and InputType.TYPE_MASK_VARIATION
            val text = cls == InputType.TYPE_CLASS_TEXT
            val multiLine = text && (info.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0)
            val isEmail = text && (
                variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                )
            // Hint and label are joined with a space so one regex pass covers both; when both are
            // null nothing can match and isLogin stays false.
            val hint = listOfNotNull(info.hintText?.toString(), info.label?.toString()).joinToString(" ")
            // Email-address fields are excluded here, so the e-mail alternative in LOGIN_HINT
            // cannot also mark them as login fields.
            val isLogin = !isEmail && LOGIN_HINT.containsMatchIn(hint)
            // Order matters: a subject field wins over body and chat. A multi-line field in a mail
            // app counts as body only when it is neither an address nor a login field. Any other
            // field in a listed chat app is CHAT.
            val kind = when {
                text && (
                    variation == InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT ||
                        (EMAIL_APPS.contains(pkg) && hint.contains("subject", true))
                    ) -> WritingKind.EMAIL_SUBJECT
                EMAIL_APPS.contains(pkg) && multiLine && !isEmail && !isLogin -> WritingKind.EMAIL_BODY
                CHAT_APPS.contains(pkg) -> WritingKind.CHAT
                else -> WritingKind.OTHER
            }
            // isEmail and isLogin are passed positionally as the fourth and fifth arguments, after
            // the named isUrlField.
            return DictationTarget(
                pkg,
                app,
                isUrlField = text && variation == InputType.TYPE_TEXT_VARIATION_URI,
                isEmail,
                isLogin,
                kind,
                isMultiLine = multiLine,
            )
        }

        /**
         * Compared exactly against info.packageName, so case and spelling must match.
         */
        private val EMAIL_APPS = setOf(
            "com.google.android.gm",
            "com.microsoft.office.outlook",
            "com.samsung.android.email.provider",
            "com.yahoo.mobile.client.android.mail",
            "ch.protonmail.android",
            "me.proton.android.mail",
            "com.readdle.spark",
            "com.fsck.k9",
            "net.thunderbird.android",
            "com.edison.android.mail",
        )

        private val CHAT_APPS = setOf(
            "com.whatsapp",
            "com.whatsapp.w4b",
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.Slack",
            "com.microsoft.teams",
            "com.discord",
            "org.telegram.messenger",
            "org.thoughtcrime.securesms",
            "com.facebook.orca",
            "com.instagram.android",
            "com.snapchat.android",
            "com.google.android.apps.dynamite",
        )
    }
}
