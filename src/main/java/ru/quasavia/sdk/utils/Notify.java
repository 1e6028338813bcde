/*
 * Shows a message in a toast that stays on screen for the long duration.
 */
package ru.quasavia.sdk.utils;

import android.content.Context;
import android.widget.Toast;

public class Notify {

    public static void showLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
