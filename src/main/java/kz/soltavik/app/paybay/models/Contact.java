/*
 * Reads the emails and phones string arrays from JSON via Gson; either getter returns null when
 * its key is missing, and the stored list itself otherwise.
 */
package kz.soltavik.app.paybay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Contact {

    @SerializedName("emails")
    @Expose
    private List<String> emails;
    @SerializedName("phones")
    @Expose
    private List<String> phones;

    public List<String> getPhones() {
        return phones;
    }

    public List<String> getEmails() {
        return emails;
    }

}
