/*
 * A Gson model of a home banner: its image path and the list of keywords tied to it.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A home-page banner; its keywords select the products BannerSearchFragment shows.
 */
public class Banner implements Serializable {
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("img")
    @Expose
    private String img;
    /**
     * Gson leaves this null when the JSON has no "keyWords" key.
     */
    @SerializedName("keyWords")
    @Expose
    private List<String> keyWords;

    public String getImg() {
        return img;
    }

    public List<String> getKeyWords() {
        return keyWords;
    }
}
