/*
 * Gathers location and weather details for a photo into one shared PhotoInfo, which getPhotoInfo
 * hands out. readAddressInfo asks the camera server for address and weather by coordinates; a
 * network failure, a non-200 status or a parse error falls back to geocodeInfo. geocodeInfo
 * reverse-geocodes on the device and calls getWeather when the region changed or no weather is
 * held yet; getWeather retries through retryWeather up to a shared limit. geocodePhotoInfo instead
 * sends the geocoded region parts to formatAddressInfo, whose isLoading flag hides the result
 * until that request ends.
 */
package com.zalteno.boxcamera;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class TecentCloudSupplier {

    /**
     * Used only to build the Geocoder in the two geocoding methods.
     */
    private final Context context;
    /**
     * Filled with the URL-encoded province, city and county, and the current time in milliseconds
     * in the fourth slot.
     */
    private static String TECENT_WEATHER_API_URL = "https://wis.qq.com/weather/common?source=pc&weather_type=observe&province=%s&city=%s&county=%s&=%s";
    /**
     * Both slots take the raw double coordinates; %s on a double gives its Double.toString form,
     * e.g. 31.2 becomes "31.2".
     */
    private static String HEZI_API_URL = "https://www.camera-api.example/bxapiopenv2/open/".concat("box/getgps/%s/%s");
    /**
     * Counts retries after the first attempt, so one getWeather chain makes at most four requests.
     */
    private static final int WEATHER_RETRIES = 3;
    /**
     * The one result object, written by the geocoding methods and by every HTTP callback, and
     * reset by clear.
     */
    PhotoInfo photoInfo = null;
    /**
     * Set only by formatAddressInfo, for the duration of its request.
     */
    boolean isLoading = false;
    /**
     * Shared by every getWeather chain rather than kept per request, so overlapping chains add to
     * the same count.
     */
    int weatherRetries = 0;

    public TecentCloudSupplier(Context context) {
        this.context = context;
    }

    public void clear() {
        photoInfo = null;
    }

    public PhotoInfo getPhotoInfo() {
        // Returns null while a formatAddressInfo request is pending, even when photoInfo already
        // holds data.
        return isLoading ? null : photoInfo;
    }

    /**
     * 获取天气
     */
    public void getWeather(final PhotoInfo info) {
        // toUrlEncoded turns a null or empty part into "", so a missing county is sent as an empty
        // query value.
        String fullUrl = String.format(TECENT_WEATHER_API_URL, toUrlEncoded(info.getProvince()), toUrlEncoded(info.getCity()), toUrlEncoded(info.getCounty()), String.valueOf(System.currentTimeMillis()));
        HttpRequestUtils.doGet(fullUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Retries with the same info, at most WEATHER_RETRIES times in a row.
                retryWeather(info);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The passed-in info replaces photoInfo before parsing starts, so fields held
                    // only by the previous object are dropped even if this reply fails to parse.
                    photoInfo = info;
                    JSONObject result = new JSONObject(response.body().string());
                    if (result.getInt("status") == 200) {
                        JSONObject jdata = result.getJSONObject("data");
                        JSONObject observe = jdata.getJSONObject("observe");
                        // Any 200 reply ends the retry chain, even if "observe" lacks every field
                        // below.
                        weatherRetries = 0;
                        if (observe.has("degree")) {
                            // The "degree" value goes to temperature here, unlike readAddressInfo,
                            // which stores its "degree" with setDegree.
                            photoInfo.setTemperature(observe.getString("degree"));
                        }
                        if (observe.has("weather")) {
                            photoInfo.setWeather(observe.getString("weather"));
                        }
                        if (observe.has("wind_power")) {
                            photoInfo.setWindlevel(observe.getString("wind_power"));
                        }
                        if (observe.has("wind_direction")) {
                            // getInt accepts a number or a numeric string; anything else throws,
                            // and the catch below retries.
                            int windDirection = observe.getInt("wind_direction");
                            String windDirectionName = "北风";
                            switch (windDirection) {
                                case 1:
                                    windDirectionName = "东北风";
                                    break;
                                case 2:
                                    windDirectionName = "东风";
                                    break;
                                case 3:
                                    windDirectionName = "东南风";
                                    break;
                                case 4:
                                    windDirectionName = "南风";
                                    break;
                                case 5:
                                    windDirectionName = "西南风";
                                    break;
                                case 6:
                                    windDirectionName = "西风";
                                    break;
                                case 7:
                                    windDirectionName = "西北风";
                                    break;
                            }
                            // wind_direction: 1 东北风 2 东风 3 东南风 4 南风 5 西南风 6 西风 7 西北风, 其他值为北风
                            photoInfo.setWind(windDirectionName);
                        }
                    } else {
                        // A non-200 status retries within the same limit as a network failure.
                        retryWeather(info);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any parse error, such as a missing "data" or "observe" object, also retries
                    // within that limit.
                    retryWeather(info);
                }
            }
        });
    }

    /**
     * Asks again for the same info while the limit allows; past it, the count starts over for the
     * next request.
     */
    private void retryWeather(PhotoInfo info) {
        // Post-increment makes counts 0, 1 and 2 retry: after the fourth failed request the count
        // reaches 3, the test fails, and the count is reset.
        if (weatherRetries++ < WEATHER_RETRIES) {
            getWeather(info);
        } else {
            weatherRetries = 0;
        }
    }

    /**
     * 获取地址信息
     */
    public void geocodeInfo(double latitude, double longitude) {
        // photoInfo gets the raw coordinates first, so they are kept even when geocoding throws or
        // finds nothing.
        if (photoInfo == null) {
            photoInfo = new PhotoInfo();
        }
        photoInfo.setLongitude(String.valueOf(longitude));
        photoInfo.setLatitude(String.valueOf(latitude));
        Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(context, Locale.getDefault());
        // A separate object collects the new region so it can be compared with the one photoInfo
        // already holds; getWeather later makes it the current result.
        PhotoInfo info = new PhotoInfo();
        info.setLatitude(String.valueOf(latitude));
        info.setLongitude(String.valueOf(longitude));
        try {
            // Geocoder.getFromLocation runs synchronously and throws IOException when the
            // geocoding service is unavailable; that case is only logged below.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                info.setProvince(address.getAdminArea());
                // With a sub-admin area, it is the city and the locality the county; without it,
                // locality becomes the city and sub-locality the county.
                if (address.getSubAdminArea() != null) {
                    info.setCity(address.getSubAdminArea());
                    info.setCounty(address.getLocality());
                } else {
                    info.setCity(address.getLocality());
                    info.setCounty(address.getSubLocality());
                }
                info.setAddress(address.getFeatureName());
                if (photoInfo == null) {
                    getWeather(info);
                } else {
                    // Weather is fetched again when province, city or county differs from the held
                    // values; for the same region it is fetched only if the stored weather is the
                    // empty string.
                    if (!photoInfo.getProvince().equals(info.getProvince()) || !photoInfo.getCity().equals(info.getCity()) || !photoInfo.getCounty().equals(info.getCounty())) {
                        getWeather(info);
                    } else {
                        if ("".equals(photoInfo.getWeather())) {
                            getWeather(info);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从服务端获取地址信息
     */
    public void readAddressInfo(double latitude, double longitude) {
        String fullUrl = String.format(HEZI_API_URL, latitude, longitude);
        HttpRequestUtils.doGet(fullUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure falls back to on-device geocoding, which can in turn call
                // getWeather.
                geocodeInfo(latitude, longitude);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (photoInfo == null) {
                        photoInfo = new PhotoInfo();
                    }
                    // Raw coordinates are stored first; the server's own latitude and longitude,
                    // if present, overwrite them below.
                    photoInfo.setLongitude(String.valueOf(longitude));
                    photoInfo.setLatitude(String.valueOf(latitude));
                    JSONObject result = new JSONObject(response.body().string());
                    // Each field is copied only when its key exists, so fields absent from the
                    // reply keep their earlier values.
                    if (result.getInt("status") == 200) {
                        JSONObject jdata = result.getJSONObject("data");
                        if (jdata.has("latitude")) {
                            photoInfo.setLatitude(jdata.getString("latitude"));
                        }
                        if (jdata.has("longitude")) {
                            photoInfo.setLongitude(jdata.getString("longitude"));
                        }
                        if (jdata.has("province")) {
                            photoInfo.setProvince(jdata.getString("province"));
                        }
                        if (jdata.has("city")) {
                            photoInfo.setCity(jdata.getString("city"));
                        }
                        // The server's "country" key fills the county field.
                        if (jdata.has("country")) {
                            photoInfo.setCounty(jdata.getString("country"));
                        }
                        if (jdata.has("address")) {
                            photoInfo.setAddress(jdata.getString("address"));
                        }
                        if (jdata.has("weathr")) {
                            photoInfo.setWeather(jdata.getString("weathr"));
                        }
                        if (jdata.has("degree")) {
                            photoInfo.setDegree(jdata.getString("degree"));
                        }
                        if (jdata.has("wind")) {
                            photoInfo.setWind(jdata.getString("wind"));
                        }
                        if (jdata.has("windlevel")) {
                            photoInfo.setWindlevel(jdata.getString("windlevel"));
                        }
                        if (jdata.has("temperature")) {
                            photoInfo.setTemperature(jdata.getString("temperature"));
                        }

                    } else {
                        // A non-200 status takes the same fallback as a network failure.
                        geocodeInfo(latitude, longitude);
                    }
                } catch (Exception ex) {
                    // Parse errors, such as a missing "data" object, also fall back to geocoding
                    // after logging.
                    ex.printStackTrace();
                    geocodeInfo(latitude, longitude);
                }
            }
        });
    }


    /**
     * 获取格式化地址信息
     */
    public void formatAddressInfo(List<String> infos) {
        String fullUrl = "https://www.camera-api.example/bxapiopenv2/open/".concat("box/gpslev");
        // Each item is followed by ";" and null becomes empty, so ["A", null, "C", "D"] is posted
        // as "A;;C;D;".
        StringBuilder addressInfo = new StringBuilder();
        for (String item : infos) {
            addressInfo.append(item == null ? "" : item).append(";");
        }
        // isLoading makes getPhotoInfo return null until the request finishes, on either failure
        // or response.
        isLoading = true;
        HttpRequestUtils.doPost(fullUrl, addressInfo.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure leaves photoInfo unchanged and only clears the flag.
                isLoading = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject result = new JSONObject(response.body().string());
                    // A non-200 status leaves photoInfo as it was; only keys present in "data"
                    // overwrite fields.
                    if (result.getInt("status") == 200) {
                        JSONObject jdata = result.getJSONObject("data");
                        if (jdata.has("province")) {
                            photoInfo.setProvince(jdata.getString("province"));
                        }
                        if (jdata.has("city")) {
                            photoInfo.setCity(jdata.getString("city"));
                        }
                        if (jdata.has("country")) {
                            photoInfo.setCounty(jdata.getString("country"));
                        }
                        if (jdata.has("weather")) {
                            photoInfo.setWeather(jdata.getString("weather"));
                        }
                        if (jdata.has("wind")) {
                            photoInfo.setWind(jdata.getString("wind"));
                        }
                        if (jdata.has("windlevel")) {
                            photoInfo.setWindlevel(jdata.getString("windlevel"));
                        }
                        if (jdata.has("temperature")) {
                            photoInfo.setTemperature(jdata.getString("temperature"));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Cleared in finally, so a parse error cannot leave getPhotoInfo returning
                    // null indefinitely.
                    isLoading = false;
                }
            }
        });
    }

    /**
     * 获取拍照所需的信息
     */
    public void geocodePhotoInfo(double latitude, double longitude) {
        // As in geocodeInfo, raw coordinates go into photoInfo before geocoding is tried.
        if (photoInfo == null) {
            photoInfo = new PhotoInfo();
        }
        photoInfo.setLongitude(String.valueOf(longitude));
        photoInfo.setLatitude(String.valueOf(latitude));
        Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(context, Locale.getDefault());
        PhotoInfo info = new PhotoInfo();
        info.setLatitude(String.valueOf(latitude));
        info.setLongitude(String.valueOf(longitude));
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                // The feature name is written straight into photoInfo; the region parts are sent
                // to the server to be formatted.
                photoInfo.setAddress(address.getFeatureName());
                // The server receives the parts in this order: admin area, locality, sub-locality,
                // sub-admin area, each of which may be null.
                List<String> infos = new ArrayList<>();
                infos.add(address.getAdminArea());
                infos.add(address.getLocality());
                infos.add(address.getSubLocality());
                infos.add(address.getSubAdminArea());
                formatAddressInfo(infos);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream in 1 KB chunks until read returns -1 and decodes the bytes as UTF-8;
     * any exception yields "". The stream is not closed here.
     */
    private String readString(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] buff = new byte[1024];
            int len = -1;
            while ((len = inputStream.read(buff)) != -1) {
                byteArrayOutputStream.write(buff, 0, len);
            }
            return byteArrayOutputStream.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private String toUrlEncoded(String src) {
        // Empty and null input both give "", with no encoding attempted.
        if (src == null || src.equals("")) {
            return "";
        }
        try {
            // URLEncoder escapes non-ASCII characters as UTF-8 percent sequences and turns a space
            // into "+", so "a b" becomes "a+b".
            return URLEncoder.encode(new String(src.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Maps null to "" and returns any other value unchanged.
     */
    private String formatString(String val) {
        return val == null ? "" : val;
    }
}
