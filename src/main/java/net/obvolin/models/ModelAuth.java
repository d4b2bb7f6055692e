/*
 * Serializable holder for login credentials (email, password and a login-app string). All three
 * are null until set, and the getters and setters do no checks.
 */
package net.obvolin.models;

import java.io.Serializable;

public class ModelAuth implements Serializable {


    private String LoginApp;
    private String Password;
    private String Email;

    public String getLoginApp() {
        return LoginApp;
    }

    public void setLoginApp(String loginApp) {
        this.LoginApp = loginApp;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        this.Password = password;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }
}
