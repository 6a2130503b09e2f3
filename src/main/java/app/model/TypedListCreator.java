package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import parcel.ParcelReader;

public final class TypedListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int size = ParcelReader.readObjectEnd(in);
        int version = 0;
        ArrayList entries = null;
        while (in.dataPosition() < size) {
            int field = in.readInt();
            switch ((char) field) {
                case '\u0001':
                    version = ParcelReader.readInt(in, field);
                    break;
                case '\u0002':
                    Parcelable.Creator<ConfigEntry> creator = ConfigEntry.CREATOR;
                    int length = ParcelReader.readSize(in, field);
                    int start = in.dataPosition();
                    if (length != 0) {
                        entries = in.createTypedArrayList(creator);
                        in.setDataPosition(start + length);
                        break;
                    } else {
                        entries = null;
                        break;
                    }
                default:
                    ParcelReader.skipField(in, field);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(in, size);
        return new TypedListParcel(version, entries);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TypedListParcel[size];
    }
}
