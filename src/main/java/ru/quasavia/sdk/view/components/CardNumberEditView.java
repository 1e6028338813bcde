/*
 * Compound view holding a card-number field that regroups its characters into blocks of four
 * separated by single spaces on every change, and moves the cursor to the matching spot. The
 * rewrite runs in onTextChanged, and a flag stops the watcher's own setText from recursing.
 * getValue hands back the text with the spaces removed. Only spaces are treated specially; any
 * other character counts toward a block.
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
import ru.quasavia.sdk.utils.Logger;

public class CardNumberEditView extends LinearLayout {

    public CardNumberEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).getLayoutInflater().inflate(
                R.layout.card_number_view, this);
        setupView();
    }

    private void setupView() {

        final EditText cardNumber = findViewById(R.id.cardNumber);

        cardNumber.addTextChangedListener(new TextWatcher() {

            // True while the watcher is rewriting the text. The setText it calls triggers
            // onTextChanged again, and this flag makes that nested call return at once.
            boolean isInAfterTextChanged = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Logger.log("onTextChanged length " + s.length() + " start " + start
                        + " before " + before + " count " + count);

                if (isInAfterTextChanged)
                    return;

                // The cursor is captured before rewriting. cursor stays fixed for the position
                // tests, while selector is adjusted as spaces move.
                int selector = cardNumber.getSelectionStart();
                final int cursor = selector;
                Logger.log("selector " + selector);

                isInAfterTextChanged = true;
                String str = s.toString();
                StringBuilder sb = new StringBuilder();

                int spaces = 0;
                int numbers = 0;

                // Every existing space is dropped and a fresh one is placed before each fifth,
                // ninth and so on non-space character. Example: after typing "12345" with the
                // cursor at 5, the space goes before '5' at i=4 < 5, so selector becomes 6 and the
                // text "1234 5" keeps the cursor after '5'.
                for (int i = 0; i < str.length(); i++) {
                    char ch = str.charAt(i);
                    if (' ' == ch) {
                        // Counts old spaces left of the cursor, which the subtraction below takes
                        // back out.
                        if (i < cursor) spaces++;
                    } else {
                        if (numbers == 4) {
                            // Each space inserted before the cursor pushes it right by one.
                            if (i < cursor) selector++;
                            sb.append(' ');
                            numbers = 0;
                        }
                        sb.append(ch);
                        numbers++;
                    }
                }

                // Every old space removed before the cursor shifts it left by one; the clamp below
                // keeps it within the new length.
                selector = selector - spaces;

                Logger.log("selector " + selector);
                Logger.log("sb length " + sb.length());

                cardNumber.setText(sb.toString());
                cardNumber.setSelection(selector > sb.length() ? sb.length()
                        : selector);
                isInAfterTextChanged = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                Logger.log("beforeTextChanged length " + s.length() + " start " + start
                        + " after " + after + " count " + count);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Strips only spaces, so "1234 5678" yields "12345678"; any other character the user typed is
     * returned as is.
     */
    public String getValue() {
        return ((EditText) findViewById(R.id.cardNumber)).getText().toString()
                .replace(" ", "");
    }

    public void setError(String error) {
        ((EditText) findViewById(R.id.cardNumber)).setError(error);
    }
}
