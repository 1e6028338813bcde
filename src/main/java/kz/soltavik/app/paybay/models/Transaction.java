/*
 * Gson model of a payment transaction's state: four flags for payment, check, refund and refund
 * result, plus two identifiers taken from the _id key and the TransactionId key.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Transaction {

    /**
     * Primitive booleans, so any flag missing from the JSON reads as false rather than null.
     */
    @SerializedName("payed")
    @Expose
    private boolean payed;
    @SerializedName("checked")
    @Expose
    private boolean checked;
    @SerializedName("refund")
    @Expose
    private boolean refund;
    @SerializedName("refundRes")
    @Expose
    private boolean refundRes;
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("TransactionId")
    @Expose
    private String transactionId;

    public boolean isPayed() {
        return payed;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isRefund() {
        return refund;
    }

    public boolean isRefundRes() {
        return refundRes;
    }

    public String getId() {
        return id;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
