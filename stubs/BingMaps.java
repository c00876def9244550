// Stand-in for the Bing Maps REST Locations service (reverse geocoding), which can't be reached here.
// It answers GET /REST/v1/Locations/{lat},{lon} in Bing's JSON shape with the nearest, within 100 km,
// of the few places it holds; farther from all of them it gives no resource, as Bing does for open sea.
// Run: java stubs/BingMaps.java 8765
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BingMaps {

    // latitude, longitude, formattedAddress, locality, adminDistrict, countryRegion, postalCode
    private static final String[][] PLACES = {
            {"49.1913", "-122.8490", "Surrey, BC V3T, Canada", "Surrey", "BC", "Canada", "V3T"},
            {"49.2827", "-123.1207", "Vancouver, BC V6B, Canada", "Vancouver", "BC", "Canada", "V6B"},
            {"45.6943", "-120.7420", "Rufus, OR 97050, United States", "Rufus", "OR", "United States", "97050"},
            {"45.5152", "-122.6784", "Portland, OR 97204, United States", "Portland", "OR", "United States", "97204"},
            {"47.6062", "-122.3321", "Seattle, WA 98104, United States", "Seattle", "WA", "United States", "98104"},
    };

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/REST/v1/Locations/", BingMaps::locate);
        server.start();
        return server;
    }

    private static void locate(HttpExchange exchange) throws IOException {
        // Only the path is read and the key query parameter is ignored, so any key, or none, gets
        // an answer here, whereas the real service rejects a missing or invalid key with status
        // 401.
        String point = exchange.getRequestURI().getPath().substring("/REST/v1/Locations/".length());
        String[] latLon = point.split(",");
        double lat, lon;
        try {
            lat = Double.parseDouble(latLon[0]);
            lon = Double.parseDouble(latLon[1]);
        } catch (RuntimeException ex) {
            send(exchange, 400, "{\"statusCode\":400,\"errorDetails\":[\"Invalid point: " + point + "\"]}");
            return;
        }
        String[] nearest = null;
        double nearestKm = 100;
        for (String[] place : PLACES) {
            double km = distanceKm(lat, lon, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        // Each resource carries only name, point and address, fewer fields than real Bing replies,
        // which also include others such as a bounding box and confidence.
        String resources = nearest == null ? "" : String.format(
                "{\"name\":\"%3$s\",\"point\":{\"type\":\"Point\",\"coordinates\":[%1$s,%2$s]},\"address\":{"
                        + "\"formattedAddress\":\"%3$s\",\"locality\":\"%4$s\",\"adminDistrict\":\"%5$s\","
                        + "\"countryRegion\":\"%6$s\",\"postalCode\":\"%7$s\"}}", (Object[]) nearest);
        send(exchange, 200, "{\"statusCode\":200,\"resourceSets\":[{\"estimatedTotal\":"
                + (nearest == null ? 0 : 1) + ",\"resources\":[" + resources + "]}]}");
    }

    // Great-circle distance (haversine)
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Bing Maps stand-in on http://localhost:" + server.getAddress().getPort());
    }
}
