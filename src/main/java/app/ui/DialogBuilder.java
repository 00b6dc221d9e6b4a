package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.garlavio.messenger.R;

/**
 * Builds a dialog from the subclass layout with Cancel and OK. OK gets a null listener here;
 * attachConfirmListener routes it to onConfirm.
 */
public abstract class DialogBuilder<T extends DialogBuilder<T>> {

    public interface PasswordCallback {
        void onPasswordEntered(String password);
    }


    public int titleResId;
    public Dialog dialog;
    public DialogBuilder.PasswordCallback callback;


    public abstract void onConfirm();

    public abstract int getLayoutResId();


    /**
     * @return Returns the builder instance
     */
    public abstract T self();

    /**
     * Use a specific title for the dialog
     */
    public T setTitleResId(int titleResId) {
        this.titleResId = titleResId;
        return self();
    }

    /**
     * Creates the actual dialog for showing to the user
     */
    public Dialog createDialog(Activity activity) {
        AlertDialog.Builder materialDialogBuilder = new AlertDialog.Builder(activity);
        materialDialogBuilder.setTitle(titleResId);


        //Create adapted view and dialog
        View dialogView = activity.getLayoutInflater().inflate(getLayoutResId(), null);

        //Set the dialog view
        materialDialogBuilder.setView(dialogView);
        // cancel() rather than dismiss(), so a cancel listener also fires.
        materialDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        materialDialogBuilder.setPositiveButton(R.string.dialog_button_ok, null);

        // Kept on the builder, because showMessage and each onConfirm read it; they only work
        // after createDialog.
        this.dialog = materialDialogBuilder.create();

        // Opens the soft keyboard as the dialog appears.
        this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    public void showMessage(int resId) {
        Context context = dialog.getContext();
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Attaches a on click listener on the positive button. By default child class will
     * call {@link #onConfirm()} when positive button got clicked.
     * When action got not confirmed (because of input validation), we can use {@link #showMessage(int)} to notice
     * the user.
     */
    public void attachConfirmListener(Dialog dialog) {
        Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // A null button makes this a no-op, so it has to be called once the button exists.
        if (positiveButton == null) {
            return;
        }

        positiveButton.setOnClickListener(new ConfirmClickListener(this));
    }

}
