package writer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes the tagged parcel layout that {@link parcel.ParcelReader} reads: each field is a header
 * int (field number in the low 16 bits, size in bytes in the high 16 bits) followed by its data.
 * A size of 0xFFFF or more is written as 0xFFFF with the size in the next int.
 */
public final class ErrorReporter {
    private static final int LONG_SIZE = 0xFFFF;

    public static void writeHeader(Parcel out, int field, int size) {
        if (size >= LONG_SIZE) {
            out.writeInt((LONG_SIZE << 16) | field);
            out.writeInt(size);
        } else {
            out.writeInt((size << 16) | field);
        }
    }

    /**
     * Starts a field whose size is known only once written; returns the position that
     * {@link #finishObject} needs to fill in that size.
     */
    public static int beginObject(Parcel out, int field) {
        out.writeInt((LONG_SIZE << 16) | field);
        out.writeInt(0);
        return out.dataPosition();
    }

    public static void finishObject(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }

    public static void writeString(Parcel out, int field, String value) {
        int start = beginObject(out, field);
        out.writeString(value);
        finishObject(out, start);
    }

    /** A null list is written as a field of size 0. */
    public static <T extends Parcelable> void writeTypedList(Parcel out, int field, List<T> list) {
        int start = beginObject(out, field);
        if (list != null) {
            out.writeTypedList(list);
        }
        finishObject(out, start);
    }
}
