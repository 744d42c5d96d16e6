/*
 * Parcels one stuff: strings, two double coordinates, an int price and state, a sold flag stored
 * as a byte, and its type as a tagged value. Write order and read order cover the same eleven
 * fields and must stay in step. equals compares the doubles with Double.compare and the other
 * fields by value, and hashCode uses the same eleven fields.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Parcelable piece of furniture in a room: its type, price, state, description and the position
 * of its marker on the room picture (pos_x, pos_y).
 */
public class StuffModel implements Parcelable {

    private int id;
    private String created_at;
    private String updated_at;
    private String description;
    /**
     * Stored exactly as given; the code sets no range on either coordinate.
     */
    private double pos_x;
    private double pos_y;
    /**
     * Whole number kept as an int; no unit or range is set here.
     */
    private int price;
    private String reference;
    /**
     * Plain int; no set of allowed values is checked here.
     */
    private int state;
    /**
     * Travels as a single byte, because the code writes this boolean with writeByte.
     */
    private boolean sold;
    private StuffTypeModel type;

    // Empty constructor
    public StuffModel() {}

    public void setId(int id) {
        this.id = id;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPos_x() {
        return pos_x;
    }

    public void setPos_x(double pos_x) {
        this.pos_x = pos_x;
    }

    public double getPos_y() {
        return pos_y;
    }

    public void setPos_y(double pos_y) {
        this.pos_y = pos_y;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSold(boolean sold) {
        this.sold = sold;
    }

    public StuffTypeModel getType() {
        return type;
    }

    public void setType(StuffTypeModel type) {
        this.type = type;
    }

    // Parcelable constructor
    protected StuffModel(Parcel in) {
        id = in.readInt();
        created_at = in.readString();
        updated_at = in.readString();
        description = in.readString();
        pos_x = in.readDouble();
        pos_y = in.readDouble();
        price = in.readInt();
        reference = in.readString();
        state = in.readInt();
        // Any nonzero byte reads as true; writeToParcel writes only 0x01 or 0x00.
        sold = in.readByte() != 0x00;
        // StuffTypeModel is rebuilt through the CREATOR found with this class loader, and a null
        // type stays null.
        type = (StuffTypeModel) in.readValue(StuffTypeModel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(description);
        dest.writeDouble(pos_x);
        dest.writeDouble(pos_y);
        dest.writeInt(price);
        dest.writeString(reference);
        dest.writeInt(state);
        // true becomes 0x01 and false becomes 0x00, matching the read in the Parcel constructor.
        dest.writeByte((byte) (sold ? 0x01 : 0x00));
        dest.writeValue(type);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<StuffModel> CREATOR = new Parcelable.Creator<StuffModel>() {
        @Override
        public StuffModel createFromParcel(Parcel in) {
            return new StuffModel(in);
        }

        @Override
        public StuffModel[] newArray(int size) {
            return new StuffModel[size];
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
        StuffModel that = (StuffModel) o;
        // Unlike ==, Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. So
        // pos_x values of 0.0 and -0.0 make two stuffs unequal.
        return id == that.id && Double.compare(that.pos_x, pos_x) == 0 && Double.compare(that.pos_y, pos_y) == 0
                && price == that.price && state == that.state && sold == that.sold
                && Objects.equals(created_at, that.created_at) && Objects.equals(updated_at, that.updated_at)
                && Objects.equals(description, that.description) && Objects.equals(reference, that.reference)
                && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        // pos_x and pos_y are boxed to Double, whose hash agrees with Double.compare, so stuffs
        // that are equal under equals also hash alike.
        return Objects.hash(id, created_at, updated_at, description, pos_x, pos_y, price, reference, state, sold, type);
    }
}
