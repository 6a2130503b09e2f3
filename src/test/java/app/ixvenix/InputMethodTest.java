/*
 * Tests two input-method helpers against real framework objects. ContentCommitConnection sends
 * each commitContent call to a handler first and passes it to a wrapped InputConnection only when
 * the handler returns false. EditorInfoCompat stores surrounding text, selection and stylus
 * settings in an EditorInfo. The wrapped connection is a dynamic proxy that records each call it
 * gets, so the test can tell which calls went past the handler.
 */
package app.ixvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputMethodTest {
    /**
     * This is the prefix of the extras keys; each test key is built by adding the field name to
     * it.
     */
    private static final String KEY = "androidx.core.view.inputmethod.EditorInfoCompat.";
    private final Uri content = Uri.parse("content://media/image/1");
    private final ClipDescription description = new ClipDescription("image", new String[] {"image/png"});

    @Test
    public void commitContentGoesToTheHandlerAndOnlyUnhandledToTheDelegate() {
        List<Object> delegated = new ArrayList<>();
        // The proxy records "methodName firstArgument" for any InputConnection method and always
        // returns TRUE, so a delegated call reports success.
        InputConnection delegate = (InputConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {InputConnection.class}, (proxy, method, args) -> {
                    delegated.add(method.getName() + " " + args[0]);
                    return Boolean.TRUE;
                });
        List<Object> handled = new ArrayList<>();
        // The handler records the content URI it was given, or null, and claims only a non-null
        // info with flags 1; every other call returns false and should reach the delegate.
        ContentCommitConnection connection = new ContentCommitConnection(delegate, (info, flags, opts) -> {
            handled.add(info == null ? null : info.impl.getContentUri());
            return info != null && flags == 1;
        });
        InputContentInfo info = new InputContentInfo(content, description, null);

        // This call is claimed by the handler, so the delegate must have seen nothing yet.
        assertTrue(connection.commitContent(info, 1, null));
        assertEquals(List.of(), delegated);
        // With flags 0 the handler returns false, so the delegate gets the call, and its TRUE
        // becomes the result.
        assertTrue(connection.commitContent(info, 0, null));
        // A null info is also declined by the handler and passed on, as "commitContent null".
        assertTrue(connection.commitContent(null, 1, null));
        assertEquals(List.of("commitContent " + info, "commitContent null"), delegated);
        // The handler saw all three calls, including both declined ones, so it always runs before
        // the delegate; the null is added on its own line because List.of rejects nulls.
        List<Object> expected = new ArrayList<>(List.of(content, content));
        expected.add(null);
        assertEquals(expected, handled);
    }

    @Test
    public void surroundingTextIsCopiedIntoTheExtras() {
        EditorInfo editorInfo = new EditorInfo();
        // Null text stores nothing under the surrounding-text key.
        EditorInfoCompat.setSurroundingText(editorInfo, null, 0, 0);
        assertNull(editorInfo.extras.getCharSequence(KEY + "CONTENT_SURROUNDING_TEXT"));

        // An extra put in before the call must still be there afterwards, so setting the text adds
        // to the existing bundle instead of replacing it.
        editorInfo.extras.putString("kept", "yes");
        SpannableStringBuilder text = new SpannableStringBuilder("hello");
        // Selection values of 4 and 1 are stored as given, without being swapped into order.
        EditorInfoCompat.setSurroundingText(editorInfo, text, 4, 1);
        // Text appended after the call does not show in the stored value, which stays "hello".
        text.append(" world");
        assertEquals("hello", editorInfo.extras.getCharSequence(KEY + "CONTENT_SURROUNDING_TEXT").toString());
        assertEquals(4, editorInfo.extras.getInt(KEY + "CONTENT_SELECTION_HEAD"));
        assertEquals(1, editorInfo.extras.getInt(KEY + "CONTENT_SELECTION_END"));
        assertEquals("yes", editorInfo.extras.getString("kept"));

        EditorInfoCompat.StylusHandwritingCompat.enableStylusHandwriting(editorInfo);
        assertTrue(editorInfo.isStylusHandwritingEnabled());
        // The cursor sits at offset 2 with no selection, so of "abcd" only "ab" lies before it;
        // asking for up to 10 characters still returns just those two.
        editorInfo.initialSelStart = 2;
        editorInfo.initialSelEnd = 2;
        EditorInfoCompat.InitialSurroundingTextCompat.setInitialSurroundingText(editorInfo, "abcd");
        assertEquals("ab", editorInfo.getInitialTextBeforeCursor(10, 0).toString());
    }
}
