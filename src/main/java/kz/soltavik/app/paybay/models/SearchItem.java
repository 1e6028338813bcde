/*
 * Wraps the products array of a search reply as Items; getItems returns null when the key is
 * absent.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchItem {

    @SerializedName("products")
    @Expose
    private List<Item> mItems = null;

    public List<Item> getItems() {
        return mItems;
    }
}
