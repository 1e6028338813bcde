/*
 * Immutable snapshot of checkout choices: delivery price, the selected address and card each as an
 * id plus a display string, a long time value, and online and delivery flags. There are no
 * setters, so every value is fixed at construction.
 */
package kz.soltavik.app.paybay.models;

public class Safe {
    private int type;
    private int delivPrice;
    private String addressId;
    private String addressStr;
    private String cardId;
    private String cardStr;
    private long time;
    private boolean isOnline;
    private boolean isDeliver;

    /**
     * Nine positional arguments, with two adjacent String pairs and two trailing booleans,
     * isOnline before isDeliver. Callers must keep this order, since the compiler cannot catch
     * swapped values of the same type.
     */
    public Safe(int type, int delivPrice, String addressId, String addressStr, String cardId, String cardStr, long time, boolean isOnline, boolean isDeliver) {
        this.type = type;
        this.delivPrice = delivPrice;
        this.addressId = addressId;
        this.addressStr = addressStr;
        this.cardId = cardId;
        this.cardStr = cardStr;
        this.time = time;
        this.isDeliver = isDeliver;
        this.isOnline = isOnline;
    }

    public int getDelivPrice() {
        return delivPrice;
    }

    public String getAddressStr() {
        return addressStr;
    }

    public String getCardStr() {
        return cardStr;
    }

    public int getType() {
        return type;
    }

    public String getAddressId() {
        return addressId;
    }

    public String getCardId() {
        return cardId;
    }

    public long getTime() {
        return time;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isDeliver() {
        return isDeliver;
    }
}
