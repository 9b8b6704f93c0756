package app.ixvolor

/**
 * Device classification used by adaptive UI. Three kinds:
 *  - PHONE: smallest-screen width and current width both below 600dp.
 *  - TABLET: any other non-TV device.
 *  - TELEVISION: the system reports the television UI mode.
 */
enum class DeviceKind { PHONE, TABLET, TELEVISION }
