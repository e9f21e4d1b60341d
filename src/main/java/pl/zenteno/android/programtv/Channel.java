package pl.zenteno.android.programtv;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stacja tv: z listy kanalow serwera (klucze id, name, category, logo, favorite, position) albo z bazy.
 */
public class Channel {

    /** Numer wiersza w bazie (-1 dla kanalu jeszcze nie zapisanego). */
    private int id = -1;
    private int channelId;
    private String name;
    private String category;
    private String logoUrl;
    private boolean favorite;
    private int sortOrder;

    public Channel(JSONObject json) throws JSONException {
        this.channelId = json.getInt("id");
        this.name = json.getString("name");
        this.category = json.optString("category");
        this.logoUrl = json.optString("logo");
        // kanaly zaznaczone przez serwer sa od razu ulubione (pobierane)
        this.favorite = json.optInt("favorite") == 1;
        this.sortOrder = json.optInt("position");
    }

    public Channel(int id, int channelId, String name, String category, String logoUrl, boolean favorite, int sortOrder) {
        this.id = id;
        this.channelId = channelId;
        this.name = name;
        this.category = category;
        this.logoUrl = logoUrl;
        this.favorite = favorite;
        this.sortOrder = sortOrder;
    }

    @Override
    public String toString() {
        return "(" + channelId + "," + name + "," + sortOrder + ")";
    }

    public int getId() {
        return id;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
