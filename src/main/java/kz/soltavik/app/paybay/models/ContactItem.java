/*
 * Plain mutable pair of a key and one phone number or email, built by its constructor and setters
 * rather than by Gson, since no field carries a serialization annotation.
 */
package kz.soltavik.app.paybay.models;

public class ContactItem {
    private String key;
    private String phoneOrEmail;

    public ContactItem(String key, String phoneOrEmail) {
        this.key = key;
        this.phoneOrEmail = phoneOrEmail;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPhoneOrEmail() {
        return phoneOrEmail;
    }

    public void setPhoneOrEmail(String phoneOrEmail) {
        this.phoneOrEmail = phoneOrEmail;
    }
}
