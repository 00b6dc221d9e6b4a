package app.chat.attachment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import org.garlavio.messenger.R;

/**
 * The cell's root view must be a TextView. The icon is drawn above the label.
 */
public class AttachmentOptionViewHolder {
    public TextView label;

    public AttachmentOptionViewHolder(View view) {
        this.label = (TextView) view;
    }

    public void bind(Context context, AttachmentOption option) {
        Drawable icon = b.h.f.a_2.c(context, option.iconRes);
        // The tint is only applied when the drawable resolves.
        if (icon != null)
            a.a.a.b.a_2.b(icon, b.h.f.a_2.a(context, R.color.colorChatBtnEnabled));
        label.setText(option.labelRes);
        label.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }
}
