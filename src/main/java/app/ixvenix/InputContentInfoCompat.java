/*
 * Presents content-commit metadata (content URI, description, optional link URI) through one
 * InputContentInfoImpl interface at any API level. From API 25, InputContentInfoApi25 keeps the
 * data in a platform InputContentInfo and forwards every call to it. Below that,
 * InputContentInfoBaseImpl only stores the three values, its requestPermission does nothing and it
 * exposes no platform object. The outer class just holds whichever implementation was chosen in
 * impl.
 */
package app.ixvenix;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * Helper for accessing features in InputContentInfoCompat.
 */
public final class InputContentInfoCompat {

  public final InputContentInfoImpl impl;

  /**
   * @param contentUri Content URI to be attached.
   * @param description Metadata of {@code contentUri}.
   * @param linkUri A web page {@link android.net.Uri} to be associated with {@code contentUri}.
   */
  public InputContentInfoCompat(@NonNull Uri contentUri,
      @NonNull ClipDescription description,
      @Nullable Uri linkUri) {
    // The SDK check means InputContentInfo, a class that exists only from API 25, is never
    // constructed on older devices.
    if (Build.VERSION.SDK_INT >= 25) {
      impl = new InputContentInfoApi25(contentUri, description, linkUri);
    } else {
      impl = new InputContentInfoBaseImpl(contentUri, description, linkUri);
    }
  }

  /**
   * Wraps an existing platform-backed instance with no SDK check of its own.
   * ContentCommitConnection calls it only after checking for API 25.
   */
  public InputContentInfoCompat(@NonNull InputContentInfoApi25 impl) {
    this.impl = impl;
  }

  @RequiresApi(25)
  public static final class InputContentInfoApi25 implements InputContentInfoImpl {

    /**
     * Takes Object and casts it, so any argument that is not an InputContentInfo throws
     * ClassCastException here.
     */
    public InputContentInfoApi25(@NonNull Object inputContentInfo) {
      this.inputContentInfo = (InputContentInfo) inputContentInfo;
    }

    public final InputContentInfo inputContentInfo;

    public InputContentInfoApi25(@NonNull Uri contentUri,
        @NonNull ClipDescription description, @Nullable Uri linkUri) {
      inputContentInfo = new InputContentInfo(contentUri, description, linkUri);
    }

    @NonNull
    @Override
    public final Uri getContentUri() {
      return inputContentInfo.getContentUri();
    }

    @NonNull
    @Override
    public final ClipDescription getDescription() {
      return inputContentInfo.getDescription();
    }

    @Nullable
    @Override
    public final Uri getLinkUri() {
      return inputContentInfo.getLinkUri();
    }

    @Override
    public final void requestPermission() {
      // Forwards to the platform InputContentInfo.requestPermission on the held object.
      inputContentInfo.requestPermission();
    }

    @NonNull
    @Override
    public final Object getInfoObject() {
      return inputContentInfo;
    }
  }

  public interface InputContentInfoImpl {

    @NonNull
    Uri getContentUri();

    @NonNull
    ClipDescription getDescription();

    @Nullable
    Uri getLinkUri();

    @Nullable
    Object getInfoObject();

    void requestPermission();
  }

  public static final class InputContentInfoBaseImpl implements InputContentInfoImpl {

    public final Uri contentUri;
    public final ClipDescription description;
    public final Uri linkUri;

    public InputContentInfoBaseImpl(@NonNull Uri contentUri,
        @NonNull ClipDescription description, @Nullable Uri linkUri) {
      this.contentUri = contentUri;
      this.description = description;
      this.linkUri = linkUri;
    }

    @NonNull
    @Override
    public final Uri getContentUri() {
      return contentUri;
    }

    @NonNull
    @Override
    public final ClipDescription getDescription() {
      return description;
    }

    @Nullable
    @Override
    public final Uri getLinkUri() {
      return linkUri;
    }

    /**
     * Does nothing in this implementation; only InputContentInfoApi25 forwards to a platform call.
     */
    @Override
    public final void requestPermission() {
    }

    /**
     * Always null here, because this implementation holds no platform object.
     */
    @Nullable
    @Override
    public final Object getInfoObject() {
      return null;
    }
  }
}
