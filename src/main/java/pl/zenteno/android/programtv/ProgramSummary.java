package pl.zenteno.android.programtv;

/**
 * List-row summary: the full start string is kept, plus HH:mm start and end times for display.
 */
public class ProgramSummary {

    private int id;
    private int channelId;
    private String  title, subtitle, channelName;
    private String startTime;
    private String endTime;
    private String startDateTime;

    public ProgramSummary(int id,
                          int channelId,
                          String channelName,
                          String title,
                          String startDateTime,
                          String subtitleOverride,
                          String subtitle,
                          String genre,
                          String endDateTime) {
        this.id = id;
        this.channelId = channelId;
        this.channelName = channelName;
        this.title = title;
        this.startDateTime = startDateTime;
        // endDateTime and startDateTime both need at least 16 characters; characters 11 to 15 are
        // kept.
        this.endTime = endDateTime.substring(11, 16);

        StringBuilder sb = new StringBuilder();

        // A valid subtitleOverride is used alone. In the else branch subtitleOverride is never valid,
        // so the result is genre and subtitle, e.g. "X Y", or "" when both are empty.
        if (Utils.isValidString(subtitleOverride)) {
            this.subtitle = subtitleOverride;
        }
        else {
            sb.append(Utils.isValidString(subtitleOverride) ? subtitleOverride + " " : "");
            sb.append(Utils.isValidString(genre) ? genre + " " : "");
            sb.append(Utils.isValidString(subtitle) ? subtitle : "");

            this.subtitle = sb.toString();
        }

        this.startTime = startDateTime.substring(11,16);


    }

    public int getId() {
        return id;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getEndTime() {
        return endTime;
    }
}
