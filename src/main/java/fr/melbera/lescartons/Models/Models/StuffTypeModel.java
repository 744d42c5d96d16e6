/*
 * Holds one node of a tree of types, with five age-band numbers, translations, two locales and two
 * timestamp strings, and carries it between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must keep one field order. While writing, the transient writing flag cuts
 * the parent/children loop, so a node reached a second time is written without its links. equals
 * and hashCode follow the parent by id only, so comparing or hashing a node does not loop back
 * through its parent's children.
 */
package fr.melbera.lescartons.Models.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StuffTypeModel implements Parcelable {

    /**
     * Besides identifying this node, the id stands for the whole node when a child compares or
     * hashes its parent.
     */
    private int id;
    /**
     * parent and children can point at each other, which is why writing, equals and hashCode each
     * need a guard against looping.
     */
    private StuffTypeModel parent;
    private List<StuffTypeModel> children;
    private double age_under1;
    private double age2_3;
    private double age4_6;
    private double age6_10;
    private double age_over10;
    private List<TranslationModel> translations;
    private String current_locale;
    private String default_locale;
    private String created_at;
    private String updated_at;
    // True while this node is being written: reached again through its parent's children or its
    // children's parent, it is written without its own parent and children, so the loop ends.
    private transient boolean writing;

    // Empty constructor
    public StuffTypeModel() {}

    /**
     * Both lists are stored by reference, so later changes the caller makes to them show through
     * this node.
     */
    public StuffTypeModel(int id, StuffTypeModel parent, List<StuffTypeModel> children, double age_under1, double age2_3, double age4_6, double age6_10, double age_over10, List<TranslationModel> translations, String current_locale, String default_locale, String created_at, String updated_at) {
        this.id = id;
        this.parent = parent;
        this.children = children;
        this.age_under1 = age_under1;
        this.age2_3 = age2_3;
        this.age4_6 = age4_6;
        this.age6_10 = age6_10;
        this.age_over10 = age_over10;
        this.translations = translations;
        this.current_locale = current_locale;
        this.default_locale = default_locale;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public StuffTypeModel getParent() {
        return parent;
    }

    public void setParent(StuffTypeModel parent) {
        this.parent = parent;
    }

    public List<StuffTypeModel> getChildren() {
        return children;
    }

    public void setChildren(List<StuffTypeModel> children) {
        this.children = children;
    }

    public double getAge_under1() {
        return age_under1;
    }

    public void setAge_under1(double age_under1) {
        this.age_under1 = age_under1;
    }

    public double getAge2_3() {
        return age2_3;
    }

    public void setAge2_3(double age2_3) {
        this.age2_3 = age2_3;
    }

    public double getAge4_6() {
        return age4_6;
    }

    public void setAge4_6(double age4_6) {
        this.age4_6 = age4_6;
    }

    public double getAge6_10() {
        return age6_10;
    }

    public void setAge6_10(double age6_10) {
        this.age6_10 = age6_10;
    }

    public double getAge_over10() {
        return age_over10;
    }

    public void setAge_over10(double age_over10) {
        this.age_over10 = age_over10;
    }

    public List<TranslationModel> getTranslations() {
        return translations;
    }

    public void setTranslations(List<TranslationModel> translations) {
        this.translations = translations;
    }

    public String getCurrent_locale() {
        return current_locale;
    }

    public void setCurrent_locale(String current_locale) {
        this.current_locale = current_locale;
    }

    public String getDefault_locale() {
        return default_locale;
    }

    public void setDefault_locale(String default_locale) {
        this.default_locale = default_locale;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    // Parcelable constructor
    protected StuffTypeModel(Parcel in) {
        // Reads must follow the exact order of writeToParcel; shifting one field would make every
        // later read return the wrong data.
        id = in.readInt();
        // readValue rebuilds the parent as a new object through CREATOR, so the result is a copy,
        // and a parent written as null comes back null.
        parent = (StuffTypeModel) in.readValue(StuffTypeModel.class.getClassLoader());
        // A flag of 0x01 means a list follows; any other byte, including the 0x00 written for null
        // or for a node met a second time, leaves children null, not empty.
        if (in.readByte() == 0x01) {
            children = new ArrayList<>();
            in.readList(children, StuffTypeModel.class.getClassLoader());
        } else {
            children = null;
        }
        age_under1 = in.readDouble();
        age2_3 = in.readDouble();
        age4_6 = in.readDouble();
        age6_10 = in.readDouble();
        age_over10 = in.readDouble();
        if (in.readByte() == 0x01) {
            translations = new ArrayList<>();
            in.readList(translations, TranslationModel.class.getClassLoader());
        } else {
            translations = null;
        }
        current_locale = in.readString();
        default_locale = in.readString();
        created_at = in.readString();
        updated_at = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // linked is false only when this same node is already being written further up the current
        // call chain.
        boolean linked = !writing;
        writing = true;
        dest.writeInt(id);
        // The parent is written whole, with its own parent and children, not as a reference; a
        // node already being written comes back there without its parent and children.
        dest.writeValue(linked ? parent : null);
        // Example: writing child A of P sets A.writing and writes P through writeValue; P then
        // writes its children, which include A, and that inner A sees writing set, so it writes a
        // 0x00 flag here and no list.
        if (children == null || !linked) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(children);
        }
        dest.writeDouble(age_under1);
        dest.writeDouble(age2_3);
        dest.writeDouble(age4_6);
        dest.writeDouble(age6_10);
        dest.writeDouble(age_over10);
        // Translations use the same flag scheme as children, but they are written even when this
        // node is met a second time.
        if (translations == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(translations);
        }
        dest.writeString(current_locale);
        dest.writeString(default_locale);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        // Only the outermost call clears the flag; an inner call for the same node leaves it set
        // so the outer call still sees it.
        if (linked) writing = false;
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild objects, and
     * createFromParcel hands the Parcel to the protected constructor.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<StuffTypeModel> CREATOR = new Parcelable.Creator<StuffTypeModel>() {
        @Override
        public StuffTypeModel createFromParcel(Parcel in) {
            return new StuffTypeModel(in);
        }

        @Override
        public StuffTypeModel[] newArray(int size) {
            return new StuffTypeModel[size];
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

        StuffTypeModel that = (StuffTypeModel) o;

        if (id != that.id) return false;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches the
        // bit-based hashing of the same fields.
        if (Double.compare(that.age_under1, age_under1) != 0) return false;
        if (Double.compare(that.age2_3, age2_3) != 0) return false;
        if (Double.compare(that.age4_6, age4_6) != 0) return false;
        if (Double.compare(that.age6_10, age6_10) != 0) return false;
        if (Double.compare(that.age_over10, age_over10) != 0) return false;
        // The parent is compared by id: its children include this node, so comparing it whole
        // would come back here endlessly.
        if (parent != null ? that.parent == null || parent.id != that.parent.id : that.parent != null) return false;
        // List equals is order-sensitive and calls each child's equals. That call checks the
        // child's parent by id only, so the comparison goes down the tree without climbing back.
        if (children != null ? !children.equals(that.children) : that.children != null)
            return false;
        if (translations != null ? !translations.equals(that.translations) : that.translations != null)
            return false;
        if (current_locale != null ? !current_locale.equals(that.current_locale) : that.current_locale != null)
            return false;
        if (default_locale != null ? !default_locale.equals(that.default_locale) : that.default_locale != null)
            return false;
        if (created_at != null ? !created_at.equals(that.created_at) : that.created_at != null)
            return false;
        return updated_at != null ? updated_at.equals(that.updated_at) : that.updated_at == null;

    }

    /**
     * Must use the same fields as equals (the parent by its id). Null fields add 0.
     */
    @Override
    public int hashCode() {
        int result = id;
        // Two parents with the same id but different other fields give the same value here, as
        // they do in equals.
        result = 31 * result + (parent != null ? parent.id : 0);
        // Each child's hashCode counts its own parent only by id, so hashing the list does not
        // come back up to this node.
        result = 31 * result + (children != null ? children.hashCode() : 0);
        long temp;
        // Each double is folded by XORing its upper and lower 32 bits; 1.0 has bits
        // 0x3FF0000000000000, which gives 0x3FF00000.
        temp = Double.doubleToLongBits(age_under1);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(age2_3);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(age4_6);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(age6_10);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(age_over10);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (translations != null ? translations.hashCode() : 0);
        result = 31 * result + (current_locale != null ? current_locale.hashCode() : 0);
        result = 31 * result + (default_locale != null ? default_locale.hashCode() : 0);
        result = 31 * result + (created_at != null ? created_at.hashCode() : 0);
        result = 31 * result + (updated_at != null ? updated_at.hashCode() : 0);
        return result;
    }
}
