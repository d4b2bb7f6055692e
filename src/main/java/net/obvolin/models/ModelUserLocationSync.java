/*
 * Serializable record of a member id together with latitude and longitude strings.
 */
package net.obvolin.models;

import java.io.Serializable;

public class ModelUserLocationSync implements Serializable {
    /**
     * As an int this reads 0 until set, while the coordinates read null.
     */
    private int MemberID;
    private String LATITUDE, LONGITUDE;

    public int getMemberID() {
        return MemberID;
    }

    public void setMemberID(int memberID) {
        MemberID = memberID;
    }

    public String getLATITUDE() {
        return LATITUDE;
    }

    public void setLATITUDE(String LATITUDE) {
        this.LATITUDE = LATITUDE;
    }

    public String getLONGITUDE() {
        return LONGITUDE;
    }

    public void setLONGITUDE(String LONGITUDE) {
        this.LONGITUDE = LONGITUDE;
    }
}
