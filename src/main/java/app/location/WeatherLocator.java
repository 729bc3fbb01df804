/*
 * Turns a coordinate into address text and then weather details, kept in the shared info object.
 * reverseGeocode stores the coordinates, creating info on first use, looks up one address with the
 * Android Geocoder and passes four administrative parts to fetchWeather. fetchWeather joins the
 * parts with ';', posts them asynchronously through OkHttp, and on a JSON reply with status 200
 * copies whichever weather fields are present into info. The callback writes into info, so info
 * must exist before a reply arrives; reverseGeocode creates it before calling fetchWeather.
 * fetching is true from the start of a request until its callback finishes, on success or failure.
 */
package app.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class WeatherLocator
{
    /**
     * Endpoint that receives the joined address as a POST form field.
     */
    private static final String WEATHER_URL_TEMPLATE = "https://api.example/openapi/v2/open/" + "box/gpslev";
    private static final String LOCATION_URL_TEMPLATE = "https://api.example/openapi/v2/open/" + "box/getgps/%s/%s";
    public final Context context;
    public LocationInfo info = null;
    public boolean fetching = false;

    public WeatherLocator(final Context context)
    {
        this.context = context;
    }

    public void fetchWeather(final List<String> address)
    {
        // address parts are sent as one ';'-separated form value
        StringBuilder joined = new StringBuilder();
        // Each part keeps its position: ["A", null, "C", "D"] becomes "A;;C;D;", with a trailing
        // ';'.
        for(String part : address) {
            if (part == null) part = "";
            joined.append(part).append(";");
        }

        // Set before the request is queued and cleared in both callback paths below.
        fetching = true;
        String params = joined.toString();
        Callback callback = new Callback()
        {
            @Override
            public void onFailure(final Call call, final IOException e)
            {
                fetching = false;
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    final String responseBody = response.body().string();
                    JSONObject jsonResp = new JSONObject(responseBody);
                    // A missing status throws JSONException, which the catch below handles, and
                    // the finally block still clears fetching.
                    int status = jsonResp.getInt("status");
                    if(status == 200) {
                        JSONObject data = jsonResp.getJSONObject("data");
                        // Absent keys leave the earlier values in info, so a partial reply merges
                        // over older data.
                        if(data.has("province")) info.province = data.getString("province");
                        if(data.has("city")) info.city = data.getString("city");
                        if(data.has("country")) info.country = data.getString("country");
                        if(data.has("weather")) info.weather = data.getString("weather");
                        if(data.has("wind")) info.wind = data.getString("wind");
                        if(data.has("windlevel")) info.windLevel = data.getString("windlevel");
                        if(data.has("temperature")) info.temperature = data.getString("temperature");
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                finally {
                    fetching = false;
                }
            }
        };

        OkHttpClient client = HttpClientHolder.client;

        try {
            Request.Builder requestBuilder = new Request.Builder()
                    .url(WEATHER_URL_TEMPLATE)
                    .post(new FormBody.Builder()
                            .add("params", params)
                            .build());

            Request request = requestBuilder.build();
            // enqueue returns at once; the callback runs on an OkHttp worker thread, so info and
            // fetching change off the caller's thread.
            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reverseGeocode(double latitude, double longitude)
    {
        // Coordinates are stored before the lookup so they stay recorded even when geocoding fails
        // or finds nothing.
        if(info == null) info = new LocationInfo();
        info.longitude = String.valueOf(longitude);
        info.latitude = String.valueOf(latitude);

        // Default locale, so address names come back in the device language; getFromLocation
        // blocks the calling thread.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try {
            List<Address> addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1);

            if(null != addresses && addresses.size() >0){
                Address address = addresses.get(0);

                info.featureName = address.getFeatureName();
                // This order sets the positions in the posted value, and any getter may return
                // null, which fetchWeather sends as an empty slot.
                ArrayList<String> addressParts = new ArrayList<>();
                addressParts.add(address.getAdminArea()); // Province
                addressParts.add(address.getLocality()); // City
                addressParts.add(address.getSubLocality()); // District
                addressParts.add(address.getSubAdminArea()); // other address
                fetchWeather(addressParts);
            }
        } catch (IOException e) {
            // On an I/O failure no weather request is made, and info holds only the coordinates
            // and any earlier fields.
            e.printStackTrace();
        }
    }

}
