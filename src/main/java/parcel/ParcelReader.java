/*
 * Every field header is an int: the low 16 bits hold the field id, and the high 16 bits hold the
 * size, or 0xFFFF when the size follows as its own int. readObjectEnd checks an object header and
 * computes where the object ends. The caller then reads or skips each field by its header and
 * finishes with ensureAtEnd.
 */
package parcel;

import android.os.BadParcelableException;
import android.os.Parcel;

/**
 * Reads the tagged parcel layout that {@link writer.ErrorReporter} writes.
 */
public final class ParcelReader {
    /** The field number of a whole object. */
    public static final int OBJECT_HEADER = 20293;

    public static int readSize(Parcel in, int field) {
        // Example: header 0x00040005 gives size 4, while header 0xFFFF0005 makes the next int the
        // size.
        return (field & 0xFFFF0000) == 0xFFFF0000 ? in.readInt() : field >>> 16;
    }

    /** Reads an object's header and returns the position where the object ends. */
    public static int readObjectEnd(Parcel in) {
        int header = in.readInt();
        int size = readSize(in, header);
        int start = in.dataPosition();
        // The size is read before the id is checked, so in the long form the size int has already
        // been consumed when this throws.
        if ((header & 0xFFFF) != OBJECT_HEADER) {
            throw new BadParcelableException("Not an object header: 0x" + Integer.toHexString(header));
        }
        int end = start + size;
        // Rejects a negative size and an end past the parcel's data, for example start 100 with
        // size 50 in a 120-byte parcel.
        if (size < 0 || end > in.dataSize()) {
            throw new BadParcelableException("Object size out of range: " + size + " at " + start);
        }
        return end;
    }

    public static void checkSize(Parcel in, int field, int expected) {
        int size = readSize(in, field);
        if (size != expected) {
            throw new BadParcelableException("Field size is " + size + ", expected " + expected);
        }
    }

    public static int readInt(Parcel in, int field) {
        checkSize(in, field, 4);
        return in.readInt();
    }

    /** A field of size 0 reads as null. */
    public static String readString(Parcel in, int field) {
        int size = readSize(in, field);
        int start = in.dataPosition();
        if (size == 0) {
            return null;
        }
        String value = in.readString();
        // Moves to start + size whatever readString consumed, so any padding up to the field's end
        // is skipped.
        in.setDataPosition(start + size);
        return value;
    }

    public static void skipField(Parcel in, int field) {
        int size = readSize(in, field);
        in.setDataPosition(in.dataPosition() + size);
    }

    public static void ensureAtEnd(Parcel in, int end) {
        if (in.dataPosition() != end) {
            throw new BadParcelableException("Object not read to its end: at " + in.dataPosition() + ", end " + end);
        }
    }
}
