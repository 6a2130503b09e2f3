/*
 * Binds getKey to native code loaded from the native_crypto library.
 */
package com.renrolix.mori_vpn_mobile

class NativeCrypto {
    companion object {
        init {
            System.loadLibrary("native_crypto")
        }
    }

    external fun getKey(): ByteArray
}
