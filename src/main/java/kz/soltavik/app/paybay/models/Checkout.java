/*
 * Maps a checkout order from JSON through Gson, including a nested list of ProductItem entries,
 * and exposes it read-only through getters. Key names are matched literally, so adress and summ
 * must stay spelled exactly as the JSON sends them.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Checkout {

    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("user")
    @Expose
    private String user;
    @SerializedName("adress")
    @Expose
    private String adress;
    @SerializedName("dateOf")
    @Expose
    private String dateOf;
    @SerializedName("amount")
    @Expose
    private int amount;
    @SerializedName("summ")
    @Expose
    private int summ;
    /**
     * Stays null when the products key is absent; otherwise Gson puts a new list here.
     * getProductItems hands back this same list, not a copy, so changes made through it show up
     * here.
     */
    @SerializedName("products")
    @Expose
    private List<ProductItem> mProductItems = null;
    @SerializedName("done")
    @Expose
    private boolean done;
    @SerializedName("adminComment")
    @Expose
    private String adminComment;
    @SerializedName("deliver")
    @Expose
    private boolean deliver;
    @SerializedName("deliverPrice")
    @Expose
    private int deliverPrice;
    @SerializedName("online")
    @Expose
    private boolean online;

    public boolean isOnline() {
        return online;
    }
    public boolean isDeliver() {
        return deliver;
    }

    public int getDeliverPrice() {
        return deliverPrice;
    }


    public boolean isDone() {
        return done;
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

    public String getAdress() {
        return adress;
    }

    public String getDateOf() {
        return dateOf;
    }

    public int getAmount() {
        return amount;
    }

    public int getSumm() {
        return summ;
    }

    public List<ProductItem> getProductItems() {
        return mProductItems;
    }

    /**
     * Holds one ordered line with two identifiers kept apart.
     */
    class ProductItem {

        @SerializedName("_id")
        @Expose
        private String id;
        @SerializedName("amount")
        @Expose
        private int amount;
        /**
         * This field reads the plain id key while the field id reads _id, so swapping the two
         * annotations would swap what getId and getIdProd return.
         */
        @SerializedName("id")
        @Expose
        private String idProd;

        public String getId() {
            return id;
        }

        public int getAmount() {
            return amount;
        }

        public String getIdProd() {
            return idProd;
        }
    }
}
