package com.galvotor.taxiquick.Main.MapLayouts.SearchLayout;

/**
 * One place of a Neshan search, filled by NeshanService from the search reply.
 */
public class DataModelSearch {

    String name, mantaghe, address, city, state;
    double lat, lng;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMantaghe() {
        return mantaghe;
    }

    public void setMantaghe(String mantaghe) {
        this.mantaghe = mantaghe;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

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
}
