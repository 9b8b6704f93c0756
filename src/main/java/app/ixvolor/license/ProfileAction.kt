/*
 * Four profile states; ProfileChrome maps each to a badge label, color and dot.
 */
package app.ixvolor.license

enum class ProfileAction {
    SIGN_IN,

    ACCOUNT,

    CHOOSE_PLAN,

    PREMIUM,
}
