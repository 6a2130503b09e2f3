package app.ixvenix;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helper for accessing features in {@link EditorInfo} in a backwards compatible fashion.
 */
@SuppressLint("PrivateConstructorForUtilityClass")
public final class EditorInfoCompat {

  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * Helper for {@link EditorInfo}.
   * Used to set initial surrounding text on a {@link EditorInfo} in a backwards compatible
   * fashion.
   */
  public static final class InitialSurroundingTextCompat {

    public static void setInitialSurroundingText(@NonNull EditorInfo editorInfo,
        @NonNull CharSequence initialSurroundingText) {
      // A start of 0 declares that the given text begins at the first character of the editor
      // content.
      editorInfo.setInitialSurroundingSubText(initialSurroundingText, 0);
    }
  }

  private static final String CONTENT_SELECTION_HEAD_KEY =
      "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD";

  /**
   * Sets the portion of the text around the current cursor position to {@code editorInfo}.
   * The given {@code text} can be truncated, and it is ideal to keep the size of {@code text}
   * minimum from the performance point of view.
   *
   * @param editorInfo This object is directly modified.
   * @param text the portion of the text around the current cursor position.
   * @param selHead the character index in the given {@code text} for selection head (where the
   *        selection starts. 0-based).
   * @param selTail the character index in the given {@code text} for selection tail (where the
   *        selection ends. 0-based).
   */
  public static void setSurroundingText(@NonNull EditorInfo editorInfo,
      @Nullable CharSequence text, int selHead, int selTail) {
    // Extras are created only when absent. Other keys in an existing bundle are kept, and only the
    // three keys below are overwritten.
    if (editorInfo.extras == null) {
      editorInfo.extras = new Bundle();
    }
    // The text is copied into a SpannableStringBuilder, so later edits to the caller's text do not
    // change what is stored. A null text is stored as null.
    final SpannableStringBuilder text2 = (text != null) ? new SpannableStringBuilder(text) : null;
    editorInfo.extras.putCharSequence(
        "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", text2);
    // Head and tail are stored as given, with no check against the text length or against each
    // other.
    editorInfo.extras.putInt(CONTENT_SELECTION_HEAD_KEY, selHead);
    editorInfo.extras.putInt(
        "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selTail);
  }

  /**
   * Helper for {@link EditorInfo}.
   * Used to enable stylus handwriting on a {@link EditorInfo} in a backwards compatible
   * fashion.
   */
  public static final class StylusHandwritingCompat {

    public static void enableStylusHandwriting(@NonNull EditorInfo editorInfo) {
      editorInfo.setStylusHandwritingEnabled(true);
    }

  }
}
