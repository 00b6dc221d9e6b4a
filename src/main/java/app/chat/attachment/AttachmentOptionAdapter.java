/*
 * Adapts a list of AttachmentOption items to rows inflated from one layout resource. Each new row
 * gets a view holder stored in its tag, so reused rows skip inflation and are only rebound to the
 * item at their position.
 */
package app.chat.attachment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class AttachmentOptionAdapter extends ArrayAdapter<AttachmentOption> {
    public int layoutId;

    public AttachmentOptionAdapter(Context context, int layoutId, List<AttachmentOption> options) {
        super(context, layoutId, options);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AttachmentOptionViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new AttachmentOptionViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AttachmentOptionViewHolder) convertView.getTag();
        }
        AttachmentOption item = getItem(position);
        // A null item leaves a recycled row showing whatever option it was last bound to.
        if (item != null)
            holder.bind(getContext(), item);
        return convertView;
    }
}
