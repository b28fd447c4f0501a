/*
 * Lists sleep sessions from a flat list of strings read in pairs, where element 2n is a session's
 * start and 2n+1 its stop. For each row, getView shows the hour:minute parts of both ends and then
 * has calculateSleepTimeLineData query the sleep table between them. That method splits the rows
 * into runs of equal sleep mode. Light (mode 1) and deep (mode 2) run durations are summed and
 * shown as labelled, styled hour/minute text, while awake (mode 0) runs are left out. Each getView
 * call opens and closes a fresh database cursor.
 */
package com.zalvazo.smartwristband.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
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

import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.data.mode.SleepTimeLineInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//special for sleep detail info 
public class SleepTimeLineAdapter extends BaseAdapter {
    private Context context;
    private List<String> sleepList;
    /**
     * Finds the first sequence of any char, word char, colon, any char and word char; in "d
     * 23:15:00" that is "23:15".
     */
    private Pattern pattern = Pattern.compile(".\\w:.\\w");

    public SleepTimeLineAdapter(Context context, List<String> sleepList) {
        this.context = context;
        this.sleepList = sleepList;
    }

    @Override
    public int getCount() {
        // Integer division: 5 strings give 2 rows, and the unpaired last string is never shown.
        return sleepList.size()/2;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the last pair return null instead of throwing.
        if (position >= getCount()) {
            return null;
        }
        return sleepList.get(position * 2);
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
        // A recycled row already carries its ViewHolder as its tag, so the child views are not
        // looked up again.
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
        int backGroundId = 0;
        long LightSleepTime = 0;
        long DeepSleepTime = 0;

        // Sleep rows hide the calorie field of the row layout they share with the sport timeline.
        holder.sport_timeline_calorie.setVisibility(View.GONE);
        // The first row gets the top background, and any later position below getCount gets the
        // middle one.
        if (position == 0) {
            backGroundId = R.drawable.sleep_up;
        } else if ((position > 0) && (position < getCount())) {
            backGroundId = R.drawable.sleep_middle;
        }
        // Shows both ends as hour:minute parts, e.g. "23:15 - 06:40"; a string with no match shows
        // as empty text.
        holder.sport_timeline_time.setText(getDateTime(sleepList.get(position * 2))
                + " - " + getDateTime(sleepList.get(position * 2 + 1)));
        List<SleepTimeLineInfo> infos = calculateSleepTimeLineData(sleepList.get(position * 2),sleepList.get(position * 2 + 1));
        if (null != infos) {
            for(SleepTimeLineInfo info:infos)
            {
                // Only light (1) and deep (2) runs are summed, in the minutes that formatDispaly
                // expects; other modes add nothing.
                if (info.getSleepMode() == 1) {
                    LightSleepTime += info.getSleepDurationTime();
                }else if (info.getSleepMode() == 2) {
                    DeepSleepTime += info.getSleepDurationTime();
                }
            }
            // A session with no light or deep run is shown as 5 minutes of light sleep rather than
            // as empty text.
            if (DeepSleepTime == 0  && LightSleepTime == 0) {
                LightSleepTime = 5;
            }
        }
        holder.sport_timeline_linear.setBackgroundResource(backGroundId);
        // A zero light total drops both the light label and its time. The deep label starts with a
        // space to separate it from the light time, and with no deep sleep a single space is
        // passed instead; e.g. light 95 and deep 0 give the light label followed by "1h35m ".
        holder.sport_timeline_step.setText(StepCombineString((LightSleepTime == 0) ? "" : context.getResources().getString(R.string.sleep_review_light_sleep),
                (LightSleepTime == 0) ? "" : formatDispaly((int)LightSleepTime),
                (DeepSleepTime == 0) ? " " : " " + context.getResources().getString(R.string.sleep_review_deep_sleep), 
                        (DeepSleepTime == 0) ? "" : formatDispaly((int)DeepSleepTime), 
                        context.getResources().getColor(R.color.gray1)));

        return convertView;
    }
    
    /**
     * Formats minutes: 45 gives "45m", 135 gives "2h15m", and 120 gives "2h" with no zero minutes.
     */
    private String formatDispaly(int time)
    {
        StringBuilder str = new StringBuilder();
        if (time < 60)
        {
            str.append(time);
            str.append("m");
        }
        else
        {
            str.append(time / 60);
            str.append("h");
            if ((time % 60) > 0){
                str.append(time % 60 + "m");
            }
        }
        return str.toString();
    }

