package app.ixvolor.license

/** Reasons the license server may block use. */
enum class LicenseBlock {
    NONE,
    DEVICE_LIMIT,
    SESSION_TAKEN,
}
