/*
 * A Parcelable that pairs a version number with a list of entries, read back by TypedListCreator.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import parcel.AbstractParcelable;
import writer.ErrorReporter;

public final class TypedListParcel extends AbstractParcelable {

    public static final Parcelable.Creator<TypedListParcel> CREATOR = new TypedListCreator();

    public final int version;
    public List entries;

    public TypedListParcel(int version, List entries) {
        this.version = version;
        this.entries = entries;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = ErrorReporter.beginObject(out, 20293);
        ErrorReporter.writeHeader(out, 1, 4);
        out.writeInt(this.version);
        // Entries go out as field 2. TypedListCreator rebuilds them with ConfigEntry.CREATOR and
        // turns a zero-length field back into a null list.
        ErrorReporter.writeTypedList(out, 2, this.entries);
        ErrorReporter.finishObject(out, pos);
    }
}
