/*
 * Holds an announce's latitude and longitude and carries them through parcels. writeToParcel
 * writes lat then lng, and the parcel constructor reads them back in the same order. CREATOR is
 * what readValue in AnnounceModel uses to rebuild the address. equals and hashCode compare both
 * values, so announces compare addresses by position rather than by identity.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Parcelable position of an announce. Gson fills it from the announce's "address" object, so the
 * field names are the JSON keys "lat" and "lng".
 */
public class AddressModel implements Parcelable {

    private double lat;
    private double lng;

    // Empty constructor
    public AddressModel() {}

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    // Parcelable constructor
    protected AddressModel(Parcel in) {
        // The order must match writeToParcel; swapping the two reads would silently exchange
        // latitude and longitude.
        lat = in.readDouble();
        lng = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AddressModel> CREATOR = new Parcelable.Creator<AddressModel>() {
        @Override
        public AddressModel createFromParcel(Parcel in) {
            return new AddressModel(in);
        }

        @Override
        public AddressModel[] newArray(int size) {
            return new AddressModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AddressModel that = (AddressModel) o;
        // Double.compare treats NaN as equal to itself and tells 0.0 from -0.0, unlike ==. That
        // keeps equals in step with hashCode, which hashes the boxed Double values.
        return Double.compare(that.lat, lat) == 0 && Double.compare(that.lng, lng) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lat, lng);
    }
}
