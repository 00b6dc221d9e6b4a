/*
 * Binds a list of AboutEntry items to rows of a given layout, writing each entry's header and
 * content into two text views. Rows are recycled: a new row is inflated only when no old view is
 * passed in, and its two text views are looked up once and cached in a ViewHolder kept as the
 * row's tag.
 */
package app.ui.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.garlavio.messenger.R;

public class AboutListAdapter extends ArrayAdapter<AboutEntry> {
    public int layoutResource;

    public AboutListAdapter(Context ctx, int layoutRes, List<AboutEntry> data) {
        super(ctx, layoutRes, data);
        layoutResource = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResource, parent,
                    false);
            holder = new ViewHolder();
            holder.headerView = (TextView) view.findViewById(R.id.text_about_header);
            holder.contentView = (TextView) view.findViewById(R.id.text_about_content);
            // Later calls that receive this row as convertView read the holder back from the tag
            // and skip the findViewById lookups.
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        AboutEntry entry = getItem(position);
        holder.headerView.setText(entry.header);
        holder.contentView.setText(entry.content);
        return view;
    }

    public static class ViewHolder {
        public TextView headerView;
        public TextView contentView;
    }
}
