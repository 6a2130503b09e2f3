/*
 * Rebuilds a ServiceConfig from a Parcel by reading numbered fields until the object's end. Each
 * field starts with an int whose low 16 bits give its number. Fields 1 to 5 fill the five values,
 * and any other field is skipped. A field that never appears keeps its default, 0 or false.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Reads what {@link ServiceConfig#writeToParcel} writes; booleans travel as ints.
 */
public final class ServiceConfigCreator implements Parcelable.Creator<ServiceConfig> {
    @Override
    public final ServiceConfig createFromParcel(Parcel in) {
        // The end position of the object; the loop reads fields until the data position reaches
        // it.
        int size = ParcelReader.readObjectEnd(in);
        int count = 0;
        boolean enabled = false;
        boolean active = false;
        int timeoutMs = 0;
        int delayMs = 0;
        while (in.dataPosition() < size) {
            int field = in.readInt();
            // Masking the header leaves the field number: a header with 3 in its low 16 bits sets
            // active, whatever its upper bits hold.
            switch (field & 0xFFFF) {
                case 1:
                    count = ParcelReader.readInt(in, field);
                    break;
                case 2:
                    // Any nonzero int reads as true.
                    enabled = ParcelReader.readInt(in, field) != 0;
                    break;
                case 3:
                    active = ParcelReader.readInt(in, field) != 0;
                    break;
                case 4:
                    timeoutMs = ParcelReader.readInt(in, field);
                    break;
                case 5:
                    delayMs = ParcelReader.readInt(in, field);
                    break;
                default:
                    // Unknown field numbers are skipped, so a parcel with extra fields still
                    // reads.
                    ParcelReader.skipField(in, field);
                    break;
            }
        }
        // Checked once the loop ends, against the same end position.
        ParcelReader.ensureAtEnd(in, size);
        return new ServiceConfig(count, enabled, active, timeoutMs, delayMs);
    }

    @Override
    public final ServiceConfig[] newArray(int size) {
        return new ServiceConfig[size];
    }
}
