package app.compat;

public final class StringFormatCompat {
    /**
     * The prefix followed by the value, as in "Unknown Priority for value 7" or "07".
     */
    public static String format(int value, String prefix) {
        return prefix + value;
    }
}
