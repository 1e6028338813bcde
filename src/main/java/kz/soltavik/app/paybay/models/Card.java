/*
 * Holds one payment card as Gson reads it from JSON, each field bound to its exact, case-sensitive
 * key such as CardType or _id. There are getters only, so values come solely from deserialization.
 * It also carries the integer keys n and ok, which read as 0 when absent.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Card {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("user")
    @Expose
    private String user;
    @SerializedName("CardType")
    @Expose
    private String cardType;
    /**
     * Boxed, so getCardLastFour returns null when the key is missing from the JSON.
     */
    @SerializedName("CardLastFour")
    @Expose
    private Integer cardLastFour;
    @SerializedName("Token")
    @Expose
    private String token;
    @SerializedName("n")
    @Expose
    private int cntDeleted;
    @SerializedName("ok")
    @Expose
    private int ok;

    public String getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getCardType() {
        return cardType;
    }

    public Integer getCardLastFour() {
        return cardLastFour;
    }

    public String getToken() {
        return token;
    }

    public int getCntDeleted() {
        return cntDeleted;
    }

    public int getOk() {
        return ok;
    }
}
