/*
 * Parcels a flat record of an int id and four strings with no null markers, because writeString
 * and readString carry null themselves. Field order in writeToParcel and in the Parcel constructor
 * must stay the same.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Parcelable item of an announce that belongs to no room: a title and its buying date.
 */
public class OthersItemsModel implements Parcelable {

    private int id;
    private String title;
    /**
     * Plain string; nothing here checks or parses its format.
     */
    private String buy_date;
    private String created_at;
    private String updated_at;

    // Empty constructor
    public OthersItemsModel() {}

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBuy_date(String buy_date) {
        this.buy_date = buy_date;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    // Parcelable constructor
    protected OthersItemsModel(Parcel in) {
        // Fields come back in the order they were written: id, title, buy_date, created_at,
        // updated_at.
        id = in.readInt();
        title = in.readString();
        buy_date = in.readString();
        created_at = in.readString();
        updated_at = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(buy_date);
        dest.writeString(created_at);
        dest.writeString(updated_at);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<OthersItemsModel> CREATOR = new Parcelable.Creator<OthersItemsModel>() {
        @Override
        public OthersItemsModel createFromParcel(Parcel in) {
            return new OthersItemsModel(in);
        }

        @Override
        public OthersItemsModel[] newArray(int size) {
            // Lets the framework build a typed array, for instance when a Parcel holds an array of
            // these items.
            return new OthersItemsModel[size];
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
        OthersItemsModel that = (OthersItemsModel) o;
        // Every field takes part, so two items with the same id but different titles are not
        // equal.
        return id == that.id && Objects.equals(title, that.title) && Objects.equals(buy_date, that.buy_date)
                && Objects.equals(created_at, that.created_at) && Objects.equals(updated_at, that.updated_at);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal items give equal hashes, as hash-based
        // collections need.
        return Objects.hash(id, title, buy_date, created_at, updated_at);
    }
}
