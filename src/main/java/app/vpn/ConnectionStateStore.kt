/*
 * Wipes the shared encrypted preferences through SecurePreferences, committing synchronously and
 * logging instead of throwing on failure.
 */
package app.vpn

import android.content.Context
import app.secure.SecurePreferences

class ConnectionStateStore(
    val context: Context,
) {

    fun clearState() {
        try {
            // clear removes every key in the secure file, not just connection keys, including
            // entries migrated from the legacy file.
            val committed = SecurePreferences.getPrefs(context).edit().clear().commit()
            if (committed) {
                android.util.Log.v("ConnectionStateManager", "Cleared connection state")
            } else {
                android.util.Log.w(
                    "ConnectionStateManager",
                    "Preferences commit returned false",
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("ConnectionStateManager", "Failed to clear connection state", e)
        }
    }
}
