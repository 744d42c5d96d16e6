/*
 * Carries an announce between screens and into storage as a Parcelable, and compares announces by
 * value. writeToParcel and the parcel constructor walk the fields in one fixed order. First come
 * the numbers and strings, then address and room through writeValue, then rooms behind a presence
 * byte, then the two users, and last other_items behind a presence byte. The nested objects are
 * read back with their own class loaders. equals and hashCode cover all seventeen fields, nested
 * lists included.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Parcelable announce: its texts and dates, its address, the main room and the other rooms,
 * the items outside rooms and the users who created and last updated it.
 */
public class AnnounceModel implements Parcelable {

    /**
     * The fields below are parcelled in this order, except that rooms and other_items each get a
     * presence byte in front of them.
     */
    private int id;
    private String name;
    private String description;
    private boolean favorite;
    private int rating;
    private String reference;
    private int status;
    /**
     * The dates are kept as the strings received and are not parsed here.
     */
    private String end_date;
    private String created_at;
    private String updated_at;
    private String preferred_visit_date;
    private AddressModel address;
    /**
     * The single main room, parcelled separately from the rooms list below.
     */
    private RoomModel room;
    private List<RoomModel> rooms;
    private UserModel created_by;
    private UserModel updated_by;
    private List<OthersItemsModel> other_items;

    // Empty constructor
    public AnnounceModel() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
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

    public String getPreferred_visit_date() {
        return preferred_visit_date;
    }

    public void setPreferred_visit_date(String preferred_visit_date) {
        this.preferred_visit_date = preferred_visit_date;
    }

    public AddressModel getAddress() {
        return address;
    }

    public void setAddress(AddressModel address) {
        this.address = address;
    }

    public RoomModel getRoom() {
        return room;
    }

    public void setRoom(RoomModel room) {
        this.room = room;
    }

    public List<RoomModel> getRooms() {
        return rooms;
    }

    public void setRooms(List<RoomModel> rooms) {
        this.rooms = rooms;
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

    public void setOther_items(List<OthersItemsModel> other_items) {
        this.other_items = other_items;
    }

    /**
     * Public: AdFragment rebuilds the announce stored by LoadAnnounceTask straight from a parcel.
     */
    public AnnounceModel(Parcel in) {
        // Each read must mirror the matching write in writeToParcel. A field added in one place
        // but not the other shifts every later read onto the wrong bytes.
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        // Stored as one byte; any non-zero byte reads back as true.
        favorite = in.readByte() != 0x00;
        rating = in.readInt();
        reference = in.readString();
        status = in.readInt();
        end_date = in.readString();
        created_at = in.readString();
        updated_at = in.readString();
        preferred_visit_date = in.readString();
        // readValue returns null when null was written, so an announce without an address or room
        // survives the round trip.
        address = (AddressModel) in.readValue(AddressModel.class.getClassLoader());
        room = (RoomModel) in.readValue(RoomModel.class.getClassLoader());
        // The presence byte keeps null and empty apart. For example, an empty rooms list writes
        // 0x01 and then a size of 0, and comes back as an empty ArrayList, while null writes 0x00
        // and comes back null.
        if (in.readByte() == 0x01) {
            rooms = new ArrayList<>();
            // readList appends into the list it is given, which is why a fresh ArrayList is
            // created just before.
            in.readList(rooms, RoomModel.class.getClassLoader());
        } else {
            rooms = null;
        }
        created_by = (UserModel) in.readValue(UserModel.class.getClassLoader());
        updated_by = (UserModel) in.readValue(UserModel.class.getClassLoader());
        if (in.readByte() == 0x01) {
            other_items = new ArrayList<>();
            in.readList(other_items, OthersItemsModel.class.getClassLoader());
        } else {
            other_items = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        // 0x01 and 0x00 match the != 0x00 test used when reading.
        dest.writeByte((byte) (favorite ? 0x01 : 0x00));
        dest.writeInt(rating);
        dest.writeString(reference);
        dest.writeInt(status);
        dest.writeString(end_date);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(preferred_visit_date);
        dest.writeValue(address);
        dest.writeValue(room);
        // Same presence-byte scheme as in the constructor; the two must change together.
        if (rooms == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(rooms);
        }
        dest.writeValue(created_by);
        dest.writeValue(updated_by);
        if (other_items == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(other_items);
        }
    }

    /**
     * Parcel.readValue finds this static field by name when rebuilding an announce nested in
     * another model, such as ContactThreadModel.announce.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AnnounceModel> CREATOR = new Parcelable.Creator<AnnounceModel>() {
        @Override
        public AnnounceModel createFromParcel(Parcel in) {
            return new AnnounceModel(in);
        }

        @Override
        public AnnounceModel[] newArray(int size) {
            return new AnnounceModel[size];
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
        AnnounceModel that = (AnnounceModel) o;
        // The lists are compared with List.equals, element by element and in order, through the
        // nested models' own equals. So two announces with the same id but a different name or
        // room order are not equal.
        return id == that.id && favorite == that.favorite && rating == that.rating && status == that.status
                && Objects.equals(name, that.name) && Objects.equals(description, that.description)
                && Objects.equals(reference, that.reference) && Objects.equals(end_date, that.end_date)
                && Objects.equals(created_at, that.created_at) && Objects.equals(updated_at, that.updated_at)
                && Objects.equals(preferred_visit_date, that.preferred_visit_date) && Objects.equals(address, that.address)
                && Objects.equals(room, that.room) && Objects.equals(rooms, that.rooms)
                && Objects.equals(created_by, that.created_by) && Objects.equals(updated_by, that.updated_by)
                && Objects.equals(other_items, that.other_items);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal announces hash alike; because setters change
        // these fields, an announce must not be changed while it is a key in a hash-based
        // collection.
        return Objects.hash(id, name, description, favorite, rating, reference, status, end_date, created_at, updated_at,
                preferred_visit_date, address, room, rooms, created_by, updated_by, other_items);
    }
}
