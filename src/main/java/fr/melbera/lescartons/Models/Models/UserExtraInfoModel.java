/*
 * Groups an id with four nested models (decoration style, looking for, own place description,
 * heard about) and carries them between Android components as a Parcelable. The Parcel constructor
 * reads the fields back in the order writeToParcel wrote them. equals and hashCode walk the same
 * five fields and hand the nested models to their own equals and hashCode.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserExtraInfoModel implements Parcelable {

    private int id;
    private DecorationStyleModel decoration_style;
    private LookingForModel looking_for;
    private OwnPlaceDescriptionModel own_place_description;
    private HeardAboutModel heard_about;

    public UserExtraInfoModel() {

    }

    /**
     * The four model references are stored as given, so this object shares them with the caller.
     */
    public UserExtraInfoModel(int id, DecorationStyleModel decoration_style, LookingForModel looking_for, OwnPlaceDescriptionModel own_place_description, HeardAboutModel heard_about) {
        this.id = id;
        this.decoration_style = decoration_style;
        this.looking_for = looking_for;
        this.own_place_description = own_place_description;
        this.heard_about = heard_about;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DecorationStyleModel getDecoration_style() {
        return decoration_style;
    }

    public void setDecoration_style(DecorationStyleModel decoration_style) {
        this.decoration_style = decoration_style;
    }

    public LookingForModel getLooking_for() {
        return looking_for;
    }

    public void setLooking_for(LookingForModel looking_for) {
        this.looking_for = looking_for;
    }

    public OwnPlaceDescriptionModel getOwn_place_description() {
        return own_place_description;
    }

    public void setOwn_place_description(OwnPlaceDescriptionModel own_place_description) {
        this.own_place_description = own_place_description;
    }

    public HeardAboutModel getHeard_about() {
        return heard_about;
    }

    public void setHeard_about(HeardAboutModel heard_about) {
        this.heard_about = heard_about;
    }

    // Parcelable constructor
    protected UserExtraInfoModel(Parcel in) {
        // The read order must mirror writeToParcel: the id first, then the four models in the same
        // sequence.
        id = in.readInt();
        // Each class loader lets readValue find the class that writeValue recorded; a null written
        // there comes back as null.
        decoration_style = (DecorationStyleModel) in.readValue(DecorationStyleModel.class.getClassLoader());
        looking_for = (LookingForModel) in.readValue(LookingForModel.class.getClassLoader());
        own_place_description = (OwnPlaceDescriptionModel) in.readValue(OwnPlaceDescriptionModel.class.getClassLoader());
        heard_about = (HeardAboutModel) in.readValue(HeardAboutModel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its kind, so null fields pass through and readValue can
        // rebuild the rest.
        dest.writeInt(id);
        dest.writeValue(decoration_style);
        dest.writeValue(looking_for);
        dest.writeValue(own_place_description);
        dest.writeValue(heard_about);
    }

    /**
     * Android finds this field by the name CREATOR, and createFromParcel delegates to the
     * protected Parcel constructor.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UserExtraInfoModel> CREATOR = new Parcelable.Creator<UserExtraInfoModel>() {
        @Override
        public UserExtraInfoModel createFromParcel(Parcel in) {
            return new UserExtraInfoModel(in);
        }

        @Override
        public UserExtraInfoModel[] newArray(int size) {
            return new UserExtraInfoModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors are carried in the Parcel.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserExtraInfoModel that = (UserExtraInfoModel) o;

        if (id != that.id) return false;
        // A null field matches only a null field; otherwise the nested model's own equals decides.
        if (decoration_style != null ? !decoration_style.equals(that.decoration_style) : that.decoration_style != null)
            return false;
        if (looking_for != null ? !looking_for.equals(that.looking_for) : that.looking_for != null)
            return false;
        if (own_place_description != null ? !own_place_description.equals(that.own_place_description) : that.own_place_description != null)
            return false;
        return heard_about != null ? heard_about.equals(that.heard_about) : that.heard_about == null;

    }

    @Override
    public int hashCode() {
        // The fields match those of equals, so equal objects hash alike. For example, id 5 with
        // all four models null gives 5·31⁴ = 4617605.
        int result = id;
        result = 31 * result + (decoration_style != null ? decoration_style.hashCode() : 0);
        result = 31 * result + (looking_for != null ? looking_for.hashCode() : 0);
        result = 31 * result + (own_place_description != null ? own_place_description.hashCode() : 0);
        result = 31 * result + (heard_about != null ? heard_about.hashCode() : 0);
        return result;
    }
}
