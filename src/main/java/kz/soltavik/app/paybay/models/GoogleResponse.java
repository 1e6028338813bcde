/*
 * A Gson model of a Distance Matrix reply. rows are indexed by origin and each row's elements by
 * destination. The distance from origin i to destination j is therefore
 * rows[i].elements[j].distance.value.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of Google's Distance Matrix API: one row per origin, one element per destination.
 */
public class GoogleResponse {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("rows")
    @Expose
    private List<Row> rows;

    public String getStatus() {
        return status;
    }

    public List<Row> getRows() {
        return rows;
    }

    public static class Row {
        @SerializedName("elements")
        @Expose
        private List<Element> elements;

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        @SerializedName("distance")
        @Expose
        private Distance distance;

        public Distance getDistance() {
            return distance;
        }
    }

    public static class Distance {
        /**
         * Metres.
         */
        @SerializedName("value")
        @Expose
        private int value;

        /**
         * For example, 2.5 km arrives as 2500; the value is 0 when the JSON has no "value".
         */
        public int getValue() {
            return value;
        }
    }
}
