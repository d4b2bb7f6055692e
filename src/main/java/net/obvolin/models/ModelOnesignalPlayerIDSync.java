/*
 * Serializable pairing of a player id string with an int member id, with plain accessors.
 */
package net.obvolin.models;

import java.io.Serializable;

public class ModelOnesignalPlayerIDSync implements Serializable {

    private String PlayerID;
    /**
     * As an int this reads 0 until set, while PlayerID reads null.
     */
    private int MemberID;

    public String getPlayerID() {
        return PlayerID;
    }

    public void setPlayerID(String playerID) {
        this.PlayerID = playerID;
    }

    public int getMemberID() {
        return MemberID;
    }

    public void setMemberID(int memberID) {
        this.MemberID = memberID;
    }

}
