package misania

import jallevo.ThrowableSuppressor

/**
 * Calls `Throwable.addSuppressed` directly unless the Android SDK level is
 * known to be below 19, in which case the reflective lookup of
 * [ThrowableSuppressor] is used.
 */
public open class AndroidSuppressor : ThrowableSuppressor() {

    final override fun suppress(cause: Throwable, exception: Throwable) {
        // An unknown level (null) takes the direct call; only a known level below 19 falls back to
        // reflection.
        if (SdkVersionHolder.sdkInt?.let { it < 19 } == true) {
            super.suppress(cause, exception)
        } else {
            cause.addSuppressed(exception)
        }
    }

    /**
     * `android.os.Build.VERSION.SDK_INT` read reflectively; null when it can't
     * be read or is not positive.
     */
    private object SdkVersionHolder {
        /**
         * Where the Build class is absent, forName throws and this stays null.
         */
        val sdkInt: Int? = runCatching {
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
