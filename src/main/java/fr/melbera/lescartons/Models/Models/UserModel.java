/*
 * Holds a full user record and parcels it in one fixed sequence: strings, one byte per boolean, a
 * string list for roles, an optional announce list and a tagged extra-info value. writeToParcel
 * and the Parcel constructor walk the fields in the same order, so a new field must be added to
 * both at the same position, and to equals and hashCode. MessageModel carries UserModel objects,
 * so a user can also be parceled inside a message. equals compares every field, including the
 * nested announces and extra info.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Parcelable user account: identity, profile, opt-ins, the user's announces and extra info.
 */
public class UserModel implements Parcelable {

    private int id;
    private String username;
    private String username_canonical;
    private String email;
    private String email_canonical;
    /**
     * Parceled as one byte, like the three other boolean fields.
     */
    private boolean enabled;
    private String password;
    private String last_login;
    private List<String> roles;
    private String civility;
    private String firstname;
    private String lastname;
    private boolean optin_partenaires;
    private boolean optin_les_cartons;
    private boolean cgv_validation;
    private String birthdate;
    private String city;
    /**
     * Parceling a user also parcels every announce in this list, so a long list makes a large
     * parcel.
     */
    private List<AnnounceModel> announces;
    private String picture_name;
    private UserExtraInfoModel extra_info;
    private String created_at;
    private String updated_at;

    // Empty constructor
    public UserModel() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUsername_canonical(String username_canonical) {
        this.username_canonical = username_canonical;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail_canonical() {
        return email_canonical;
    }

    public void setEmail_canonical(String email_canonical) {
        this.email_canonical = email_canonical;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLast_login(String last_login) {
        this.last_login = last_login;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public String getCivility() {
        return civility;
    }

    public void setCivility(String civility) {
        this.civility = civility;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setOptin_partenaires(boolean optin_partenaires) {
        this.optin_partenaires = optin_partenaires;
    }

    public void setOptin_les_cartons(boolean optin_les_cartons) {
        this.optin_les_cartons = optin_les_cartons;
    }

    public void setCgv_validation(boolean cgv_validation) {
        this.cgv_validation = cgv_validation;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public List<AnnounceModel> getAnnounces() {
        return announces;
    }

    /**
     * Stores the list it is given without copying it, so later changes by the caller show up here.
     */
    public void setAnnounces(List<AnnounceModel> announces) {
        this.announces = announces;
    }

    public String getPicture_name() {
        return picture_name;
    }

    public void setPicture_name(String picture_name) {
        this.picture_name = picture_name;
    }

    public void setExtra_info(UserExtraInfoModel extra_info) {
        this.extra_info = extra_info;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    // Parcelable constructor
    protected UserModel(Parcel in) {
        // Reads back in the same sequence writeToParcel writes: identity and email, enabled,
        // password, last_login, roles, profile strings, three opt-in bytes, birthdate, city,
        // announces, picture, extra info, timestamps.
        id = in.readInt();
        username = in.readString();
        username_canonical = in.readString();
        email = in.readString();
        email_canonical = in.readString();
        // Any nonzero byte reads as true; writeToParcel writes only 0x01 or 0x00.
        enabled = in.readByte() != 0x00;
        password = in.readString();
        last_login = in.readString();
        // createStringArrayList gives back null when writeStringList was given null.
        roles = in.createStringArrayList();
        civility = in.readString();
        firstname = in.readString();
        lastname = in.readString();
        // These three single bytes are read in the order optin_partenaires, optin_les_cartons,
        // cgv_validation. If two writes were swapped, their values would swap without any error.
        optin_partenaires = in.readByte() != 0x00;
        optin_les_cartons = in.readByte() != 0x00;
        cgv_validation = in.readByte() != 0x00;
        birthdate = in.readString();
        city = in.readString();
        // 0x01 means an announce list follows. A null list was written as 0x00 and comes back
        // null, and an empty list comes back as an empty ArrayList.
        if (in.readByte() == 0x01) {
            announces = new ArrayList<>();
            // AnnounceModel's class loader is needed to rebuild each announce in the list.
            in.readList(announces, AnnounceModel.class.getClassLoader());
        } else {
            announces = null;
        }
        picture_name = in.readString();
        // readValue reads the type tag that writeValue wrote, so a null extra info returns null.
        extra_info = (UserExtraInfoModel) in.readValue(UserExtraInfoModel.class.getClassLoader());
        created_at = in.readString();
        updated_at = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(username_canonical);
        dest.writeString(email);
        dest.writeString(email_canonical);
        // true is written as 0x01 and false as 0x00.
        dest.writeByte((byte) (enabled ? 0x01 : 0x00));
        dest.writeString(password);
        dest.writeString(last_login);
        // null is marked within the string list itself, which is why roles needs no presence byte,
        // unlike announces.
        dest.writeStringList(roles);
        dest.writeString(civility);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeByte((byte) (optin_partenaires ? 0x01 : 0x00));
        dest.writeByte((byte) (optin_les_cartons ? 0x01 : 0x00));
        dest.writeByte((byte) (cgv_validation ? 0x01 : 0x00));
        dest.writeString(birthdate);
        dest.writeString(city);
        // Example: a user with a null announce list adds one byte, 0x00. A user with two announces
        // adds 0x01 and then a list of two parceled AnnounceModel objects.
        if (announces == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(announces);
        }
        dest.writeString(picture_name);
        // writeValue puts a type tag before the object, which lets readValue tell null apart from
        // a UserExtraInfoModel.
        dest.writeValue(extra_info);
        dest.writeString(created_at);
        dest.writeString(updated_at);
    }

    /**
     * Android finds this field by its name when it unparcels a UserModel, including one nested
     * inside a MessageModel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel in) {
            return new UserModel(in);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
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
        UserModel that = (UserModel) o;
        // Primitives are compared first, so a differing id or flag rejects the match before any
        // string or list is compared. Objects.equals lets two null fields match, so two users
        // built with the empty constructor are equal.
        return id == that.id && enabled == that.enabled && optin_partenaires == that.optin_partenaires
                && optin_les_cartons == that.optin_les_cartons && cgv_validation == that.cgv_validation
                && Objects.equals(username, that.username) && Objects.equals(username_canonical, that.username_canonical)
                && Objects.equals(email, that.email) && Objects.equals(email_canonical, that.email_canonical)
                && Objects.equals(password, that.password) && Objects.equals(last_login, that.last_login)
                && Objects.equals(roles, that.roles) && Objects.equals(civility, that.civility)
                && Objects.equals(firstname, that.firstname) && Objects.equals(lastname, that.lastname)
                && Objects.equals(birthdate, that.birthdate) && Objects.equals(city, that.city)
                && Objects.equals(announces, that.announces) && Objects.equals(picture_name, that.picture_name)
                && Objects.equals(extra_info, that.extra_info) && Objects.equals(created_at, that.created_at)
                && Objects.equals(updated_at, that.updated_at);
    }

    @Override
    public int hashCode() {
        // Every field compared by equals goes into the hash, so hashing a user also hashes its
        // announces and extra info.
        return Objects.hash(id, username, username_canonical, email, email_canonical, enabled, password, last_login,
                roles, civility, firstname, lastname, optin_partenaires, optin_les_cartons, cgv_validation, birthdate,
                city, announces, picture_name, extra_info, created_at, updated_at);
    }
}
