/*
 * Feeds the action bar's navigation spinner from two parallel arrays, titles and icons, indexed
 * alike, and builds its rows in code. The closed spinner row and the rows of the opened list share
 * bindRow and differ only in padding, 4 dp against 12 dp. Each row carries a ViewHolder on its
 * tag, so a recycled row is rebound without rebuilding its views.
 */
package com.zalvazo.smartwristband.mobile.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Rows of the action bar's Sport/Sleep drop-down: an icon and a title each.
 */
public class NavListAdapter extends BaseAdapter implements SpinnerAdapter {
    private Context context;
    private String[] titles;
    /**
     * Must be at least as long as titles, since getCount counts titles while bindRow reads icons
     * at the same position.
     */
    private int[] icons;

    public NavListAdapter(Context context, String[] titles, int[] icons) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, matching the fixed order of the two arrays.
        return position;
    }

    class ViewHolder {
        ImageView icon;
        TextView title;
    }

    /** The row shown in the action bar for the selected item. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, 4);
    }

    /** The rows of the opened list, with more room to tap. */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, 12);
    }

    private View bindRow(int position, View convertView, int paddingDp) {
        float density = context.getResources().getDisplayMetrics().density;
        ViewHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Padding is applied only when a row is first built; a recycled row keeps the padding
            // it was created with. At density 1.5, 12 dp gives 18 px and 4 dp gives 6 px.
            int padding = (int) (paddingDp * density);
            row.setPadding(padding, padding, padding, padding);

            holder = new ViewHolder();
            holder.icon = new ImageView(context);
            int iconSize = (int) (32 * density);
            row.addView(holder.icon, new LinearLayout.LayoutParams(iconSize, iconSize));

            holder.title = new TextView(context);
            // 18 sp, scaled by the user's font size setting.
            holder.title.setTextSize(18);
            holder.title.setPadding((int) (8 * density), 0, 0, 0);
            row.addView(holder.title, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Icon and title are rebound on every call, so a reused row always shows the item at its
        // current position.
        holder.icon.setImageResource(icons[position]);
        holder.title.setText(titles[position]);
        return convertView;
    }
}
