/*
 * Gson model for a payment reply: the Success flag with a capital S, an err message, the resulting
 * Checkout and a names list of strings.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PayResponse {

    @SerializedName("Success")
    @Expose
    private boolean success;

    @SerializedName("err")
    @Expose
    private String errMess;

    @SerializedName("order")
    @Expose
    private Checkout mOrder;

    @SerializedName("names")
    @Expose
    private List<String> noProducts;

    public boolean isSuccess() {
        return success;
    }

    public Checkout getOrder() {
        return mOrder;
    }

    public String getErrMess() {
        return errMess;
    }

    public List<String> getNoProducts() {
        return noProducts;
    }

    /**
     * Joins the names entries with no separator, so ["a", "b"] gives "ab". It returns an empty
     * string when names was absent or empty.
     */
    @Override
    public String toString() {
        String str = "";
        if (noProducts != null){
            for (String s: noProducts){
                str += s;
            }
        }
        return str;
    }
}
