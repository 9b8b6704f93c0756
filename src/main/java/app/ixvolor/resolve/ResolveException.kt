/*
 * Exception with a message and an optional underlying cause.
 */
package app.ixvolor.resolve

class ResolveException(message: String, cause: Throwable? = null) : Exception(message, cause)
