/*
 * Holds one taxi service as parsed from JSON through Gson's SerializedName mapping, including
 * nested origin and destination points, the customer and the driver. The same class serves both
 * the list call and the details call. Fields are plain values with getters and setters and no
 * logic; with Gson, a key missing from the JSON leaves a primitive field at 0, 0.0 or false and an
 * object field null.
 */
package com.galvotor.taxiquick.Main.Panel.Services;

import com.google.gson.annotations.SerializedName;

public class DataModelListService {

    /**
     * Each SerializedName gives the JSON key, so renaming a Java field keeps parsing intact, while
     * changing the key string breaks it.
     */
    @SerializedName("code_service")
    String code_service;

    @SerializedName("type_service")
    String type_service;

    @SerializedName("type_car")
    String type_car;

    /**
     * A reply without this key reads as false, which cannot be told apart from an explicit false.
     */
    @SerializedName("reserve")
    boolean reserve;

    /**
     * Parsed as an int, so a fractional distance in the JSON would not fit this type.
     */
    @SerializedName("distance_service")
    int distance_service;

    /**
     * status and payment_status are text while driving_status is a number, so callers compare them
     * differently.
     */
    @SerializedName("status")
    private String status;
    @SerializedName("driving_status")
    private int driving_status;
    @SerializedName("payment_status")
    private String payment_status;

    /**
     * Only this price is numeric; total_price and base_price below are Strings and must be parsed
     * before any arithmetic.
     */
    @SerializedName("final_service_price")
    private double final_service_price;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getDriving_status() {
        return driving_status;
    }

    public void setDriving_status(int driving_status) {
        this.driving_status = driving_status;
    }

    public String getPayment_status() {
        return payment_status;
    }

    public void setPayment_status(String payment_status) {
        this.payment_status = payment_status;
    }

    public double getFinal_service_price() {
        return final_service_price;
    }

    public void setFinal_service_price(double final_service_price) {
        this.final_service_price = final_service_price;
    }

    public String getCode_service() {
        return code_service;
    }

    public void setCode_service(String code_service) {
        this.code_service = code_service;
    }

    public String getType_service() {
        return type_service;
    }

    public void setType_service(String type_service) {
        this.type_service = type_service;
    }

    public String getType_car() {
        return type_car;
    }

    public void setType_car(String type_car) {
        this.type_car = type_car;
    }

    public boolean isReserve() {
        return reserve;
    }

    public void setReserve(boolean reserve) {
        this.reserve = reserve;
    }

    public int getDistance_service() {
        return distance_service;
    }

    public void setDistance_service(int distance_service) {
        this.distance_service = distance_service;
    }

    /**
     * These accessors belong to fields declared further down; Gson maps by annotation, so the
     * order of declarations does not matter.
     */
    public String getDate_reserve() {
        return date_reserve;
    }

    public void setDate_reserve(String date_reserve) {
        this.date_reserve = date_reserve;
    }

    public String getTime_reserve() {
        return time_reserve;
    }

    public void setTime_reserve(String time_reserve) {
        this.time_reserve = time_reserve;
    }

    public Locations getOrigin() {
        return origin;
    }

    public void setOrigin(Locations origin) {
        this.origin = origin;
    }

    public Locations getDes() {
        return des;
    }

    public void setDes(Locations des) {
        this.des = des;
    }

    public String getTotal_price() {
        return total_price;
    }

    public void setTotal_price(String total_price) {
        this.total_price = total_price;
    }

    public String getDate_service() {
        return date_service;
    }

    public void setDate_service(String date_service) {
        this.date_service = date_service;
    }

    public Client getCustomer() {
        return customer;
    }

    public void setCustomer(Client customer) {
        this.customer = customer;
    }

    public String getBase_price() {
        return base_price;
    }

    public void setBase_price(String base_price) {
        this.base_price = base_price;
    }

    public String getTime_service() {
        return time_service;
    }

    public void setTime_service(String time_service) {
        this.time_service = time_service;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    /**
     * Date and time are kept as raw Strings, with no parsing or format check here.
     */
    @SerializedName("date_reserve")
    String date_reserve;

    @SerializedName("time_reserve")
    String time_reserve;

    /**
     * Start and end point share the Locations type; either is null when its key is absent.
     */
    @SerializedName("origin")
    Locations origin;

    @SerializedName("des")
    Locations des;

    @SerializedName("total_price")
    String total_price;

    @SerializedName("date_service")
    String date_service;

    /**
     * Null when the reply has no customer object, so callers must check before reading name or
     * mobile.
     */
    @SerializedName("customer")
    Client customer;

    @SerializedName("base_price")
    String base_price;

    @SerializedName("time_service")
    String time_service;

    /**
     * Null when the reply has no driver object.
     */
    @SerializedName("driver")
    Driver driver;


    /**
     * Static nested classes need no outer instance, which lets Gson build them while parsing the
     * nested objects.
     */
    public static class Client{

        @SerializedName("name")
        String name;

        @SerializedName("mobile")
        String mobile;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }
    }

    public static class Driver{

        @SerializedName("name")
        String name;

        /**
         * This is the driver's own car type, separate from the service-level type_car above; both
         * may be present.
         */
        @SerializedName("type_car")
        String type_car;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType_car() {
            return type_car;
        }

        public void setType_car(String type_car) {
            this.type_car = type_car;
        }
    }

    public static class Locations{
        @SerializedName("address")
        String address;

        /**
         * With Gson, a missing lat or lng becomes 0.0, a real coordinate, so a blank point cannot
         * be spotted from these values alone.
         */
        @SerializedName("lat")
        double lat;

        @SerializedName("lng")
        double lng;

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

}
