/*
 * Carries a chooser view's chosen string through a Parcel together with its parent view state, so
 * the choice survives recreation. CREATOR rebuilds it through the private Parcel constructor.
 */
package ru.quasavia.sdk.view.components;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * The chooser views' saved state: the chosen value.
 */
public class SavedState extends View.BaseSavedState {
    String value;

    SavedState(Parcelable superState) {
        super(superState);
    }

    private SavedState(Parcel in) {
        super(in);
        // Reads back in the order writeToParcel wrote: parent state first, then this string.
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(value);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
}
