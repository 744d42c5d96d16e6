/*
 * Carries one message with its two timestamps and the users who created and last updated it, and
 * parcels it field by field. The author objects travel through writeValue and readValue, so each
 * is written with its own type tag and may be null. equals and hashCode reach into those UserModel
 * objects, so comparing two messages also compares their users field by field.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Parcelable message of a contact thread, with the users who created and last updated it.
 */
public class MessageModel implements Parcelable {

    private int id;
    private String message;
    /**
     * Timestamps are kept as the strings received and are not parsed here.
     */
    private String created_at;
    private String updated_at;
    private UserModel created_by;
    private UserModel updated_by;

    // Empty constructor
    public MessageModel() {}

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public UserModel getCreated_by() {
        return created_by;
    }

    public void setCreated_by(UserModel created_by) {
        this.created_by = created_by;
    }

    public void setUpdated_by(UserModel updated_by) {
        this.updated_by = updated_by;
    }

    // Parcelable constructor
    protected MessageModel(Parcel in) {
        // Reads in exactly the order writeToParcel writes. Moving one line shifts every later
        // field and corrupts the objects read after it.
        id = in.readInt();
        message = in.readString();
        created_at = in.readString();
        updated_at = in.readString();
        // readValue reads the type tag that writeValue wrote and needs UserModel's class loader to
        // find its CREATOR. A null author comes back as null.
        created_by = (UserModel) in.readValue(UserModel.class.getClassLoader());
        updated_by = (UserModel) in.readValue(UserModel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(message);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeValue(created_by);
        dest.writeValue(updated_by);
    }

    /**
     * Android looks this field up by the name CREATOR when it rebuilds a MessageModel from a
     * Parcel, so it must stay public static and keep that name.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MessageModel> CREATOR = new Parcelable.Creator<MessageModel>() {
        @Override
        public MessageModel createFromParcel(Parcel in) {
            return new MessageModel(in);
        }

        @Override
        public MessageModel[] newArray(int size) {
            return new MessageModel[size];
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
        MessageModel that = (MessageModel) o;
        // Objects.equals treats two null fields as equal, so two messages whose created_by are
        // both null still match on that field.
        return id == that.id && Objects.equals(message, that.message) && Objects.equals(created_at, that.created_at)
                && Objects.equals(updated_at, that.updated_at) && Objects.equals(created_by, that.created_by)
                && Objects.equals(updated_by, that.updated_by);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, message, created_at, updated_at, created_by, updated_by);
    }
}
