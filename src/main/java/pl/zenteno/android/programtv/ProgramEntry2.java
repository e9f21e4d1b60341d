/*
 * Holds one programme as placed on a channel's row: a subtitle line chosen from the description or
 * from genre and subtitle, the start time cut from startDateTime, and a duration in minutes
 * counted from the later of the programme start and rangeStart. All values are computed once in
 * the constructor.
 */
package pl.zenteno.android.programtv;

public class ProgramEntry2 {

private int channelId;
private int channelIndex;
private String startTime;
private String channelName;
private String title,  subtitle;
private int durationMinutes;
private String startDateTime, endDateTime;

public ProgramEntry2(int channelId,
                    int channelIndex,
                    String title,
                    String startDateTime,
                    String endDateTime,
                    String desc,
                    String subtitle,
                    String genre,
                    String rangeStart,
                    String channelName) {
    this.channelId = channelId;
    this.channelIndex = channelIndex;
    this.title = title;
    this.channelName = channelName;

    // A non-empty desc wins; otherwise genre and subtitle are joined with a space, or "" when
    // both are empty.
    if (Utils.isValidString(desc))
        this.subtitle = desc;
    else {

        StringBuilder sb = new StringBuilder();

        sb.append(Utils.isValidString(genre) ? genre + " " : "");
        sb.append(Utils.isValidString(subtitle) ? subtitle : "");

        if (sb.length() > 0)
            this.subtitle = sb.toString();
        else
            this.subtitle = "";
    }
    // startDateTime needs at least 16 characters; characters 11 to 15 become the shown start time.
    this.startTime = startDateTime.substring(11,16);

    this.startDateTime = startDateTime;
    this.endDateTime = endDateTime;

    // a programme that began before the range start is counted from the range start
    long start = Utils.parseDateTime(startDateTime).getTime();
    // Timestamps are compared as strings, which orders them correctly only when both share the
    // same fixed-width layout. Example: start 20:00, range start 20:30 and end 21:30 give 60
    // minutes rather than 90.
    if (startDateTime.compareTo(rangeStart) < 0)
        start = Utils.parseDateTime(rangeStart).getTime();
    long end = Utils.parseDateTime(endDateTime).getTime();

    // The float division and int cast drop partial minutes, so 90.5 minutes becomes 90.
    durationMinutes  = (int) ((end - start) / 60000.0F);

}

    public int getChannelId() {
        return channelId;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public String getTitle() {
        return title;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public String getChannelName() {
        return channelName;
    }
}
