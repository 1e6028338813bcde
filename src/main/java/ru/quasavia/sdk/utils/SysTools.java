package ru.quasavia.sdk.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;

public class SysTools {
    /**
     * How many years after this one the expiry-year list offers.
     */
    private static final int YEARS_AHEAD = 10;

    /**
     * A message whose data holds value under key, as the choosers read it.
     */
    public static Message get(String key, String value) {
        // The choosers read value back from this bundle under the same key.
        Bundle data = new Bundle();
        data.putString(key, value);
        Message message = new Message();
        message.setData(data);
        return message;
    }

    /**
     * "01" to "12".
     */
    public static ArrayList<String> generateMonths() {
        ArrayList<String> months = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            // Zero-padded, so 3 gives "03".
            months.add(String.format("%02d", i));
        }
        return months;
    }

    /**
     * This year and the years after it.
     */
    public static ArrayList<String> generateYears(Context context) {
        ArrayList<String> years = new ArrayList<>();
        // Taken from the device clock, in its default time zone.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Inclusive bounds give eleven entries: this year plus the next ten.
        for (int i = 0; i <= YEARS_AHEAD; i++) {
            years.add(String.valueOf(year + i));
        }
        return years;
    }
}
