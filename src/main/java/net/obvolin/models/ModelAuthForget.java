/*
 * Serializable holder for a single email value, null until set, with plain accessors.
 */
package net.obvolin.models;

import java.io.Serializable;

public class ModelAuthForget implements Serializable {

    private String Email;

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }
}
