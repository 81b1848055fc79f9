/*
 * Holds a fare table in four sections: province, airport, in-city and ekhtiar. Each section is a
 * nested static class of plain int fields with getters and setters. The outer object only groups
 * the sections. None of its code reads, checks or combines the numbers, so any fare arithmetic
 * happens in callers. Most values come in a normal and a vip form, and a caller chooses between
 * them by choosing the getter.
 */
package com.galvotor.taxiquick.Main.MapLayouts;

/**
 * All four section references start null and stay null until their setter runs. On a fresh
 * instance, getAirport().getPrice_vip() throws a NullPointerException rather than returning zero.
 */
public class DataModelPrice {

    Province province;
    public Province getProvince() {
        return province;
    }
    public void setProvince(Province province) {
        this.province = province;
    }

    Airport airport;
    public Airport getAirport() {
        return airport;
    }
    public void setAirport(Airport airport) {
        this.airport = airport;
    }

    /**
     * The field is named in_city and its accessors getIn_city and setIn_city, so any code that
     * matches this class by member name must use that exact spelling.
     */
    InCity  in_city;
    public InCity getIn_city() {
        return in_city;
    }
    public void setIn_city(InCity in_city) {
        this.in_city = in_city;
    }

    Ekhtiar ekhtiar;
    public Ekhtiar getEkhtiar() {
        return ekhtiar;
    }
    public void setEkhtiar(Ekhtiar ekhtiar) {
        this.ekhtiar = ekhtiar;
    }

    /**
     * Holds a flat normal price and a vip price. An unset field reads as 0 because int fields
     * default to zero.
     */
    public static class Province {
        int price_normal,price_vip;
        public int getPrice_normal() {
            return price_normal;
        }
        public void setPrice_normal(int price_normal) {
            this.price_normal = price_normal;
        }
        public int getPrice_vip() {
            return price_vip;
        }
        public void setPrice_vip(int price_vip) {
            this.price_vip = price_vip;
        }
    }

    /**
     * Has the same two-price shape as Province but is a separate type, so each section can be set
     * and replaced on its own.
     */
    public static class Airport {
        int price_normal,price_vip;
        public int getPrice_normal() {
            return price_normal;
        }
        public void setPrice_normal(int price_normal) {
            this.price_normal = price_normal;
        }
        public int getPrice_vip() {
            return price_vip;
        }
        public void setPrice_vip(int price_vip) {
            this.price_vip = price_vip;
        }
    }

    /**
     * Carries five normal/vip pairs: a base price, a km price, a time price, and two tarh prices
     * (traffic and zojfard).
     */
    public static class InCity {
        int price_normal,price_vip;
        /**
         * Every field here is an independent int with no validation. Zero or negative values are
         * stored and returned exactly as given.
         */
        int price_km_normal,price_km_vip;
        int price_time_normal,price_time_vip;
        /**
         * The tarh pairs sit beside the base and km prices and are not combined with them anywhere
         * in this class.
         */
        int price_tarh_traffic_normal,price_tarh_traffic_vip;
        int price_tarh_zojfard_normal,price_tarh_zojfard_vip;

        public int getPrice_normal() {
            return price_normal;
        }
        public void setPrice_normal(int price_normal) {
            this.price_normal = price_normal;
        }
        public int getPrice_vip() {
            return price_vip;
        }
        public void setPrice_vip(int price_vip) {
            this.price_vip = price_vip;
        }

        public int getPrice_km_normal() {
            return price_km_normal;
        }
        public void setPrice_km_normal(int price_km_normal) {
            this.price_km_normal = price_km_normal;
        }
        public int getPrice_km_vip() {
            return price_km_vip;
        }
        public void setPrice_km_vip(int price_km_vip) {
            this.price_km_vip = price_km_vip;
        }

        public int getPrice_time_normal() {
            return price_time_normal;
        }
        public void setPrice_time_normal(int price_time_normal) {
            this.price_time_normal = price_time_normal;
        }
        public int getPrice_time_vip() {
            return price_time_vip;
        }
        public void setPrice_time_vip(int price_time_vip) {
            this.price_time_vip = price_time_vip;
        }

        public int getPrice_tarh_traffic_normal() {
            return price_tarh_traffic_normal;
        }
        public void setPrice_tarh_traffic_normal(int price_tarh_traffic_normal) {
            this.price_tarh_traffic_normal = price_tarh_traffic_normal;
        }
        public int getPrice_tarh_traffic_vip() {
            return price_tarh_traffic_vip;
        }
        public void setPrice_tarh_traffic_vip(int price_tarh_traffic_vip) {
            this.price_tarh_traffic_vip = price_tarh_traffic_vip;
        }

        public int getPrice_tarh_zojfard_normal() {
            return price_tarh_zojfard_normal;
        }
        public void setPrice_tarh_zojfard_normal(int price_tarh_zojfard_normal) {
            this.price_tarh_zojfard_normal = price_tarh_zojfard_normal;
        }
        public int getPrice_tarh_zojfard_vip() {
            return price_tarh_zojfard_vip;
        }
        public void setPrice_tarh_zojfard_vip(int price_tarh_zojfard_vip) {
            this.price_tarh_zojfard_vip = price_tarh_zojfard_vip;
        }
    }

    /**
     * Holds min_time_service and price_time values, each with a vip counterpart. The getters are
     * declared in a mixed order, but each one still maps to exactly one field.
     */
    public static class Ekhtiar {
        int min_time_service,min_time_service_vip;
        int price_time_normal,price_time_vip;

        public int getMin_time_service() {
            return min_time_service;
        }
        public void setMin_time_service(int min_time_service) {
            this.min_time_service = min_time_service;
        }
        public int getPrice_time_normal() {
            return price_time_normal;
        }
        public void setPrice_time_normal(int price_time_normal) {
            this.price_time_normal = price_time_normal;
        }
        public int getMin_time_service_vip() {
            return min_time_service_vip;
        }
        public void setMin_time_service_vip(int min_time_service_vip) {
            this.min_time_service_vip = min_time_service_vip;
        }
        public int getPrice_time_vip() {
            return price_time_vip;
        }
        public void setPrice_time_vip(int price_time_vip) {
            this.price_time_vip = price_time_vip;
        }
    }

}
