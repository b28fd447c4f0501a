/*
 * Builds each food row in code instead of from a layout: a horizontal row holding a square picture
 * and a count text. Both views are kept in a ViewHolder stored as the row's tag, so a recycled row
 * skips the build and is only rebound. Row data is read from the caller's list by position each
 * time a row is asked for.
 */
package com.zalvazo.smartwristband.mobile.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvazo.smartwristband.mobile.data.mode.FootInfo;

import java.util.List;

/**
 * Rows of the food popup: the food's picture and how many of it the day's calories equal ("xN").
 */
public class FootAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list itself, not a copy; after changing it the caller must call
     * notifyDataSetChanged for the popup to follow.
     */
    private List<FootInfo> footList;

    public FootAdapter(Context context, List<FootInfo> footList) {
        this.context = context;
        this.footList = footList;
    }

    @Override
    public int getCount() {
        return footList.size();
    }

    @Override
    public Object getItem(int position) {
        return footList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a food when the list changes.
        return position;
    }

    class ViewHolder {
        ImageView foot_image;
        TextView foot_num;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Sizes are given in dp and turned to pixels: on a density 2 screen the padding is 16
            // px and the picture 72 px square; the cast truncates any fraction.
            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = (int) (8 * density);
            row.setPadding(padding, padding, padding, padding);

            holder = new ViewHolder();
            holder.foot_image = new ImageView(context);
            holder.foot_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int imageSize = (int) (36 * density);
            row.addView(holder.foot_image, new LinearLayout.LayoutParams(imageSize, imageSize));

            holder.foot_num = new TextView(context);
            // A plain setTextSize call counts in sp, so this text follows the user's font scale.
            holder.foot_num.setTextSize(16);
            holder.foot_num.setPadding(padding, 0, 0, 0);
            row.addView(holder.foot_num, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            row.setTag(holder);
            convertView = row;
        } else {
            // The tag cast assumes every recycled row was built by the branch above.
            holder = (ViewHolder) convertView.getTag();
        }
        FootInfo foot = footList.get(position);
        // Both views are set on every call, so nothing from a recycled row's earlier position
        // stays visible.
        holder.foot_image.setImageResource(foot.getFoot_image());
        holder.foot_num.setText(foot.getFoot_num());
        return convertView;
    }
}
