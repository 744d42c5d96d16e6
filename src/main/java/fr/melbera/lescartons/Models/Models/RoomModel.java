/*
 * Holds one room with its type and the list of stuffs on it, and parcels the whole tree in one
 * pass. The room type is written with writeValue. The stuff list follows a presence byte and is
 * written with writeList, which parcels each StuffModel in turn. Read and write order must match
 * exactly, because the Parcel carries no field names. equals compares the nested type and every
 * stuff in list order.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Parcelable room of an announce: its picture, its type and the stuffs placed on the picture.
 * room_main is 1 for the announce's main room.
 */
public class RoomModel implements Parcelable {

    private int id;
    private String reference;
    private String picture_name;
    private String updated_at;
    private String created_at;
    /**
     * Stored and parceled as a plain int; nothing here restricts it to 0 or 1.
     */
    private int room_main;
    private RoomTypeModel room_type;
    private List<StuffModel> stuffs;

    // Empty constructor
    public RoomModel() {}

    public void setId(int id) {
        this.id = id;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getPicture_name() {
        return picture_name;
    }

    public void setPicture_name(String picture_name) {
        this.picture_name = picture_name;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public int getRoom_main() {
        return room_main;
    }

    public void setRoom_main(int room_main) {
        this.room_main = room_main;
    }

    public void setRoom_type(RoomTypeModel room_type) {
        this.room_type = room_type;
    }

    /**
     * Returns the stored list itself, possibly null, so adding or removing a stuff through it
     * changes this room.
     */
    public List<StuffModel> getStuffs() {
        return stuffs;
    }

    public void setStuffs(List<StuffModel> stuffs) {
        this.stuffs = stuffs;
    }

    // Parcelable constructor
    protected RoomModel(Parcel in) {
        id = in.readInt();
        reference = in.readString();
        picture_name = in.readString();
        updated_at = in.readString();
        created_at = in.readString();
        room_main = in.readInt();
        // A null room type comes back as null. Otherwise the class loader is used to find
        // RoomTypeModel's CREATOR.
        room_type = (RoomTypeModel) in.readValue(RoomTypeModel.class.getClassLoader());
        // 0x01 means a stuff list follows and 0x00 restores null, so a null list and an empty list
        // each come back as they were sent.
        if (in.readByte() == 0x01) {
            stuffs = new ArrayList<>();
            in.readList(stuffs, StuffModel.class.getClassLoader());
        } else {
            stuffs = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(reference);
        dest.writeString(picture_name);
        dest.writeString(updated_at);
        dest.writeString(created_at);
        dest.writeInt(room_main);
        dest.writeValue(room_type);
        if (stuffs == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList passes each stuff to writeValue, which calls that StuffModel's own
            // writeToParcel.
            dest.writeList(stuffs);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<RoomModel> CREATOR = new Parcelable.Creator<RoomModel>() {
        @Override
        public RoomModel createFromParcel(Parcel in) {
            return new RoomModel(in);
        }

        @Override
        public RoomModel[] newArray(int size) {
            return new RoomModel[size];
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
        RoomModel that = (RoomModel) o;
        // List equality depends on order, so the same two stuffs in swapped order make two rooms
        // unequal.
        return id == that.id && room_main == that.room_main && Objects.equals(reference, that.reference)
                && Objects.equals(picture_name, that.picture_name) && Objects.equals(updated_at, that.updated_at)
                && Objects.equals(created_at, that.created_at) && Objects.equals(room_type, that.room_type)
                && Objects.equals(stuffs, that.stuffs);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes room_main and hashes the whole stuff list, so hashing a room touches
        // every stuff in it.
        return Objects.hash(id, reference, picture_name, updated_at, created_at, room_main, room_type, stuffs);
    }
}
