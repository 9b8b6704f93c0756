package app.ixvolor.license

/** A referral code and its share link. */
data class Referral(val code: String, val link: String)
