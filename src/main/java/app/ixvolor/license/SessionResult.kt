/*
 * Outcomes that SessionClient maps each session request's response onto.
 */
package app.ixvolor.license

enum class SessionResult {
    OK,
    SESSION_TAKEN,
    DEVICE_LIMIT,
    SOFT_FAIL,
    ERROR
}
