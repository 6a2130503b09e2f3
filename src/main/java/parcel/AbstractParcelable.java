package parcel;

import android.os.Parcelable;

/**
 * Base of the parcelables written in the tagged layout of {@link writer.ErrorReporter}.
 */
public abstract class AbstractParcelable implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
