/*
 * Serializable pair of longitude and latitude, both kept as strings.
 */
package net.obvolin.models;

import java.io.Serializable;

public class ModelCoordinates implements Serializable {

    /**
     * Both start as "", so getters return an empty string rather than null unless a setter stores
     * null.
     */
    private String Lon = "";
    private String Lat = "";


    public String getLat() {
        return Lat;
    }

    public void setLat(String lat) {
        this.Lat = lat;
    }

    public String getLon() {
        return Lon;
    }

    public void setLon(String lon) {
        this.Lon = lon;
    }

}
