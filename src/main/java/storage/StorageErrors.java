package storage;

import java.util.ArrayList;

import paths.ErrorWrapper;

/** The storage replies' error form, the same as ErrorWrapper's. */
public final class StorageErrors {
    public static ArrayList<Object> wrap(Throwable exception) {
        return ErrorWrapper.wrap(exception);
    }
}
