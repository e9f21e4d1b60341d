package pl.zenteno.android.programtv.tablefreezpane;

import android.annotation.SuppressLint;
import android.widget.RelativeLayout;

import java.util.Calendar;

import pl.zenteno.android.programtv.MainActivity;
import pl.zenteno.android.programtv.ProgramTableFragment;
import pl.zenteno.android.programtv.Utils;

@SuppressLint("ViewConstructor")
public class TableMainLayout  extends RelativeLayout {

    private ProgramTableFragment pg;
    private int maxLength;
    private String[] times;
    MainActivity ma;

    protected TableMainLayout() {
        super(null);
    }

    private void getDataAndSetWidth() {
        maxLength = ma.getDatabase().getMaxLength(pg.getDate());
        int minutes = 15; // 0.25 h
        int total = maxLength / minutes;
        int decimal = maxLength % minutes;
        if (decimal != 0) { // round up a partial quarter-hour
            total += 1;
        }
        Utils.logEvent("TableMainLayout->", "maxLength="+maxLength+"; total="+total+"; decimal="+decimal);

        Calendar c = (Calendar) pg.getCalendar().clone();
        times = new String[total];
        for (int i = 0; i < total; i++) {
            times[i] = Utils.formatTime(c);
            c.add(Calendar.MINUTE, minutes);
        }
    }

}
