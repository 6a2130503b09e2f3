/*
 * A Parcelable bundle of a count, two flags and two millisecond values, written in a tagged field
 * layout. ServiceConfigCreator is registered as CREATOR to read it back.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.AbstractParcelable;
import writer.ErrorReporter;

public final class ServiceConfig extends AbstractParcelable {

    public static final Parcelable.Creator<ServiceConfig> CREATOR = new ServiceConfigCreator();

    public final int count;
    public final boolean enabled;
    public final boolean active;
    public final int timeoutMs;
    public final int delayMs;

    public ServiceConfig(int count, boolean enabled, boolean active, int timeoutMs, int delayMs) {
        this.count = count;
        this.enabled = enabled;
        this.active = active;
        this.timeoutMs = timeoutMs;
        this.delayMs = delayMs;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // beginObject writes the object header and returns its position, which finishObject needs
        // in order to close the object after the fields.
        int pos = ErrorReporter.beginObject(out, 20293);
        // Each field gets a header with an id from 1 to 5 and size 4 before its int, and booleans
        // are stored as 1 or 0. These ids must match what the creator reads.
        ErrorReporter.writeHeader(out, 1, 4);
        out.writeInt(this.count);
        ErrorReporter.writeHeader(out, 2, 4);
        out.writeInt(this.enabled ? 1 : 0);
        ErrorReporter.writeHeader(out, 3, 4);
        out.writeInt(this.active ? 1 : 0);
        ErrorReporter.writeHeader(out, 4, 4);
        out.writeInt(this.timeoutMs);
        ErrorReporter.writeHeader(out, 5, 4);
        out.writeInt(this.delayMs);
        ErrorReporter.finishObject(out, pos);
    }
}
