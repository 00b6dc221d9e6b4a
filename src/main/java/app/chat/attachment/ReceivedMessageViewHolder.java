/*
 * Styles chat rows for messages from the contact. The title and bubble tint come from the
 * activity's contact name, and the accent color is a fixed resource.
 */
package app.chat.attachment;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.data.Contact;
import org.garlavio.messenger.R;

public class ReceivedMessageViewHolder extends ChatAttachmentViewHolder {
  @Override
  public String getTitle() {
    return adapter.activity.getContactName();
  }

  @Override
  public int getAccentColor() {
    return ContextCompat.getColor(getContext(), R.color.colorChatReceivedAttm);
  }

  @Override
  public void applyColors() {
    super.applyColors();

    String contactName = adapter.activity.getContactName();
    int background = Contact.colorFor(contactName);
    // From API 23 the background tint list is set. Earlier versions apply a color filter to the
    // background drawable, and do nothing when there is none.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ViewCompat.setBackgroundTintList(messageBodyLayout, ColorStateList.valueOf(background));
    } else {
      Drawable d = messageBodyLayout.getBackground();
      if (d != null) d.setColorFilter(background, PorterDuff.Mode.SRC_ATOP);
    }
  }

  public ReceivedMessageViewHolder(ChatMessageAdapter adapter, View itemView) {
    super(adapter, itemView);
  }
}
