@file:JvmName("IxvoLorAppKt")

package app.ixvolor

import android.app.Application

/**
 * The cast throws ClassCastException when the manifest's Application is not a IxvoLorApp.
 */
fun Application.asBanana(): IxvoLorApp = this as IxvoLorApp
