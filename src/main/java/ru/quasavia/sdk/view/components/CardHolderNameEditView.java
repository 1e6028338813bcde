/*
 * Compound view that inflates a card-holder name field into itself and filters every edit so the
 * text keeps only Latin letters, spaces, dots and hyphens and does not begin with a space, dot or
 * hyphen. Inflation happens in onFinishInflate, which then attaches the watcher. getValue,
 * setError and focus look the field up by id each time, so they work only after inflation. Each
 * rejected edit shows a long Notify message.
 */
package ru.quasavia.sdk.view.components;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.quasavia.sdk.R;
import ru.quasavia.sdk.utils.Notify;

public class CardHolderNameEditView extends LinearLayout {

    public CardHolderNameEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The context must be an Activity; the cast throws otherwise, and the field and watcher
        // are never set up.
        super.onFinishInflate();
        ((Activity) getContext()).getLayoutInflater().inflate(
                R.layout.card_holder_view, this);
        setupView();
    }

    private void setupView() {
        final EditText cardHolder = findViewById(R.id.cardHolderName);
        cardHolder.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is accepted silently. This also ends the nested call caused by the
                // clear below without a second message.
                if (s.length() == 0)
                    return;

                // A lone space, dot or hyphen is wiped entirely instead of being stripped.
                if(s.length() == 1 && s.toString().matches("[ .-]+")){
                    cardHolder.getText().clear();
                    Notify.showLong(getContext(), getContext().getString(R.string.card_holder_name_cannot_start_with));
                    return;
                }

                String str = s.toString();
                // Characters outside the allowed set are removed, for example "Ivan1" becomes
                // "Ivan". setText fires this watcher again, and the cleaned text is then checked
                // for a bad first character. The cursor is moved to the end because setText resets
                // it.
                if (!str.matches("[a-zA-Z .-]+")) {
                    str = str.replaceAll("[^a-zA-Z .-]+", ""); //только латинский текст с пробелом, точкой и дефисом
                    cardHolder.setText(str);
                    cardHolder.setSelection(cardHolder.getText().length());
                    Notify.showLong(getContext(), getContext().getString(R.string.card_holder_name_message));
                } else if (str.startsWith(" ") || str.startsWith("-") || str.startsWith(".")) {
                    String result = str.substring(1);
                    cardHolder.setText(result);
                    cardHolder.setSelection(cardHolder.getText().length());
                    Notify.showLong(getContext(), getContext().getString(R.string.card_holder_name_cannot_start_with));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

    }

    public String getValue() {
        return ((EditText) findViewById(R.id.cardHolderName)).getText()
                .toString();
    }

    public void setError(String error) {
        ((EditText) findViewById(R.id.cardHolderName)).setError(error);
    }

    public void focus() {
        ((EditText) findViewById(R.id.cardHolderName)).requestFocus();
    }

}
