/*
 * Registration form data: birthdate, city, login app, phone, username, email, password with its
 * confirmation, an ads id and a user type. It is not Serializable.
 */
package net.obvolin.models;

public class ModelUserRegister {

    /**
     * Starts as "", while the other strings start null and user_type starts at 0.
     */
    private String AdsID = "";
    /**
     * PasswordConfirm is stored separately, and nothing in this class compares it with Password.
     */
    private String Birthdate, City, LoginApp, Gsm, PasswordConfirm, Username, Email, Password;
    private int user_type;

    public int getUser_type() {
        return user_type;
    }

    /**
     * Setting the type also clears LoginApp to "", so setLoginApp must be called after
     * setUser_type or its value is lost. For example, setLoginApp("x") followed by setUser_type(1)
     * leaves LoginApp as "".
     */
    public void setUser_type(int user_type) {
        this.user_type = user_type;
        this.LoginApp = "";
    }

    public String getBirthdate() {
        return Birthdate;
    }

    public void setBirthdate(String birthdate) {
        Birthdate = birthdate;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public void setLoginApp(String loginApp) {
        LoginApp = loginApp;
    }

    public String getLoginApp() {
        return LoginApp;
    }

    public String getGsm() {
        return Gsm;
    }

    public void setGsm(String gsm) {
        Gsm = gsm;
    }

    public String getPasswordConfirm() {
        return PasswordConfirm;
    }

    public void setPasswordConfirm(String passwordConfirm) {
        PasswordConfirm = passwordConfirm;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }


    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }


    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public String getAdsID() {
        return AdsID;
    }

    public void setAdsID(String adsID) {
        this.AdsID = adsID;
    }

}
