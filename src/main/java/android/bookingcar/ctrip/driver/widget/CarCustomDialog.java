/*
 * Builds a Dialog from the car_custom_dialog layout, showing a message and up to two buttons.
 * Builder collects the message, the button labels and their listeners. create sets the layout and
 * the message, then binds both buttons through bindButton, which hides any button whose label was
 * never set. A click calls the listener with the dialog and DialogInterface.BUTTON_NEGATIVE or
 * BUTTON_POSITIVE. The click itself does not dismiss the dialog, so a listener must dismiss it if
 * it should close.
 */
package android.bookingcar.ctrip.driver.widget;

import android.app.Dialog;
import android.bookingcar.ctrip.driver.R;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CarCustomDialog extends Dialog {

    public CarCustomDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private Context context;
        private String message;
        private String negativeText;
        private String positiveText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public CarCustomDialog create() {
            CarCustomDialog dialog = new CarCustomDialog(context);
            // The content view must be set before the findViewById lookups below, or they find
            // nothing.
            dialog.setContentView(R.layout.car_custom_dialog);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            bindButton(dialog, (Button) dialog.findViewById(R.id.dialog_negative), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            bindButton(dialog, (Button) dialog.findViewById(R.id.dialog_positive), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            return dialog;
        }

        // 未设置的按钮不显示
        private void bindButton(final CarCustomDialog dialog, Button button, String text,
                                final DialogInterface.OnClickListener listener, final int which) {
            // Only a null label hides the button; an empty string still shows a blank button. A
            // labelled button whose listener is null stays visible but does nothing when clicked.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
