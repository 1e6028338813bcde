/*
 * Stand-in for Google's Distance Matrix API, served by ShopServer at
 * maps/api/distancematrix/json: one row per origin, one element per destination, holding the
 * straight-line distance in metres.
 */
package kz.soltavik.app.paybay.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class DistanceMatrix {
    private static final double EARTH_RADIUS_METRES = 6371000;

    /** origins and destinations as the API takes them: "lat,lng", several joined by "|". */
    static JsonObject answer(String origins, String destinations) {
        JsonObject answer = new JsonObject();
        if (origins == null || destinations == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            return answer;
        }
        JsonArray rows = new JsonArray();
        for (String origin : origins.split("\\|")) {
            JsonArray elements = new JsonArray();
            for (String destination : destinations.split("\\|")) {
                int metres = (int) Math.round(metres(point(origin), point(destination)));
                JsonObject distance = new JsonObject();
                distance.addProperty("value", metres);
                distance.addProperty("text", String.format("%.1f km", metres / 1000.0));
                JsonObject element = new JsonObject();
                element.add("distance", distance);
                element.addProperty("status", "OK");
                elements.add(element);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        answer.addProperty("status", "OK");
        answer.add("rows", rows);
        return answer;
    }

    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** Great-circle distance in metres between two {lat, lng} points. */
    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(h));
    }
}
