/*
 * A Gson model of an address: id, street, house number and coordinates, each mapped from its JSON
 * key by @SerializedName. The nested Coordinates is also Serializable, so the whole object can be
 * serialized together with what holds it.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user's delivery address or a shop; Serializable because History carries one.
 */
public class Address implements Serializable {
    /**
     * The server names the identifier "_id".
     */
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("street")
    @Expose
    private String street;
    @SerializedName("houseNum")
    @Expose
    private String houseNum;
    @SerializedName("coordinates")
    @Expose
    private Coordinates coordinates;

    public String getId() {
        return id;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNum() {
        return houseNum;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    /**
     * The server sends both values as strings.
     */
    public static class Coordinates implements Serializable {
        /**
         * Latitude and longitude are kept as the strings received, so they must be parsed before
         * any arithmetic.
         */
        @SerializedName("lat")
        @Expose
        private String lat;
        @SerializedName("lng")
        @Expose
        private String lng;

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }
    }
}
