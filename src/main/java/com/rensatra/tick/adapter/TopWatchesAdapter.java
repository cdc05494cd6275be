/*
 * Shows a fixed array of strings as one-line list rows. The constructor keeps the array, getCount
 * and getItem read it by index, and getView fills each row's single TextView, reusing recycled
 * rows through a holder kept in the view tag.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.taurus.R;

public class TopWatchesAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater = null;
    String[] movers;
    /**
     * A field rather than a local, so it is overwritten on every getView call and only refers to
     * the last row built.
     */
    ViewHolder holder;

    public TopWatchesAdapter(Context context, String[] movers) {

        this.context = context;
        // The array is kept by reference, not copied, so later changes to its elements show up on
        // the next redraw.
        this.movers = movers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //  Return the count of the object in the adapter
    public int getCount() {
        // movers must not be null.
        return movers.length;
    }

    //  Return the item in that particular position
    public Object getItem(int position) {
        return movers[position];
    }

    //  Return the item id
    public long getItemId(int position) {
        return position;
    }

    //  Return the views
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // Each new row is inflated from activity_top_watches, which must contain marketName.
            vi = inflater.inflate(R.layout.activity_top_watches, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) vi.findViewById(R.id.marketName);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // position must be within the array's bounds, or this throws.
        holder.nameView.setText(movers[position]);

        return vi;
    }


    private class ViewHolder {
        TextView nameView;
    }

}
