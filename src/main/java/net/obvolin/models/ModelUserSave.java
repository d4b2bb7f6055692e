/*
 * Serializable record tying a task id, a location id and a member id together. All three are
 * strings and null until set.
 */
package net.obvolin.models;

import java.io.Serializable;

public class ModelUserSave implements Serializable {
    private String TaskID;
    private String LocationID;
    /**
     * Held as a string here, while ModelUserLocationSync keeps MemberID as an int, so callers
     * convert between the two.
     */
    private String MemberID;


    public String getTaskID() {
        return TaskID;
    }

    public void setTaskID(String taskID) {
        this.TaskID = taskID;
    }

    public String getLocationID() {
        return LocationID;
    }

    public void setLocationID(String locationID) {
        this.LocationID = locationID;
    }

    public String getMemberID() {
        return MemberID;
    }

    public void setMemberID(String memberID) {
        this.MemberID = memberID;
    }
}
