/*
 * Compound view for picking a card expiry month. Tapping the month text opens Chooser with the
 * strings from SysTools.generateMonths and a prompt, and the "value" string from the reply becomes
 * the selection. The choice is kept in the view's tag and copied into the TextView. It is carried
 * across state saves through SavedState, so getValue returns the same choice after a restore.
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

public class MonthChooser extends LinearLayout {

    public MonthChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        ((Activity) getContext()).getLayoutInflater().inflate(
                R.layout.month_box, this);

        setupView();

    }

    private void setupView() {

        findViewById(R.id.expMonth).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // A Handler built with no arguments uses the current thread's Looper;
                        // since onClick runs on the UI thread, handleMessage can update the view
                        // directly.
                        Chooser.show(getContext(), SysTools.generateMonths(),
                                getContext().getString(R.string.enter_exp_month),
                                new Handler() {

                                    @Override
                                    public void handleMessage(Message msg) {
                                        setValue(msg.getData().getString("value"));
                                    }
                                });

                    }

                });

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());

        savedState.value = getValue();

        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // The cast assumes the state came from onSaveInstanceState above. value is null when
        // nothing was picked, and restore then leaves the view untouched.
        SavedState savedState = (SavedState) state;

        super.onRestoreInstanceState(savedState.getSuperState());

        if (savedState.value != null) {
            setValue(savedState.value);
        }
    }

    /**
     * Returns null until a month has been picked or restored.
     */
    public String getValue() {
        Object value = getTag();
        return value != null ? value.toString() : null;
    }

    /**
     * A null value is ignored, so the previous choice and its text stay in place.
     */
    private void setValue(String value) {
        if (value != null) {
            setTag(value);
            ((TextView) (findViewById(R.id.expMonth))).setText(value);
        }
    }

    public void setError(String error) {

    }

}
