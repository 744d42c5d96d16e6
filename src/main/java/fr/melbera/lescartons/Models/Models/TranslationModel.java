/*
 * Parcels an int id and two strings, written and read in the order id, locale, name. Other models
 * here hold lists of it and rebuild each element through its CREATOR.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Parcelable name of a type in one locale. Gson fills it by field name inside the stuff types.
 */
public class TranslationModel implements Parcelable {

    private int id;
    private String locale;
    private String name;

    // Empty constructor
    public TranslationModel() {}

    public void setId(int id) {
        this.id = id;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Returns null until setName is called or a parcel supplies a name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Parcelable constructor
    protected TranslationModel(Parcel in) {
        // readString returns null for a string written as null, so no presence byte is needed
        // here.
        id = in.readInt();
        locale = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(locale);
        dest.writeString(name);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<TranslationModel> CREATOR = new Parcelable.Creator<TranslationModel>() {
        @Override
        public TranslationModel createFromParcel(Parcel in) {
            return new TranslationModel(in);
        }

        @Override
        public TranslationModel[] newArray(int size) {
            return new TranslationModel[size];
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
        TranslationModel that = (TranslationModel) o;
        // Two translations with the same locale and name but different ids are unequal.
        return id == that.id && Objects.equals(locale, that.locale) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(id, locale, name);
    }
}
