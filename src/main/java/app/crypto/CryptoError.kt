package app.crypto

/**
 * Subclasses Error, so catch (e: Exception) blocks do not catch it.
 */
class CryptoError(message: String) : Error(message)
