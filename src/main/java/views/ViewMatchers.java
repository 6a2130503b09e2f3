package views;

import android.view.View;

public final class ViewMatchers {
    /** Tells whether a view is of one of the matcher's classes. */
    public interface Matcher {
        boolean isInstanceOfAny(View view);
    }
}
