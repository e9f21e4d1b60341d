package pl.zenteno.android.programtv;

import org.json.JSONObject;

/**
 * Pozycja kampanii (get_campaign_details, "entries"). entry_id and channel_id are -1 when the position has
 * no programme or station to open; such a position shows its own button text.
 */
public class EntryCampaign {

    private int entryId;
    private int channelId;
    private String channelName;
    private String channelLogoUrl;
    private String emissionDate;
    private String title;
    private String genre;
    private String production;
    private String description;
    private String imgUrl;
    private String buttonText;

    public EntryCampaign(JSONObject json) {
        this.entryId = json.optInt("entry_id", -1);
        this.channelId = json.optInt("channel_id", -1);
        this.channelName = json.optString("channel_name");
        this.channelLogoUrl = json.optString("channel_logo");
        this.emissionDate = json.optString("emission_date");
        this.title = json.optString("title");
        this.genre = json.optString("genre");
        this.production = json.optString("production");
        this.description = json.optString("description");
        this.imgUrl = json.optString("img");
        this.buttonText = json.optString("button_text");
    }

    @Override
    public String toString() {
        return "(" + entryId + "," + channelId + "," + emissionDate + "," + title + ")";
    }

    public int getEntryId() {
        return entryId;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelLogoUrl() {
        return channelLogoUrl;
    }

    public String getEmissionDate() {
        return emissionDate;
    }

    public String getTitle() {
        return title;
    }

    public String getGenre() {
        return genre;
    }

    public String getProduction() {
        return production;
    }

    public String getDescription() {
        return description;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getButtonText() {
        return buttonText;
    }
}
