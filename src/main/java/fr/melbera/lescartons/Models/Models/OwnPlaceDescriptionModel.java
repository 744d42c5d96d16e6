/*
 * Holds a place description that is filled through setters and carried between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same
 * order: the id, the current locale, the default locale, then a presence byte followed by the
 * translation list only when that list is non-null. CREATOR is what Android uses to rebuild the
 * object from a Parcel. equals and hashCode both rely on all four fields.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Parcelable description of a user's own place: an id, its locales and its translated names.
 */
public class OwnPlaceDescriptionModel implements Parcelable {

    private int id;
    private String current_locale;
    private String default_locale;
    private List<TranslationModel> translations;

    // Empty constructor
    public OwnPlaceDescriptionModel() {}

    public void setId(int id) {
        this.id = id;
    }

    public void setCurrent_locale(String current_locale) {
        this.current_locale = current_locale;
    }

    public void setDefault_locale(String default_locale) {
        this.default_locale = default_locale;
    }

    public void setTranslations(List<TranslationModel> translations) {
        this.translations = translations;
    }

    // Parcelable constructor
    protected OwnPlaceDescriptionModel(Parcel in) {
        id = in.readInt();
        current_locale = in.readString();
        default_locale = in.readString();
        // A 0x01 flag means a list follows and any other value leaves translations null, so a null
        // list comes back as null rather than as an empty list.
        if (in.readByte() == 0x01) {
            translations = new ArrayList<>();
            // readList adds items into the list it is given, so the list must be created first;
            // the TranslationModel class loader lets those items be rebuilt.
            in.readList(translations, TranslationModel.class.getClassLoader());
        } else {
            translations = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(current_locale);
        dest.writeString(default_locale);
        // This flag byte is what the Parcel constructor reads before it decides whether to read a
        // list, so the write order here and the read order there must stay in step.
        if (translations == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(translations);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<OwnPlaceDescriptionModel> CREATOR = new Parcelable.Creator<OwnPlaceDescriptionModel>() {
        @Override
        public OwnPlaceDescriptionModel createFromParcel(Parcel in) {
            return new OwnPlaceDescriptionModel(in);
        }

        @Override
        public OwnPlaceDescriptionModel[] newArray(int size) {
            return new OwnPlaceDescriptionModel[size];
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
        OwnPlaceDescriptionModel that = (OwnPlaceDescriptionModel) o;
        // Objects.equals lets null locales or a null list compare equal to null without throwing,
        // and two lists compare element by element.
        return id == that.id && Objects.equals(current_locale, that.current_locale)
                && Objects.equals(default_locale, that.default_locale) && Objects.equals(translations, that.translations);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so objects that are equal also get equal hashes.
        return Objects.hash(id, current_locale, default_locale, translations);
    }
}
