/*
 * Gson model for one line of a past order. The _id key becomes mainId, and the id key holds a
 * whole nested Item object rather than a string. amount is boxed and may be null.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HistoryProduct implements Serializable {

    @SerializedName("_id")
    @Expose
    private String mainId;
    @SerializedName("id")
    @Expose
    private Item id;
    @SerializedName("amount")
    @Expose
    private Integer amount;

    public String getMainId() {
        return mainId;
    }

    public Item getId() {
        return id;
    }

    public Integer getAmount() {
        return amount;
    }
}
