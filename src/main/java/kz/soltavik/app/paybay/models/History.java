/*
 * Represents one past order, filled by Gson from JSON and also passable between Android components
 * as a Parcelable or Serializable. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order, because a Parcel stores no field names. Adding a field means adding it
 * at the same position in both. Only the nine scalar fields cross a Parcel; address and
 * mProductList are not written, so a History rebuilt from a Parcel has both null.
 */
package kz.soltavik.app.paybay.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class History implements Serializable, Parcelable {

    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("user")
    @Expose
    private String user;
    @SerializedName("address")
    @Expose
    private Address address;
    @SerializedName("dateOf")
    @Expose
    private String dateOf;
    @SerializedName("amount")
    @Expose
    private int amount;
    @SerializedName("summ")
    @Expose
    private double summ;
    @SerializedName("products")
    @Expose
    private List<HistoryProduct> mProductList;
    @SerializedName("deliver")
    @Expose
    private boolean deliver;
    @SerializedName("deliverPrice")
    @Expose
    private double deliverPrice;
    @SerializedName("adminComment")
    @Expose
    private String adminComment;
    @SerializedName("online")
    @Expose
    private boolean online;

    /**
     * Reads back in writeToParcel's exact order: two flag bytes, deliverPrice, adminComment, id,
     * user, dateOf, amount, summ. Any nonzero byte counts as true.
     */
    protected History(Parcel in) {
        online = in.readByte() != 0;
        deliver = in.readByte() != 0;
        deliverPrice = in.readDouble();
        adminComment = in.readString();
        id = in.readString();
        user = in.readString();
        dateOf = in.readString();
        amount = in.readInt();
        summ = in.readDouble();
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isDeliver() {
        return deliver;
    }

    public double getDeliverPrice() {
        return deliverPrice;
    }

    public String getAdminComment() {
        return adminComment;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public Address getAddress() {
        return address;
    }

    public String getDateOf() {
        return dateOf;
    }

    public int getAmount() {
        return amount;
    }

    public double getSumm() {
        return summ;
    }

    public List<HistoryProduct> getProductList() {
        return mProductList;
    }

    /**
     * Parcelable requires this static CREATOR; newArray returns an array of null slots for the
     * caller to fill.
     */
    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as one byte, 1 for true and 0 for false, matching the readByte()
        // != 0 checks in the constructor.
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeByte((byte) (deliver ? 1 : 0));
        dest.writeDouble(deliverPrice);
        dest.writeString(adminComment);
        dest.writeString(id);
        dest.writeString(user);
        dest.writeString(dateOf);
        dest.writeInt(amount);
        dest.writeDouble(summ);
    }
}
