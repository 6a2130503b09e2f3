/*
 * A fixed record of nine values that travels in a Parcel as one framed object. writeToParcel
 * writes the fields in order, from 1 to 9, and the shared CREATOR reads them back by field number.
 * Ints and longs are preceded by a header giving the field number and a size of 4 or 8; the two
 * strings go through writeString.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.AbstractParcelable;
import writer.ErrorReporter;

/**
 * An item of {@link TypedListParcel}, written in fields 1 to 9 as {@link ConfigEntryCreator} reads them.
 */
public final class ConfigEntry extends AbstractParcelable {

    /**
     * Android looks this field up by name to read parcels of this class.
     */
    public static final Parcelable.Creator<ConfigEntry> CREATOR = new ConfigEntryCreator();

    public final int id;
    public final int groupId;
    public final int itemId;
    public final long rxBytes;
    public final long txBytes;
    public final String title;
    public final String description;
    public final int priority;
    public final int order;

    public ConfigEntry(int id, int groupId, int itemId, long rxBytes, long txBytes, String title,
            String description, int priority, int order) {
        this.id = id;
        this.groupId = groupId;
        this.itemId = itemId;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.title = title;
        this.description = description;
        this.priority = priority;
        this.order = order;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The position returned here is passed to finishObject after the last field, so the
        // object's frame can be completed once its length is known.
        int pos = ErrorReporter.beginObject(out, 20293);
        ErrorReporter.writeHeader(out, 1, 4);
        out.writeInt(this.id);
        ErrorReporter.writeHeader(out, 2, 4);
        out.writeInt(this.groupId);
        ErrorReporter.writeHeader(out, 3, 4);
        out.writeInt(this.itemId);
        ErrorReporter.writeHeader(out, 4, 8);
        out.writeLong(this.rxBytes);
        ErrorReporter.writeHeader(out, 5, 8);
        out.writeLong(this.txBytes);
        // The strings go through writeString with only their field number; no size is given here.
        ErrorReporter.writeString(out, 6, this.title);
        ErrorReporter.writeString(out, 7, this.description);
        ErrorReporter.writeHeader(out, 8, 4);
        out.writeInt(this.priority);
        ErrorReporter.writeHeader(out, 9, 4);
        out.writeInt(this.order);
        ErrorReporter.finishObject(out, pos);
    }
}
