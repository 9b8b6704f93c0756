/*
 * Selects how a media source is built; playback here always uses NAKED.
 */
package app.ixvolor.live

enum class PlayMode { NAKED, ADDON_UA_FALLBACK }
