/*
 * Carries a buyer-seller conversation between screens as a Parcelable and lets fetched thread
 * lists be compared by value. The parcel holds the id and five timestamp strings, then messages
 * behind a presence byte, then the announce and three users through writeValue. Each of those
 * nests its own parcel form, so a thread's parcel contains the whole announce with its rooms.
 * equals and hashCode cover all eleven fields, so a new message, a read stamp or an announce
 * change makes two snapshots of the same thread unequal.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Parcelable conversation between a buyer and the creator of an announce. A new thread built on
 * the phone has id 0 and no messages; archived_at is set once the thread is archived.
 */
public class ContactThreadModel implements Parcelable {

    private int id;
    /**
     * The two read stamps have only setters here; they still travel through the parcel and count
     * in equals.
     */
    private String seller_read_at;
    private String buyer_read_at;
    private String archived_at;
    private String created_at;
    private String updated_at;
    /**
     * null and an empty list stay distinct through the parcel because of the presence byte written
     * before the list.
     */
    private List<MessageModel> messages;
    private AnnounceModel announce;
    private UserModel buyer;
    private UserModel created_by;
    private UserModel updated_by;

    // Empty constructor
    public ContactThreadModel() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSeller_read_at(String seller_read_at) {
        this.seller_read_at = seller_read_at;
    }

    public void setBuyer_read_at(String buyer_read_at) {
        this.buyer_read_at = buyer_read_at;
    }

    public String getArchived_at() {
        return archived_at;
    }

    public void setArchived_at(String archived_at) {
        this.archived_at = archived_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public List<MessageModel> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageModel> messages) {
        this.messages = messages;
    }

    public AnnounceModel getAnnounce() {
        return announce;
    }

    public void setAnnounce(AnnounceModel announce) {
        this.announce = announce;
    }

    public UserModel getBuyer() {
        return buyer;
    }

    public void setBuyer(UserModel buyer) {
        this.buyer = buyer;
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
    protected ContactThreadModel(Parcel in) {
        // Reads follow the order of writeToParcel exactly; a field added to only one side shifts
        // every later value.
        id = in.readInt();
        seller_read_at = in.readString();
        buyer_read_at = in.readString();
        archived_at = in.readString();
        created_at = in.readString();
        updated_at = in.readString();
        // 0x01 means a list follows, possibly empty; 0x00 means the list was null.
        if (in.readByte() == 0x01) {
            messages = new ArrayList<>();
            // readList appends into the supplied list, so it is created empty first, and elements
            // are rebuilt with MessageModel's class loader.
            in.readList(messages, MessageModel.class.getClassLoader());
        } else {
            messages = null;
        }
        // readValue rebuilds the nested announce with the given loader and returns null if null
        // was written, so a thread without an announce round-trips.
        announce = (AnnounceModel) in.readValue(AnnounceModel.class.getClassLoader());
        buyer = (UserModel) in.readValue(UserModel.class.getClassLoader());
        created_by = (UserModel) in.readValue(UserModel.class.getClassLoader());
        updated_by = (UserModel) in.readValue(UserModel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(seller_read_at);
        dest.writeString(buyer_read_at);
        dest.writeString(archived_at);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        // A null message list stays null: ChatFragment offers the greeting for it.
        if (messages == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(messages);
        }
        // writeValue stores the object's class with its data, which lets readValue in the
        // constructor rebuild each nested model.
        dest.writeValue(announce);
        dest.writeValue(buyer);
        dest.writeValue(created_by);
        dest.writeValue(updated_by);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ContactThreadModel> CREATOR = new Parcelable.Creator<ContactThreadModel>() {
        @Override
        public ContactThreadModel createFromParcel(Parcel in) {
            return new ContactThreadModel(in);
        }

        @Override
        public ContactThreadModel[] newArray(int size) {
            return new ContactThreadModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ChatSingleton compares the fetched thread lists with this to tell whether anything changed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContactThreadModel that = (ContactThreadModel) o;
        // All fields take part, and messages is compared with List.equals in order. For example,
        // two fetches where only one message was added give unequal threads, while two identical
        // fetches compare equal.
        return id == that.id && Objects.equals(seller_read_at, that.seller_read_at)
                && Objects.equals(buyer_read_at, that.buyer_read_at) && Objects.equals(archived_at, that.archived_at)
                && Objects.equals(created_at, that.created_at) && Objects.equals(updated_at, that.updated_at)
                && Objects.equals(messages, that.messages) && Objects.equals(announce, that.announce)
                && Objects.equals(buyer, that.buyer) && Objects.equals(created_by, that.created_by)
                && Objects.equals(updated_by, that.updated_by);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal threads give equal hashes.
        return Objects.hash(id, seller_read_at, buyer_read_at, archived_at, created_at, updated_at, messages, announce,
                buyer, created_by, updated_by);
    }
}