    /**
     * Builds the four parts into one string and enlarges, colours and bolds only the two time
     * parts, whose ranges come from summed lengths. With label lengths 3 and 4 and times "1h" and
     * "30m", the styled ranges are 3 to 5 and 9 to 12. Empty parts give zero-length spans.
     */
    private SpannableStringBuilder StepCombineString(String lightLabel, String lightTime, String deepLabel, String deepTime, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(lightLabel + lightTime + deepLabel + deepTime);

        builder.setSpan(new RelativeSizeSpan(1.2f), lightLabel.length(), lightLabel.length() + lightTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(color), lightLabel.length(), lightLabel.length() + lightTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        
        builder.setSpan(new RelativeSizeSpan(1.2f), lightLabel.length() + lightTime.length() + deepLabel.length(), 
                lightLabel.length() + lightTime.length() + deepLabel.length() + deepTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(color), lightLabel.length() + lightTime.length() + deepLabel.length(), 
                lightLabel.length() + lightTime.length() + deepLabel.length() + deepTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        builder.setSpan(new StyleSpan(Typeface.BOLD), lightLabel.length(), lightLabel.length() + lightTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), lightLabel.length() + lightTime.length() + deepLabel.length(), 
                lightLabel.length() + lightTime.length() + deepLabel.length() + deepTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * Returns the first hour:minute match, or an empty string for null input or no match.
     */
    public String getDateTime(String datetime) {
        if (datetime == null)return "";
        Matcher match = pattern.matcher(datetime);

        return match.find() ? match.group().toString() : "";
    }
    
    /**
     * Groups the sleep rows between start and stop into runs of consecutive rows with the same
     * sleepMode, in cursor order. It returns one entry per non-awake run, holding its mode, start,
     * end and duration. An empty cursor gives an empty list, and the cursor is closed on every
     * path.
     */
    private List<SleepTimeLineInfo> calculateSleepTimeLineData(String start,String stop)
    {
        List<SleepTimeLineInfo> sleepTimeLineList = new ArrayList<SleepTimeLineInfo>();
        SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
        Cursor c = sqliteHelper.queryTotalCountFromSleepTableCursor(2, 65535, start, stop);
        if (c.moveToFirst()) {
            int count = 0;
            // Turns false once moveToNext passes the last row, so the outer loop ends after the
            // current run is handled.
            boolean moved = true;
            int NowSleepMode = c.getInt(c.getColumnIndex("sleepMode"));
            while(moved) {
                // count the rows of the current run of equal sleep modes
                do {
                    // Leaves the cursor on the first row of the next run, or past the end with
                    // moved false; modes 1,1,2 leave count 2 and the cursor on the mode-2 row.
                    count++;
                    if(!c.moveToNext()) {
                        moved = false;
                        break;
                    }
                }while(NowSleepMode == c.getInt(c.getColumnIndex("sleepMode")));
                // awake runs are skipped
                if (NowSleepMode == 0) {
                    // The cursor already sits on the next run's first row, so only the mode and
                    // count are reset; an awake run at the end stops the loop.
                    if (moved) {
                        NowSleepMode = c.getInt(c.getColumnIndex("sleepMode"));
                        count = 0;
                    } else {
                        break;
                    }
                    continue;
                }
                SleepTimeLineInfo sleepInfo = new SleepTimeLineInfo();
                // Steps back to the run's first row. This also works when moved is false, because
                // a failed moveToNext leaves the cursor one past the last row.
                c.move(-count);
                String SleepStartTime = c.getString(c.getColumnIndex("time"));
                String SleepEndTime = c.getString(c.getColumnIndex("time"));
                // The first row is already read as the start, so count-1 further rows are walked
                // to find the end time.
                count--;
                while(true) {
                    // moveToNext runs before the count test, so on exit the cursor is one row
                    // beyond the run, where the counting loop left it. For modes 1,1,2: one step
                    // reads row 1 as the end, the next lands on row 2, and count 0 breaks.
                    if (c.moveToNext() && (count > 0)) {
                        count--;
                        SleepEndTime = c.getString(c.getColumnIndex("time"));
                    }else{
                        break;
                    }
                }
                sleepInfo.setSleepMode(NowSleepMode);
                // The start passes through TimeUtils.getLastTimeSec with 5*60 seconds before the
                // duration is measured. So a one-row run, whose start and end row are the same, is
                // measured from the adjusted start and not from its own time.
                SleepStartTime = TimeUtils.getLastTimeSec(SleepStartTime, 5*60);
                sleepInfo.setSleepDurationTime(TimeUtils.getTimeOffsetMinute(SleepStartTime, SleepEndTime));
                sleepInfo.setStartTime(SleepStartTime);
                sleepInfo.setStopTime(SleepEndTime);
                sleepTimeLineList.add(sleepInfo);
                if (moved){
                    NowSleepMode = c.getInt(c.getColumnIndex("sleepMode"));
                }
                // Resets count for the next run, whose first row is where the cursor now sits.
                count = 0;
            }
        }
        c.close();
        return sleepTimeLineList;
    }
}
