/*
 * Single Gson envelope that can hold any of many reply shapes: login token and user, categories,
 * banners and products, addresses, delivery price, cards, a transaction, order histories and
 * contacts. Fields whose keys are absent from a given reply stay null, false or 0. A caller must
 * therefore read only the getters that match the reply it received.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Response {

    /**
     * Gson matches keys case-sensitively, so success and Success land in two separate fields;
     * isSuccess reads the lowercase key and isSuccessCard the capitalised one.
     */
    @SerializedName("success")
    @Expose
    private boolean success;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("error")
    @Expose
    private String error;
    /**
     * This bare TransactionId string is kept apart from the nested transaction object below, which
     * has its own TransactionId field.
     */
    @SerializedName("TransactionId")
    @Expose
    private String transactionId;
    @SerializedName("Success")
    @Expose
    private boolean successCard;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("categories")
    @Expose
    private List<Category> mCategoryList;
    @SerializedName("banners")
    @Expose
    private List<Banner> mBannerList;
    @SerializedName("products")
    @Expose
    private List<Product> mProductList;
    /**
     * Primitive, so a reply without count reads as 0 rather than null.
     */
    @SerializedName("count")
    @Expose
    private int count;
    /**
     * Read from the key adress for one address, while the list below comes from adresses;
     * getAdress and getUserAdresses return them as sent.
     */
    @SerializedName("adress")
    @Expose
    private Address mAddress;
    @SerializedName("user")
    @Expose
    private User user;
    @SerializedName("product")
    @Expose
    private Item mProduct;
    @SerializedName("adresses")
    @Expose
    private List<Address> mUserAddresses;
    @SerializedName("deliverPrice")
    @Expose
    private DeliverPrice deliverPrice;
    @SerializedName("cards")
    @Expose
    private List<Card> mCards;
    @SerializedName("card")
    @Expose
    private Card mCard;
    @SerializedName("htmlString")
    @Expose
    private String htmlString;
    @SerializedName("transaction")
    @Expose
    private Transaction mTransaction;
    /**
     * Same names key that PayResponse reads into its own list.
     */
    @SerializedName("names")
    @Expose
    private List<String> noProducts;
    @SerializedName("histories")
    @Expose
    private List<History> mHistories;
    @SerializedName("contacts")
    @Expose
    private Contact mContact;

    public Card getCard() {
        return mCard;
    }

    public List<String> getNoProducts() {
        return noProducts;
    }

    public Transaction getTransaction() {
        return mTransaction;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getToken() {
        return token;
    }

    public String getError() {
        return error;
    }

    public List<Category> getCategoryList() {
        return mCategoryList;
    }

    public List<Banner> getBannerList() {
        return mBannerList;
    }

    public List<Product> getProductList() {
        return mProductList;
    }

    public int getCount() {
        return count;
    }

    public Address getAdress() {
        return mAddress;
    }

    public User getUser() {
        return user;
    }

    public Item getProduct() {
        return mProduct;
    }

    public List<Address> getUserAdresses() {
        return mUserAddresses;
    }

    public DeliverPrice getDeliverPrice() {
        return deliverPrice;
    }

    public List<Card> getCards() {
        return mCards;
    }

    public boolean isSuccessCard() {
        return successCard;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getHtmlString() {
        return htmlString;
    }

    public List<History> getHistories() {
        return mHistories;
    }

    public Contact getContact() {
        return mContact;
    }
}
