/*
 * Static helper that opens a dialog listing strings as radio buttons and passes the tapped item to
 * a Handler. Each button carries its item as a tag. A tap that leaves that button checked clears
 * the check, sends a message built by SysTools.get with key "value" and the tag text, then
 * dismisses the dialog. The dialog is created and shown in one call and needs no further setup.
 */
package ru.quasavia.sdk.view.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quasavia.sdk.R;
import ru.quasavia.sdk.utils.SysTools;

public class Chooser {

    /**
     * Only the latest dialog is held; each dialog's listener dismisses its own dialog.
     */
    private static Dialog dialog;

    public static void show(Context context, ArrayList<String> items,
                            String description, final Handler okHandler) {

        dialog = new Dialog(context, R.style.Theme_CustomDialog);
        dialog.setContentView(R.layout.dialog_chooser);
        // The listener uses this local instead of the static field, which a later show() call
        // replaces.
        final Dialog shown = dialog;

        final RadioGroup radiobuttons = dialog
                .findViewById(R.id.radiobuttons);

        radiobuttons.setOrientation(RadioGroup.VERTICAL);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when the tapped view is the group's checked button. The check is
                // cleared before the value is sent. With a null handler the dialog is still
                // dismissed, but nothing is reported.
                if (view.getId() == radiobuttons.getCheckedRadioButtonId()) {
                    radiobuttons.clearCheck();
                    if (okHandler != null)
                        okHandler.sendMessage(SysTools.get("value", view
                                .getTag().toString()));
                    shown.dismiss();
                }
            }
        };

        // One button per item in list order. Duplicate strings give buttons with equal tags, which
        // the receiver cannot tell apart. An empty list shows a dialog with no choices.
        for (String item : items) {

            RadioButton radioButton = new RadioButton(context);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            radioButton.setLayoutParams(lp);

            // The transparent button drawable hides the radio circle, so each row looks like a
            // plain list item over the selector background.
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setBackgroundResource(R.drawable.list_item_selector);
            radioButton.setPadding(
                    (int) context.getResources().getDimension(
                            R.dimen.padding_medium), (int) context
                            .getResources().getDimension(R.dimen.padding_medium),
                    (int) context.getResources().getDimension(
                            R.dimen.padding_medium), (int) context
                            .getResources().getDimension(R.dimen.padding_medium));

            radioButton.setTextColor(context.getResources().getColor(
                    R.color.text_gray));

            radioButton.setOnClickListener(listener);
            // The tag is what gets sent and the text is what is shown; both hold the same item
            // string.
            radioButton.setTag(item);

            radiobuttons.addView(radioButton);
            radioButton.setText(item);

        }

        TextView descriptionText = dialog
                .findViewById(R.id.chooser_description);
        // The description appears only if the layout has that view and a non-null text is given;
        // otherwise its visibility stays as the layout defines it.
        if (descriptionText != null && description != null) {
            descriptionText.setText(description);
            descriptionText.setVisibility(View.VISIBLE);

        }

        dialog.show();

    }

}
