/*
 * Holds a photo's location, heading, address and weather details as strings, filled through
 * setters and read through getters that never return null. Most getters turn a null field into an
 * empty string. The temperature and wind-level getters instead add a unit suffix to any set value.
 * clear() sets fields to empty strings rather than null.
 */
package com.zalteno.boxcamera;

public class PhotoInfo {

    private String latitude;//实际纬度
    private String longitude;//实际经度
    private String altitude;//海拔
    private String degree;//方位角
    private String address;//经纬度解析成的地址
    private String citycode;//区域编码
    private String weather;//天气
    private String province;//省市区
    private String city;//省市区
    private String county;//省市区
    private String wind;//风向
    private String windlevel;//风级
    private String temperature;//温度
    private String regioncode;//区域编码

    public PhotoInfo() {

    }

    /**
     * A null field is replaced by "" and written back, so after the first read it stays non-null
     * until a setter passes null again. The other plain getters below work the same way.
     */
    public String getLatitude() {
        if (latitude == null)
            latitude = "";
        return latitude;
    }

    /**
     * Null is accepted here. getLatitude turns it into an empty string on the next read.
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        if (longitude == null)
            longitude = "";
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDegree() {
        if (degree == null)
            degree = "";
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getWeather() {
        if (weather == null)
            weather = "";
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getAltitude() {
        if (altitude == null)
            altitude = "";
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getCitycode() {
        if (citycode == null)
            citycode = "";
        return citycode;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public String getAddress() {
        if (address == null)
            address = "";
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRegioncode() {
        if (regioncode == null)
            regioncode = "";
        return regioncode;
    }

    public void setRegioncode(String regioncode) {
        this.regioncode = regioncode;
    }

    /**
     * Unlike the plain getters, null is not written back. A set value gets the Celsius suffix, so
     * "25" reads as "25℃". Only null gives an empty result: an empty string, as left by clear(),
     * still reads as "℃".
     */
    public String getTemperature() {
        if (temperature == null)
            return "";
        return temperature + "℃";
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    /**
     * Same rule as getTemperature but with the level suffix: "3" reads as "3级", null reads as "",
     * and an empty string reads as "级".
     */
    public String getWindlevel() {
        if (windlevel == null)
            return "";
        return windlevel + "级";
    }

    public void setWindlevel(String windlevel) {
        this.windlevel = windlevel;
    }

    public String getWind() {
        if (wind == null)
            wind = "";
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getProvince() {
        if (province == null)
            province = "";
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        if (city == null)
            city = "";
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        if (county == null)
            county = "";
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    /**
     * Fields become empty strings, not null, so the two suffixing getters then return the bare
     * suffix. regioncode is not among the fields reset here and keeps its value.
     */
    public void clear() {
        latitude = "";//实际纬度
        longitude = "";//实际经度
        altitude = "";//海拔
        degree = "";//方位角
        address = "";//经纬度解析成的地址
        citycode = "";//区域编码
        weather = "";//天气
        province = "";//省市区
        city = "";//省市区
        county = "";//省市区
        wind = "";//风向
        windlevel = "";//风级
        temperature = "";//温度
    }
}
