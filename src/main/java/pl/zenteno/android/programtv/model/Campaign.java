package pl.zenteno.android.programtv.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Kampania z menu bocznego (get_campaigns): name is the drawer item, title the screen title, id is sent
 * to get_campaign_details. Passed to CampaignFragment in its arguments.
 */
public class Campaign implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name = "";
    private String title = "";
    private int id = -1;

    public Campaign() {
    }

    public Campaign(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.name = json.getString("name");
        this.title = json.optString("title", name);
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }
}
