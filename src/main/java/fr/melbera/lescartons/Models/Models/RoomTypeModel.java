/*
 * Parcels a room type with its timestamps, locales and an optional translation list framed by a
 * presence byte. The read side must mirror writeToParcel field for field: id, created_at,
 * updated_at, current_locale, default_locale, then the byte and the list. RoomModel writes this
 * type with writeValue, so each room carries it inside its own parcel.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Parcelable type of a room: an id, its locales, its translated names and timestamps.
 */
public class RoomTypeModel implements Parcelable {

    private int id;
    private String created_at;
    private String updated_at;
    private String current_locale;
    private String default_locale;
    /**
     * Null and empty stay distinct through parceling, so code that reads this list must handle
     * both.
     */
    private List<TranslationModel> translations;

    // Empty constructor
    public RoomTypeModel() {}

    public void setId(int id) {
        this.id = id;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setCurrent_locale(String current_locale) {
        this.current_locale = current_locale;
    }

    public void setDefault_locale(String default_locale) {
        this.default_locale = default_locale;
    }

    /**
     * Stores the reference it is given, with no copy and no null check.
     */
    public void setTranslations(List<TranslationModel> translations) {
        this.translations = translations;
    }

    // Parcelable constructor
    protected RoomTypeModel(Parcel in) {
        id = in.readInt();
        created_at = in.readString();
        updated_at = in.readString();
        current_locale = in.readString();
        default_locale = in.readString();
        // Only 0x01 builds a list. 0x00, which is written for a null list, leaves the field null.
        if (in.readByte() == 0x01) {
            translations = new ArrayList<>();
            // The class loader is passed so each element can be rebuilt through TranslationModel's
            // CREATOR.
            in.readList(translations, TranslationModel.class.getClassLoader());
        } else {
            translations = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(current_locale);
        dest.writeString(default_locale);
        if (translations == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(translations);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<RoomTypeModel> CREATOR = new Parcelable.Creator<RoomTypeModel>() {
        @Override
        public RoomTypeModel createFromParcel(Parcel in) {
            return new RoomTypeModel(in);
        }

        @Override
        public RoomTypeModel[] newArray(int size) {
            return new RoomTypeModel[size];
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
        RoomTypeModel that = (RoomTypeModel) o;
        // Timestamps take part, so the same type read at two different update times compares
        // unequal.
        return id == that.id && Objects.equals(created_at, that.created_at) && Objects.equals(updated_at, that.updated_at)
                && Objects.equals(current_locale, that.current_locale) && Objects.equals(default_locale, that.default_locale)
                && Objects.equals(translations, that.translations);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal types land in the same hash
        // bucket.
        return Objects.hash(id, created_at, updated_at, current_locale, default_locale, translations);
    }
}
