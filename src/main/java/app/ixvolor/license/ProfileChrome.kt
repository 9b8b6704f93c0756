package app.ixvolor.license

import app.ixvolor.R

/**
 * Presentation rules for the toolbar profile badge and the Account sheet header.
 */
object ProfileChrome {

    /** Color verdict of the profile-dot drawables. */
    enum class Dot { NONE, OK, WARN, BAD }

    /** Toolbar badge label for the given action. */
    fun labelRes(action: ProfileAction): Int = when (action) {
        ProfileAction.SIGN_IN -> R.string.profile_signin
        ProfileAction.ACCOUNT -> R.string.profile_account
        ProfileAction.CHOOSE_PLAN -> R.string.profile_choose
        ProfileAction.PREMIUM -> R.string.profile_premium
    }

    /** Color resource of the badge label. */
    fun labelColorRes(action: ProfileAction): Int = when (action) {
        ProfileAction.SIGN_IN -> R.color.text_muted
        ProfileAction.ACCOUNT, ProfileAction.CHOOSE_PLAN -> R.color.accent_gold
        ProfileAction.PREMIUM -> R.color.accent_ok
    }

    /** Badge dot verdict for the given action. */
    fun dot(action: ProfileAction): Dot = when (action) {
        ProfileAction.SIGN_IN -> Dot.NONE
        ProfileAction.CHOOSE_PLAN -> Dot.BAD
        ProfileAction.ACCOUNT -> Dot.WARN
        ProfileAction.PREMIUM -> Dot.OK
    }

    fun dotDrawableRes(dot: Dot): Int? = when (dot) {
        Dot.NONE -> null
        Dot.OK -> R.drawable.profile_dot_ok
        Dot.WARN -> R.drawable.profile_dot_warn
        Dot.BAD -> R.drawable.profile_dot_bad
    }

    /**
     * Initial of the Account header's first line, derived from the email's first letter or
     * digit; `null` when there is nothing to derive.
     */
    fun initial(email: String): String? = email.trim().firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString()
}
