/*
 * Reverse-geocodes one coordinate pair: it builds a Locations request from two system properties
 * and the given strings, reads the JSON reply, and copies the first resource's address parts into
 * its own public fields. Those fields keep their earlier values whenever a call finds no resource
 * or fails, so a reused instance can still hold an older fix's address.
 */
package pririZa;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dal.tables.OBDDeviceData;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Street address of a fix from the Bing Maps REST Locations service.
// Settings (system properties): bing.url, the service's root; bing.key, the Bing Maps key.
public class BingAddress {

    public String Location;
    public String City;
    public String State;
    public String Country;
    public String PostalCode;

    public void RetrieveFormatedAddressFromBing(String latitude, String longitude, OBDDeviceData data) {
        try {
            String BingUrl = System.getProperty("bing.url", "https://dev.virtualearth.net");
            String BingKey = System.getProperty("bing.key", "");
            // Coordinates are inserted unencoded; for latitude 49.19 and longitude -122.85 the
            // path ends in /REST/v1/Locations/49.19,-122.85, followed by the key query.
            URL url = new URL(String.format("%1$s/REST/v1/Locations/%2$s,%3$s?key=%4$s", BingUrl, latitude, longitude, BingKey));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject response = JsonParser.parseReader(reader).getAsJsonObject();
                // Only the first resource set is read; if the reply has none, get(0) throws and
                // the catch below handles it.
                JsonArray resources = response.getAsJsonArray("resourceSets").get(0).getAsJsonObject().getAsJsonArray("resources");
                if (resources.size() == 0) {
                    return;
                }
                JsonObject address = resources.get(0).getAsJsonObject().getAsJsonObject("address");
                Location = GetString(address, "formattedAddress");
                City = GetString(address, "locality");
                State = GetString(address, "adminDistrict");
                Country = GetString(address, "countryRegion");
                PostalCode = GetString(address, "postalCode");
            }
        } catch (Exception ex) {
            // An HTTP error status makes getInputStream throw, so it ends up here too; the method
            // prints the message and returns normally, so callers cannot tell a failure from an
            // empty result.
            System.out.println("Exception:" + ex.getMessage());
        }
    }

    private static String GetString(JsonObject address, String key) {
        // A missing key gives null rather than an exception, so absent address parts such as
        // postalCode simply stay null.
        return address.has(key) ? address.get(key).getAsString() : null;
    }
}
