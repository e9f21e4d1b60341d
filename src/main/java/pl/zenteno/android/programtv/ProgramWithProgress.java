package pl.zenteno.android.programtv;

/**
 * Audycja z listy (teraz w tv, dzien stacji) z postepem emisji w procentach i logo stacji. The subtitle
 * line of ProgramSummary is the title, or genre and subtitle when there is no title.
 */
public class ProgramWithProgress extends ProgramSummary {

    private String description;
    private String logoUrl;
    private int progressPercent;

    public ProgramWithProgress(int id, int channelId, String channelName, String title, String subtitle,
                               String genre, String startDateTime, String endDateTime, String description,
                               String logoUrl, int progressPercent) {
        super(id, channelId, channelName, title, startDateTime, title, subtitle, genre, endDateTime);
        this.description = Utils.isValidString(description) ? description : "";
        this.logoUrl = logoUrl;
        this.progressPercent = progressPercent;
    }

    public String getDescription() {
        return description;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getProgressPercent() {
        return progressPercent;
    }
}
