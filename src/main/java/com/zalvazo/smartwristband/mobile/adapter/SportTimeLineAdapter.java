/*
 * Shows one timeline row per sport entry, with its duration text, a walk or run label with the
 * step count, and the calories to one decimal place. Rows use the view holder pattern on the same
 * row layout as the sleep timeline. The row background depends on both the position and the sport
 * mode. Number parts of the text are enlarged and coloured with spans, and steps are also bold.
 */
package com.zalvazo.smartwristband.mobile.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.data.mode.SportTimeLineInfo;

import java.util.List;

//special for sport detail info 
public class SportTimeLineAdapter extends BaseAdapter {
    private Context context;
    private List<SportTimeLineInfo> sportList;

    public SportTimeLineAdapter(Context context, List<SportTimeLineInfo> sportList) {
        this.context = context;
        this.sportList = sportList;
    }

    @Override
    public int getCount() {
        return sportList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= getCount()) {
            return null;
        }
        return sportList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        LinearLayout sport_timeline_linear;
        TextView sport_timeline_step;
        TextView sport_timeline_calorie;
        TextView sport_timeline_time;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already holds its ViewHolder as its tag, so view lookups happen only on
        // first inflation.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.sport_timeline_list_item, null);
            holder.sport_timeline_linear = (LinearLayout) convertView.findViewById(R.id.sport_timeline_linear);
            holder.sport_timeline_time = (TextView) convertView.findViewById(R.id.sport_timeline_time);
            holder.sport_timeline_step = (TextView) convertView.findViewById(R.id.sport_timeline_step);
            holder.sport_timeline_calorie = (TextView) convertView.findViewById(R.id.sport_timeline_caloric);
            convertView.setTag(holder);
        }
        SportTimeLineInfo sportInfo = (SportTimeLineInfo) getItem(position);
        // A position past the list end yields a null view instead of throwing.
        if (null == sportInfo) {
            convertView = null;
        }else{
        	int sport_type = sportInfo.getSportMode();
        	int backGroundId = 0; 
        	// Row 0 uses sport_run_middle for mode 1 and sport_run_up for mode 2 or higher. Later
        	// rows use sport_walk_up for mode 1 and sport_walk_middle for mode 2 or higher. Modes
        	// below 1 keep id 0, which clears the background.
        	if (position == 0) {
        		if (sport_type == 1) {
        			backGroundId = R.drawable.sport_run_middle;
        		}else if (sport_type >= 2) {
        			backGroundId = R.drawable.sport_run_up;
        		}
        	}else if ((position > 0) && (position < getCount())) {
        		if (sport_type == 1) {
        			backGroundId = R.drawable.sport_walk_up;
        		}else if (sport_type >= 2) {
        			backGroundId = R.drawable.sport_walk_middle;
        		}
        	}
        	
            holder.sport_timeline_linear.setBackgroundResource(backGroundId);
            
            // The duration string is shown exactly as the entry gives it.
            holder.sport_timeline_time.setText(sportInfo.getDurationTime());
            // Mode 1 gets the walk label and mode 2 or higher gets the run label, each followed by
            // the step count and its unit.
            if (sport_type == 1) {
            	holder.sport_timeline_step.setText(StepCombineString(context.getResources().getString(R.string.sport_time_line_walk), 
            			sportInfo.getStep()+"", context.getResources().getString(R.string.sport_time_line_step), context.getResources().getColor(R.color.gray1)));
            }else if (sport_type >= 2) {
            	holder.sport_timeline_step.setText(StepCombineString(context.getResources().getString(R.string.sport_time_line_run), 
            			sportInfo.getStep()+"", context.getResources().getString(R.string.sport_time_line_step), context.getResources().getColor(R.color.gray1)));
            }
            // %.1f rounds to one decimal in the default locale, so 12.34 becomes "12.3"; the
            // colour is a raw colour int, not a resource.
            holder.sport_timeline_calorie.setText(CaloricCombineString(String.format("%.1f", sportInfo.getCaloric()),
                    context.getResources().getString(R.string.sport_time_line_caloric), -50898));
        }

        return convertView;
    }

    /**
     * Styles only the step number between label and unit: with a 4-character label and step
     * "1200", the spans cover 4 to 8.
     */
    private SpannableStringBuilder StepCombineString(String label, String step, String unit, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(label + step + unit);

        builder.setSpan(new RelativeSizeSpan(1.2f), label.length(), label.length() + step.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(color), label.length(), label.length() + step.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        builder.setSpan(new StyleSpan(Typeface.BOLD), label.length(), label.length() + step.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * Styles only the leading number and leaves the unit plain; for "12.3" the spans cover 0 to 4.
     */
    private SpannableStringBuilder CaloricCombineString(String caloric, String unit, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(caloric + unit);

        builder.setSpan(new RelativeSizeSpan(1.2f), 0, caloric.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(color), 0, caloric.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }
}
