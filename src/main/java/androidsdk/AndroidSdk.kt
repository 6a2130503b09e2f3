package androidsdk

import misania.AndroidSuppressor

public class AndroidSdk : AndroidSuppressor() {

    /** SDK level read reflectively; null when it can't be read or is not positive. */
    private object AndroidSdkVersion {

        /**
         * Read once on first access; a non-Int or non-positive value gives null.
         */
        val sdkInt: Int? = runCatching {
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }

    }

}
