// Stand-in for the sing-box core's libbox (no registry serves it): only what the app calls.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;

    public void setBasePath(String path) {
        basePath = path;
    }

    public void setWorkingPath(String path) {
        workingPath = path;
    }

    public void setTempPath(String path) {
        tempPath = path;
    }
}
