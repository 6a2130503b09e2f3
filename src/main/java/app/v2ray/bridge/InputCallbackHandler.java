package app.v2ray.bridge;

import android.os.Bundle;

import app.ixvenix.InputContentInfoCompat;

/**
 * Handles content that an input method commits through {@link app.ixvenix.ContentCommitConnection};
 * returns true when it has consumed the commit.
 */
public interface InputCallbackHandler {
    boolean onCommitContent(InputContentInfoCompat contentInfo, int flags, Bundle opts);
}
