/*
 * Holds one user's profile and session values: member id, username, avatar, gender, email, phone,
 * token, token hash and a point value. Unlike most models here, it is not Serializable.
 */
package net.obvolin.models;

public class ModelUser {
    /**
     * Avatar and Username start as "" and MemberID as 0, while the other strings start null, so
     * those three can be read without a null check until a setter changes them.
     */
    private String Avatar = "";
    /**
     * Package-private, so classes in net.obvolin.models can read it directly as well as through
     * getMemberID.
     */
    int MemberID = 0;
    private String Username = "";
    /**
     * QcPoint is kept as a string, not as a number.
     */
    private String Gender, Email, Token, TokenHash, Gsm, QcPoint;

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        this.Gender = gender;
    }

    public String getQcPoint() {
        return QcPoint;
    }

    public void setQcPoint(String qcPoint) {
        this.QcPoint = qcPoint;
    }

    public String getAvatar() {
        return Avatar;
    }

    public void setAvatar(String avatar) {
        this.Avatar = avatar;
    }

    public String getTokenHash() {
        return TokenHash;
    }

    public void setTokenHash(String tokenHash) {
        this.TokenHash = tokenHash;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        this.Token = token;
    }

    public int getMemberID() {
        return MemberID;
    }

    public void setMemberID(int memberID) {
        MemberID = memberID;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        this.Username = username;
    }


    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public String getGsm() {
        return Gsm;
    }
    public void setGsm(String gsm) {
        this.Gsm = gsm;
    }
}
