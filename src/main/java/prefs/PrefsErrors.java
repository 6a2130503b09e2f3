package prefs;

import java.util.ArrayList;

import paths.ErrorWrapper;

/** The preference replies' error form, the same as ErrorWrapper's. */
public final class PrefsErrors {
    public static ArrayList<Object> wrap(Throwable exception) {
        return ErrorWrapper.wrap(exception);
    }
}
