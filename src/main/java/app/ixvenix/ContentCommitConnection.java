/*
 * Gives the wrapped connection's commitContent an InputCallbackHandler that runs first. The
 * platform InputContentInfo is turned into an InputContentInfoCompat before the handler sees it.
 */
package app.ixvenix;

import app.v2ray.bridge.InputCallbackHandler;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

/**
 * InputConnectionWrapper that forwards the commitContent method to an InputCallbackHandler.
 * When the InputCallbackHandler returns false the call is routed to super.
 */
public final class ContentCommitConnection extends InputConnectionWrapper {

  public final InputCallbackHandler contentCallback;

  public ContentCommitConnection(InputConnection delegate, InputCallbackHandler contentCallback) {
    // Passing false makes this wrapper non-mutable, so setTarget cannot later replace the
    // delegate.
    super(delegate, false);
    this.contentCallback = contentCallback;
  }

  @Override
  public final boolean commitContent(InputContentInfo contentInfoObj, int flags, Bundle opts) {
    // The handler gets null below API 25 or when the platform passes null. Otherwise the platform
    // object is wrapped through InputContentInfoApi25.
    InputContentInfoCompat contentInfo = (contentInfoObj == null
        || Build.VERSION.SDK_INT < 25) ? null : new InputContentInfoCompat(
        new InputContentInfoCompat.InputContentInfoApi25(contentInfoObj));
    // A true result means the handler consumed the content, so the delegate never sees it.
    // Otherwise the original unwrapped object goes to the delegate.
    if (contentCallback.onCommitContent(contentInfo, flags, opts)) {
      return true;
    }
    return super.commitContent(contentInfoObj, flags, opts);
  }
}
