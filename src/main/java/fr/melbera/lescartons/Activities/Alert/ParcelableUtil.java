package fr.melbera.lescartons.Activities.Alert;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes that can be stored, and those bytes back into a Parcel ready to be
 * read from its start.
 */
public class ParcelableUtil {

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    public static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        return parcel;
    }
}
