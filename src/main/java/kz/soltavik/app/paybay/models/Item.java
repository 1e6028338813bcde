/*
 * Full product record read from JSON by Gson, with a nested Measure giving amount, unit and scale.
 * Both classes are Serializable, and Measure has to be, because Java serialization needs every
 * non-transient field type to be serializable. Only Measure has setters, so every other value
 * stays as deserialization left it.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Item implements Serializable {

    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("img")
    @Expose
    private String img;
    @SerializedName("price")
    @Expose
    private int price;
    @SerializedName("article")
    @Expose
    private String article;
    @SerializedName("measure")
    @Expose
    private Measure measure;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("top")
    @Expose
    private Boolean top;
    /**
     * These stay null when the JSON lacks desImg or keyWords; the getters return the lists
     * directly.
     */
    @SerializedName("desImg")
    @Expose
    private List<String> desImg = null;
    @SerializedName("keyWords")
    @Expose
    private List<String> keyWords = null;
    @SerializedName("sortnum")
    @Expose
    private double sortnum;
    @SerializedName("category")
    @Expose
    private String category;
    @SerializedName("podCategory")
    @Expose
    private String podCategory;
    /**
     * Boxed, unlike price, so getAmount returns null when the key is missing.
     */
    @SerializedName("amount")
    @Expose
    private Integer amount;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("presentArticle")
    @Expose
    private String presentArticle;
    @SerializedName("dateOfEditing")
    @Expose
    private String dateOfEditing;

    /**
     * Unboxes the Boolean top, so it throws NullPointerException when the JSON had no top key;
     * getTop returns the raw value, null included.
     */
    public boolean isTop() {
        return top;
    }

    /**
     * Boxes the primitive sortnum, so the result is never null and is 0.0 when the key was absent.
     */
    public Double getSortnum() {
        return sortnum;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public Measure getMeasure() {
        return measure;
    }

    public String getStatus() {
        return status;
    }

    public Boolean getTop() {
        return top;
    }

    public List<String> getDesImg() {
        return desImg;
    }

    public List<String> getKeyWords() {
        return keyWords;
    }

    public String getCategory() {
        return category;
    }

    public String getPodCategory() {
        return podCategory;
    }

    public Integer getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getPresentArticle() {
        return presentArticle;
    }

    public String getDateOfEditing() {
        return dateOfEditing;
    }

    public static class Measure implements Serializable {

        @SerializedName("amount")
        @Expose
        private double amount;
        @SerializedName("unit")
        @Expose
        private String unit;

        @SerializedName("scale")
        @Expose
        private String scale;

        public double getAmount() {
            return amount;
        }

        /**
         * Takes an Integer but stores a double: setAmount(3) unboxes to 3 and widens to 3.0, so
         * getAmount then returns 3.0. Passing null throws NullPointerException during unboxing.
         */
        public void setAmount(Integer amount) {
            this.amount = amount;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getScale() {
            return scale;
        }

        public void setScale(String scale) {
            this.scale = scale;
        }
    }
}
