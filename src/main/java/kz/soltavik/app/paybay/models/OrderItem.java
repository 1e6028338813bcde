package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One product line of an order request, sent as JSON: the product id and how many are ordered.
 */
public class OrderItem {
    /**
     * Gson writes these keys, "id" and "amount", as they stand.
     */
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("amount")
    @Expose
    private int amount;

    /**
     * amount is the number of pieces of that product.
     */
    public OrderItem(String id, int amount) {
        this.id = id;
        this.amount = amount;
    }
}
