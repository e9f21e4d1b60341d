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
                          String startTime,
                          String sub1,
                          String sub2,
                          String sub3,
                          String endTime) {
        this.id = id;
        this.channelId = channelId;
        this.channelName = channelName;
        this.title = title;
        this.startDateTime = startTime;
        // endTime and startTime both need at least 16 characters; characters 11 to 15 are kept.
        this.endTime = endTime.substring(11, 16);

        StringBuilder sb = new StringBuilder();

        // A valid sub1 is used alone. In the else branch sub1 is never valid, so the result is
        // sub3 and sub2, e.g. "X Y", or "" when both are empty.
        if (Utils.isValidString(sub1)) {
            this.subtitle = sub1;
        }
        else {
            sb.append(Utils.isValidString(sub1) ? sub1 + " " : "");
            sb.append(Utils.isValidString(sub3) ? sub3 + " " : "");
            sb.append(Utils.isValidString(sub2) ? sub2 : "");

            this.subtitle = sb.toString();
        }

        this.startTime = startTime.substring(11,16);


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
