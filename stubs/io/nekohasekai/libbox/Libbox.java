// Stand-in for the sing-box core's libbox (no registry serves it): only what the app calls.
package io.nekohasekai.libbox;

import java.io.File;
import org.json.JSONObject;

public final class Libbox {
    private Libbox() {
    }

    /** Makes the core's base, working and temp folders. */
    public static void setup(SetupOptions options) {
        for (String path : new String[] {options.basePath, options.workingPath, options.tempPath}) {
            if (path != null) new File(path).mkdirs();
        }
    }

    /** A service for this configuration; JSON that doesn't parse throws. */
    public static BoxService newService(String config, PlatformInterface platform) throws Exception {
        return new BoxService(new JSONObject(config), platform);
    }
}
