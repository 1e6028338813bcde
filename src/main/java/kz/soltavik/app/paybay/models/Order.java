/*
 * Pairs a chosen Item with an int quantity in a plain mutable holder; it has no Gson annotations,
 * so instances come from the constructor and setters.
 */
package kz.soltavik.app.paybay.models;

public class Order {

    private Item mProduct;
    private int amount;

    public Order(Item mProduct, int amount) {
        this.mProduct = mProduct;
        this.amount = amount;
    }

    public Item getProduct() {
        return mProduct;
    }

    public void setProduct(Item mProduct) {
        this.mProduct = mProduct;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
