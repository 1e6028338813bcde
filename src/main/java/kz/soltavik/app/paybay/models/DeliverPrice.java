/*
 * Delivery pricing settings read from JSON by Gson, with the capitalised keys Price and PriceForKm
 * matched exactly.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeliverPrice {

    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("Price")
    @Expose
    private Integer Price;
    @SerializedName("PriceForKm")
    @Expose
    private Integer PriceForKm;
    @SerializedName("active")
    @Expose
    private boolean active;

    public String getId() {
        return id;
    }

    /**
     * Autoboxes the primitive field, so it never returns null; a missing active key yields false.
     */
    public Boolean getActive() {
        return active;
    }

    public Integer getPriceForKm() {
        return PriceForKm;
    }

    public Integer getPrice() {
        return Price;
    }
}
