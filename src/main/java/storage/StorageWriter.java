package storage;

import java.util.HashMap;
import java.util.Map;

/** Keeps the values written for each class name. */
public final class StorageWriter {
    private final Map<String, Map> values = new HashMap<>();

    /** Stores the values, unless asked to keep ones already set; true when they were stored. */
    public synchronized Boolean write(String className, Map classValues, Boolean setOnlyIfNotAlreadySet) {
        if (Boolean.TRUE.equals(setOnlyIfNotAlreadySet) && values.containsKey(className)) return false;
        values.put(className, classValues);
        return true;
    }
}
