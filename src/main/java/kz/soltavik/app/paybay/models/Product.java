/*
 * Short product record read from JSON by Gson. It holds a nested PodCategory object with its own
 * id and name, and both classes are Serializable.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Product implements Serializable {
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("podCategory")
    @Expose
    private PodCategory podCategory;
    @SerializedName("img")
    @Expose
    private String img;
    @SerializedName("article")
    @Expose
    private String article;
    @SerializedName("price")
    @Expose
    private int price;
    @SerializedName("top")
    @Expose
    private Boolean top;
    @SerializedName("sortnum")
    @Expose
    private Double sortnum;
    /**
     * Not annotated and starts at 2; within this class only setType changes it. A Gson instance
     * that maps only exposed fields leaves it at 2, since Gson runs the implicit no-argument
     * constructor and with it this initializer.
     */
    private int type = 2;

    public int getType() {
        return type;
    }

    /**
     * Unboxes top, so a missing top key makes this throw NullPointerException. getSortnum, by
     * contrast, returns the boxed Double and may give null.
     */
    public boolean isTop() {
        return top;
    }

    public Double getSortnum() {
        return sortnum;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PodCategory getPodCategory() {
        return podCategory;
    }

    public String getImg() {
        return img;
    }

    public int getPrice() {
        return price;
    }

    public String getArticle() {
        return article;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static class PodCategory implements Serializable {
        @SerializedName("_id")
        @Expose
        private String id;
        @SerializedName("name")
        @Expose
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
