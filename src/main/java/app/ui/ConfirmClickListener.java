/*
 * Calls the builder's onConfirm when the positive button is clicked, leaving dismissal to that
 * method.
 */
package app.ui;

import android.view.View;

public class ConfirmClickListener implements View.OnClickListener {
    public final DialogBuilder builder;


    public ConfirmClickListener(DialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View view) {
        builder.onConfirm();
    }
}
