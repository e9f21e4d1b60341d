/*
 * Represents one other airing of a programme, keeping its channel id and start timestamp and
 * deriving a weekday name and a start time from that timestamp.
 */
package pl.zenteno.android.programtv;

import java.util.Calendar;

/**
 * The day name is resolved once, at construction. The channel logo URL stays null unless it is set
 * afterwards.
 */
public class ScheduleSlot {

    private String channelLogoUrl;
    private String dayName;
    private int channelId;
    private String startDateTime;

    public ScheduleSlot(int channelId, String startDateTime) {
        this.channelId = channelId;
        this.startDateTime = startDateTime;
        resolveDayName();
    }

    private void resolveDayName() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Utils.parseDateTime(this.startDateTime));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, taken in the device's default time
        // zone, and is used directly as the dayNames index.
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        this.dayName = WeekDays.dayNames[weekday];
    }

    public String getDayName() {
        return dayName;
    }

    /**
     * Cut on every call from characters 11 to 15, so startDateTime needs at least 16 characters.
     */
    public String getStartTime() {
        return startDateTime.substring(11,16);
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelLogoUrl() {
        return channelLogoUrl;
    }

    public void setChannelLogoUrl(String channelLogoUrl) {
        this.channelLogoUrl = channelLogoUrl;
    }
}
