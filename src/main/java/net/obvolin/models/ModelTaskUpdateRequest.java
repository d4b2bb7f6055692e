/*
 * Serializable request that holds an assign id, start and end locations, and start and completion
 * dates, all as strings.
 */
package net.obvolin.models;

import java.io.Serializable;

public class ModelTaskUpdateRequest implements Serializable {
    /**
     * These fields are package-private and start null. The class applies no format or check, so
     * whatever text a caller sets is exactly what the getters return. The setters that assign
     * without this work because the parameter names differ in case.
     */
    String AssignID, LocationStart, LocationEnd, dateStarted, dateCompleted;

    public String getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(String dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public String getAssignID() {
        return AssignID;
    }

    public void setAssignID(String assignID) {
        AssignID = assignID;
    }

    public String getLocationStart() {
        return LocationStart;
    }

    public void setLocationStart(String locationStart) {
        LocationStart = locationStart;
    }

    public String getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(String dateStarted) {
        this.dateStarted = dateStarted;
    }

    public String getLocationEnd() {
        return LocationEnd;
    }

    public void setLocationEnd(String locationEnd) {
        LocationEnd = locationEnd;
    }
}
