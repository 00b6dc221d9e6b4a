/*
 * Binds one attachment option to a row whose root view is itself a TextView. The option's label
 * becomes the text, and its icon, tinted with the enabled chat button color, is placed above the
 * text.
 */
package app.chat.attachment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import org.garlavio.messenger.R;

public class AttachmentOptionViewHolder {
    public TextView label;

    public AttachmentOptionViewHolder(View view) {
        // The cast requires the row layout's root to be a TextView; any other root fails here with
        // ClassCastException.
        this.label = (TextView) view;
    }

    public void bind(Context context, AttachmentOption option) {
        Drawable icon = ContextCompat.getDrawable(context, option.iconRes);
        if (icon != null)
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.colorChatBtnEnabled));
        label.setText(option.labelRes);
        label.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }
}
