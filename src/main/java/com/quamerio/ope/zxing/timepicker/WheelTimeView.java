package com.quamerio.ope.zxing.timepicker;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.quamerio.ope.R;
import com.quamerio.ope.util.DateUtil;

import java.util.Calendar;
import java.util.Map;

/**
 * Year and month wheels of the pop_time_picker layout. onAction hands the chosen month to the
 * listener in DateUtil.getWheelView's map: 1 the flag ("-1" for a month still to come), 2 its last
 * second and 3 its first, as "yyyy-MM-dd HH:mm:ss".
 */
public class WheelTimeView {
    private final NumberPicker year;
    private final NumberPicker month;
    private onActionListener listener;

    public interface onActionListener {
        void onPositive(Map<Integer, String> dateMap);

        void onNegative();
    }

    /**
     * type tells which of year, month, day, hour, minute and second to show; the layout holds the
     * year and month wheels only. textSize is left to the wheels' default.
     */
    public WheelTimeView(View view, boolean[] type, int gravity, int textSize) {
        Calendar now = Calendar.getInstance();
        year = (NumberPicker) view.findViewById(R.id.year);
        year.setMinValue(now.get(Calendar.YEAR) - 10);
        year.setMaxValue(now.get(Calendar.YEAR) + 1);
        year.setValue(now.get(Calendar.YEAR));
        year.setVisibility(type[0] ? View.VISIBLE : View.GONE);
        month = (NumberPicker) view.findViewById(R.id.month);
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setValue(now.get(Calendar.MONTH) + 1);
        month.setVisibility(type[1] ? View.VISIBLE : View.GONE);
        ((LinearLayout) view.findViewById(R.id.timepicker)).setGravity(gravity);
    }

    public void setAction(onActionListener listener) {
        this.listener = listener;
    }

    public void onAction() {
        if (listener != null) {
            listener.onPositive(DateUtil.getWheelView(year.getValue(), month.getValue() - 1));
        }
    }
}
