/*
 * Compound view for picking a card expiry year, built like the month chooser. A tap on the year
 * text opens Chooser with the list from SysTools.generateYears for this context, and the returned
 * "value" string becomes the selection. The choice lives in the view's tag, is copied to the
 * TextView, and is written to SavedState when the state is saved and read back on restore.
 */
package ru.quasavia.sdk.view.components;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.quasavia.sdk.R;
import ru.quasavia.sdk.utils.SysTools;

public class YearChooser extends LinearLayout {

    public YearChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        ((Activity) getContext()).getLayoutInflater().inflate(
                R.layout.year_box, this);

        setupView();

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());

        savedState.value = getValue();

        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // The cast presumes the Parcelable was produced by onSaveInstanceState here. The
        // superclass state must still be passed up before the value is reapplied.
        SavedState savedState = (SavedState) state;

        super.onRestoreInstanceState(savedState.getSuperState());

        // A null value means no year had been chosen, so nothing is shown or tagged.
        if (savedState.value != null) {
            setValue(savedState.value);
        }

    }

    private void setupView() {

        findViewById(R.id.expYear).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Chooser gets a fresh Handler bound to the UI thread's Looper for each
                        // tap, so every dialog reports back to this view.
                        Chooser.show(getContext(), SysTools
                                        .generateYears(getContext()),
                                getContext().getString(
                                        R.string.enter_exp_year),
                                new Handler() {

                                    @Override
                                    public void handleMessage(Message msg) {
                                        setValue(msg.getData()
                                                .getString("value"));
                                    }
                                });

                    }

                });

    }

    /**
     * Null replies are skipped, which keeps the earlier year and its text.
     */
    private void setValue(String value) {
        if (value != null) {
            setTag(value);
            ((TextView) (findViewById(R.id.expYear))).setText(value);
        }
    }

    /**
     * The tag doubles as the value store, so this returns null before any choice or restore.
     */
    public String getValue() {
        Object value = getTag();
        return value != null ? value.toString() : null;
    }

    public void setError(String error) {

    }

}
