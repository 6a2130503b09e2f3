package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class ConfigEntryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int size = ParcelReader.readObjectEnd(in);
        int id = 0;
        int groupId = 0;
        int itemId = 0;
        long rxBytes = 0;
        long txBytes = 0;
        String title = null;
        String description = null;
        int priority = 0;
        int order = -1;
        while (in.dataPosition() < size) {
            int field = in.readInt();
            switch ((char) field) {
                case '\u0001':
                    id = ParcelReader.readInt(in, field);
                    break;
                case '\u0002':
                    groupId = ParcelReader.readInt(in, field);
                    break;
                case '\u0003':
                    itemId = ParcelReader.readInt(in, field);
                    break;
                case '\u0004':
                    ParcelReader.checkSize(in, field, 8);
                    rxBytes = in.readLong();
                    break;
                case '\u0005':
                    ParcelReader.checkSize(in, field, 8);
                    txBytes = in.readLong();
                    break;
                case '\u0006':
                    title = ParcelReader.readString(in, field);
                    break;
                case '\u0007':
                    description = ParcelReader.readString(in, field);
                    break;
                case '\b':
                    priority = ParcelReader.readInt(in, field);
                    break;
                case '\t':
                    order = ParcelReader.readInt(in, field);
                    break;
                default:
                    ParcelReader.skipField(in, field);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(in, size);
        return new ConfigEntry(id, groupId, itemId, rxBytes, txBytes, title, description, priority, order);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConfigEntry[size];
    }
}
