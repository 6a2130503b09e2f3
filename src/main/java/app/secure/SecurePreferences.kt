/*
 * Lazily builds one encrypted SharedPreferences instance keyed by an Android KeyStore master key
 * and hands that same instance to every later caller. The first successful getPrefs in a process
 * also copies entries from the older plain preferences file into it, clearing that file only after
 * the copy commits. A creation failure surfaces as SecurityException instead of returning an
 * unencrypted store.
 */
package app.secure

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SecurePreferences {
    private const val FILE_NAME = "mori_vpn_secure_state"

    /**
     * Volatile so the unlocked read in getPrefs sees an instance published by another thread
     * inside the synchronized block.
     */
    @Volatile
    private var cachedPrefs: SharedPreferences? = null

    fun getPrefs(context: Context): SharedPreferences =
        cachedPrefs ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both missed the fast
            // path from creating two stores, and it makes migration run once per process, right
            // after caching.
            cachedPrefs ?: createEncryptedPrefs(context).also {
                cachedPrefs = it
                migrateLegacyPrefs(context, it)
            }
        }

    private fun createEncryptedPrefs(context: Context): SharedPreferences =
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // Preference keys are encrypted deterministically with AES256-SIV so lookups by name
            // still work, while values use AES256-GCM.
            EncryptedSharedPreferences.create(
                context,
                FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Any failure while building the key or the file is logged and rethrown as
            // SecurityException, so every caller of getPrefs must be ready for that exception.
            Log.e("SecurePreferences", "Failed to create encrypted preferences - cannot store sensitive data", e)
            // Never fall back to unencrypted storage
            throw SecurityException("Cannot create secure storage. Device may not support encryption or KeyStore is unavailable.", e)
        }

    private fun migrateLegacyPrefs(context: Context, securePrefs: SharedPreferences) {
        val legacyPrefs = context.getSharedPreferences("mori_vpn_state", Context.MODE_PRIVATE)
        // Returns early when the legacy file is empty, so ordinary starts after a completed
        // migration write nothing.
        if (legacyPrefs.all.isEmpty()) return

        Log.i("SecurePreferences", "Migrating ${legacyPrefs.all.size} entries from legacy preferences")

        try {
            val editor = securePrefs.edit()
            for ((key, value) in legacyPrefs.all) {
                // Values of any type not listed below fall through the when without an else branch
                // and are skipped silently.
                when (value) {
                    is String -> editor.putString(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Set<*> -> editor.putStringSet(key, value as Set<String>)
                }
            }
            // commit writes synchronously and reports success. On false the legacy file is left
            // intact, so the next process to call getPrefs migrates the same entries again.
            if (editor.commit()) {
                // Only clear legacy prefs after successful migration
                legacyPrefs.edit().clear().commit()
                Log.i("SecurePreferences", "Migration complete")
            } else {
                Log.e("SecurePreferences", "Migration commit failed")
            }
        } catch (e: Exception) {
            // Migration errors are only logged, so getPrefs still returns the encrypted store even
            // when the copy failed.
            Log.e("SecurePreferences", "Migration failed", e)
        }
    }
}
