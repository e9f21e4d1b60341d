/*
 * Holds one recommended programme for display: id, title, broadcast hour, channel name and the
 * URLs of the channel logo and programme image, all fixed at construction and read through getters
 * only.
 */
package pl.zenteno.android.programtv;

/**
 * Hit: audycja polecana, z godzina emisji, nazwa i logo stacji oraz zdjeciem.
 */
public class ProgramEntry {

    private int id;
    private String title;
    private String hour;
    private String channel;
    private String logoUrl;
    private String imageUrl;

    /**
     * Only the hour is kept, so the broadcast day is lost; a startDateTime shorter than 16
     * characters throws StringIndexOutOfBoundsException.
     */
    public ProgramEntry(int id, String title, String startDateTime, String channel, String logoUrl, String imageUrl) {
        this.id = id;
        this.title = title;
        // HH:mm z "yyyy-MM-dd HH:mm:ss"
        this.hour = startDateTime.substring(11, 16);
        this.channel = channel;
        this.logoUrl = logoUrl;
        this.imageUrl = imageUrl;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getHour() {
        return hour;
    }

    public String getChannel() {
        return channel;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
