package pl.zenteno.android.programtv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail record whose display texts (summary, full description, cast list, schedule) are all built
 * once, in the constructor.
 */
public class ProgramDetails {

    private int id;
    private int channelId;
    private String channelName;
    private String startDateTime;
    private String title;
    private String subtitle;
    private String genre;
    private int ageLimit;
    private String programType;
    private String productionCountry;
    private String category;
    private String productionYear;
    private String castText;
    private int castCount = 0;
    /**
     * -1 means no schedule. The catch at the end of the constructor also resets it to -1 when
     * otherPrograms cannot be read.
     */
    private int relatedCount = -1;
    private int rating;
    private String photoUrl, thumbnailUrl;
    private String detailsUrl;
    private String directorsJson;
    private String fullDescription;
    private String summaryLine;
    private String timeAndTitle;
    private String originalTitle;
    private String startTime;

    private List<ScheduleSlot> schedule;

    private static final String TVP_URL = "http://tvguide.example";

    public ProgramDetails(int id, int channelId,
                          String channelName,
                          String displayTitle,
                          String startDateTime,
                          String finishDateTime,
                          String typeDescription,
                          String title,
                          String subtitle,
                          String genre,
                          String orgTitle,
                          String orgOrigTitle,
                          String countryList,
                          String yearText,
                          String additionalInfo,
                          int ageLimit,
                          String programType,
                          String productionCountry,
                          String category,
                          String productionYear,
                          String directorsJson,
                          String castText,
                          int rating,
                          String photoUrl,
                          String tvpHostJson,
                          String tvpProductionJson,
                          String tvpMusicJson,
                          String tvpScriptJson,
                          String tvpThumbnailUrl,
                          String otherProgramsJson,
                          String relativeUrl) {

        this.id = id;
        this.channelId = channelId;
        this.channelName = channelName;
        this.startDateTime = startDateTime;
        this.title = title;
        this.subtitle = subtitle;
        this.genre = genre;
        this.ageLimit = ageLimit;
        this.programType = programType;
        this.productionCountry = productionCountry;
        this.category = category;
        this.productionYear = productionYear;
        this.directorsJson = directorsJson;
        this.castText = castText;
        this.rating = rating;
        this.photoUrl = photoUrl;
        this.thumbnailUrl = tvpThumbnailUrl;
        this.detailsUrl = TVP_URL + relativeUrl;

        // Preference order: orgOrigTitle, then orgTitle, then "".
        if (Utils.isValidString(orgOrigTitle))
            this.originalTitle = orgOrigTitle;
        else {
            if (Utils.isValidString(orgTitle))
                this.originalTitle = orgTitle;
            else
                this.originalTitle = "";
        }

        StringBuilder sb = new StringBuilder();

        // Every valid part except the last keeps a trailing space, e.g. title "A", genre "B" and
        // no subtitle give "A B ".
        sb.append(Utils.isValidString(title) ? title + " " : "");
        sb.append(Utils.isValidString(genre) ? genre + " " : "");
        sb.append(Utils.isValidString(subtitle) ? subtitle : "");

        summaryLine = sb.toString();

        // startDateTime and finishDateTime both need at least 16 characters, or substring throws
        // StringIndexOutOfBoundsException.
        this.startTime = startDateTime.substring(11,16);
        timeAndTitle = this.startTime + " " + displayTitle;

        sb = new StringBuilder();

        sb.append(startDateTime.substring(11, 16));
        sb.append(" - ");
        sb.append(finishDateTime.substring(11, 16));
        sb.append("\n");
        sb.append(Utils.isValidString(typeDescription) ? typeDescription : "");
        // The whole country block depends on yearText. Each country is followed by a space; an
        // empty countryList still splits into one empty entry, so " | " is appended.
        if (Utils.isValidString(yearText)) {
            String entries[] = countryList.split("#!#");
            if (entries.length > 0) {
                sb.append(" | ");
                for(String e: entries) {
                    sb.append(e);
                    sb.append(" ");
                }
            }
        }
        if (Utils.isValidString(yearText)) {
            sb.append(yearText);
        }

        // Each credit block below follows one rule. The header line appears only for a non-empty
        // array, and names are joined with ", ". A parse failure before the header leaves the text
        // unchanged. A missing "person" key mid-loop keeps the header and the names appended so
        // far.
        try {

            JSONArray array = new JSONArray(directorsJson);
            int len = array.length();

            if (len > 0)
                sb.append("\n").append("Reżyseria: ");
            for(int i=0; i<len; i++) {
                JSONObject jo = array.getJSONObject(i);
                sb.append(jo.getString("person"));
                if (i != (len - 1)) sb.append(", ");
            }
        } catch (JSONException e) {
        }

        try {

            JSONArray array = new JSONArray(tvpScriptJson);
            int len = array.length();

            if (len > 0)
                sb.append("\n").append("Scenariusz: ");
            for(int i=0; i<len; i++) {
                JSONObject jo = array.getJSONObject(i);
                sb.append(jo.getString("person"));
                if (i != (len - 1)) sb.append(", ");
            }
        } catch (JSONException e) {
        }

        try {

            JSONArray array = new JSONArray(tvpProductionJson);
            int len = array.length();

            if (len > 0)
                sb.append("\n").append("Produkcja: ");
            for(int i=0; i<len; i++) {
                JSONObject jo = array.getJSONObject(i);
                sb.append(jo.getString("person"));
                if (i != (len - 1)) sb.append(", ");
            }
        } catch (JSONException e) {
        }

        try {

            JSONArray array = new JSONArray(tvpMusicJson);
            int len = array.length();

            if (len > 0)
                sb.append("\n").append("Muzyka: ");
            for(int i=0; i<len; i++) {
                JSONObject jo = array.getJSONObject(i);
                sb.append(jo.getString("person"));
                if (i != (len - 1)) sb.append(", ");
            }
        } catch (JSONException e) {
        }

        try {

            JSONArray array = new JSONArray(tvpHostJson);
            int len = array.length();

            Utils.logEvent("!!!!!!!!!!!!!!!!!!!","EntryProgramDetails host: " + tvpHostJson);

            if (len > 0)
                sb.append("\n").append("Prowadzący(a): ");
            for(int i=0; i<len; i++) {
                JSONObject jo = array.getJSONObject(i);
                sb.append(jo.getString("person"));
                if (i != (len - 1)) sb.append(", ");
            }
        } catch (JSONException e) {
        }

        this.fullDescription = sb.toString();

        sb = new StringBuilder();

        // Every cast entry needs both "person" and "desc"; getString throws when either is
        // missing. castCount is set before the loop, so after a failure it can exceed the number
        // of lines written.
        try {

            JSONArray array = new JSONArray(castText);
            castCount = array.length();

            for(int i=0; i<castCount; i++) {
                JSONObject jo = array.getJSONObject(i);
                sb.append(jo.getString("person"));

                String castAs = jo.getString("desc");
                if (Utils.isValidString(castAs)) {
                    sb.append(" - ");
                    sb.append(castAs);
                }
                sb.append("\n");
            }
            // drop the trailing line break
            if (sb.length() > 0)
                sb.delete(sb.length() - 1, sb.length());
        } catch (JSONException e) {

        }

        // Any failure here, not only JSON errors, leaves relatedCount at -1 and schedule null.
        // Callers must check for null before reading the schedule.
        try {

            JSONArray array = new JSONArray(otherProgramsJson);
            relatedCount = array.length();
            schedule = new ArrayList<ScheduleSlot>();

            for(int i=0; i<relatedCount; i++) {
                JSONObject jo = array.getJSONObject(i);
                ScheduleSlot slot = new ScheduleSlot(jo.getInt("c_id"), jo.getString("s"));
               // Only slots on this programme's own channel get a channel name; all other slots
               // keep a null name.
               if (slot.getChannelId() == this.channelId)
                   slot.setChannelName(this.channelName);
                schedule.add(slot);
            }

        } catch (Exception e) {
            relatedCount = -1;
            schedule = null;
        }

        // This replaces the raw cast JSON with the formatted lines. When parsing failed, the field
        // ends up "" or partial, and toString and getCast show that value.
        this.castText = sb.toString();
    }

    @Override
    public String toString() {
        return "("
                + this.id + ","
                + this.channelId + ","
                + this.channelName + ","
                + this.startDateTime + ","
                + this.title + ","
                + this.subtitle + ","
                + this.genre + ","
                + this.category + ","
                + this.directorsJson + ","
                + this.castText + ","
                + this.rating + ","
                + this.photoUrl + ","
                + this.thumbnailUrl + ","
                + this.relatedCount
                + ")";
    }

    public int getId() {
        return id;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getTitle() {
        return title;
    }

    public int getAgeLimit() {
        return ageLimit;
    }

    public String getCategory() {
        return category;
    }

    public String getCast() {
        return castText;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public String getSummaryLine() {
        return summaryLine;
    }

    public String getTimeAndTitle() { return timeAndTitle; }

    public int getCastCount() {
        return castCount;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public int getRating() {
        return rating;
    }

    public int getRelatedCount() {
        return relatedCount;
    }

    public List<ScheduleSlot> getSchedule() {
        return schedule;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }
}
