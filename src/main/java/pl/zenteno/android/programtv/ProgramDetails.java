/*
 * Turns one programme's raw fields, several of them JSON arrays of people or airings, into
 * display-ready strings in a single constructor pass. The constructor picks a description, builds
 * a one-line summary, a start time with title, a multi-line details block and a cast list, and
 * parses other airings into ScheduleSlot objects that reuse this programme's channel logo when
 * they are on the same channel. Each JSON section is parsed in its own try block, so a malformed
 * section is dropped without affecting the rest. After construction only the alarm time can
 * change; the other getters return the precomputed values.
 */
package pl.zenteno.android.programtv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramDetails {

    private int id;
    private int channelId;
    private String channelLogoUrl;
    private String startDateTime;
    private String title;
    private String subtitle;
    private String genre;
    private int stars;
    private String programType;
    private String productionCountry;
    private String imageUrl;
    private String productionYear;
    private String castText;
    /**
     * Stays 0 when the cast string cannot be parsed as a JSON array.
     */
    private int castCount = 0;
    /**
     * -1 marks that the other-airings JSON could not be read; an empty array gives 0, so callers
     * can tell a failure from no airings.
     */
    private int relatedCount = -1;
    private int ageRating;
    private String photoUrl, alarmTime;
    private String detailsUrl;
    private String directorsJson;
    private String detailsText;
    private String summaryLine;
    private String timeAndTitle;
    private String description;
    private String startTime;

    /**
     * Null when relatedCount is -1; otherwise holds relatedCount slots in JSON order.
     */
    private List<ScheduleSlot> schedule;

    private static final String TVP_URL = "http://tvguide.example";

    /**
     * startDateTime and finishDateTime need at least 16 characters, since characters 11 to 15 are
     * cut out as the shown times; shorter values throw StringIndexOutOfBoundsException and
     * construction fails. displayTitle, finishDateTime, typeDescription, countryList, yearText,
     * the credit JSON strings and otherProgramsJson only feed derived strings and are not kept.
     */
    public ProgramDetails(int id, int channelId,
                          String channelLogoUrl,
                          String displayTitle,
                          String startDateTime,
                          String finishDateTime,
                          String typeDescription,
                          String title,
                          String subtitle,
                          String genre,
                          String shortDescription,
                          String longDescription,
                          String countryList,
                          String yearText,
                          String additionalInfo,
                          int stars,
                          String programType,
                          String productionCountry,
                          String imageUrl,
                          String productionYear,
                          String directorsJson,
                          String castText,
                          int ageRating,
                          String photoUrl,
                          String tvpHostJson,
                          String tvpProductionJson,
                          String tvpMusicJson,
                          String tvpScriptJson,
                          String alarmTime,
                          String otherProgramsJson,
                          String relativeUrl) {

        this.id = id;
        this.channelId = channelId;
        this.channelLogoUrl = channelLogoUrl;
        this.startDateTime = startDateTime;
        this.title = title;
        this.subtitle = subtitle;
        this.genre = genre;
        this.stars = stars;
        this.programType = programType;
        this.productionCountry = productionCountry;
        this.imageUrl = imageUrl;
        this.productionYear = productionYear;
        this.directorsJson = directorsJson;
        this.castText = castText;
        this.ageRating = ageRating;
        this.photoUrl = photoUrl;
        this.alarmTime = alarmTime;
        // No separator is inserted between the fixed base address and relativeUrl.
        this.detailsUrl = TVP_URL + relativeUrl;

        // Preference order: longDescription, then shortDescription, then "".
        if (Utils.isValidString(longDescription))
            this.description = longDescription;
        else {
            if (Utils.isValidString(shortDescription))
                this.description = shortDescription;
            else
                this.description = "";
        }

        StringBuilder sb = new StringBuilder();

        // Each present part is followed by a space except the subtitle, so title T, genre G and
        // subtitle S give "T G S", while a missing subtitle leaves a trailing space, as in "T G ".
        sb.append(Utils.isValidString(title) ? title + " " : "");
        sb.append(Utils.isValidString(genre) ? genre + " " : "");
        sb.append(Utils.isValidString(subtitle) ? subtitle : "");

        summaryLine = sb.toString();

        // Also prefixes displayTitle: characters 11 to 15 reading "20:15" and display title X give
        // "20:15 X".
        this.startTime = startDateTime.substring(11,16);
        timeAndTitle = this.startTime + " " + displayTitle;

        sb = new StringBuilder();

        // The details block opens with "start - finish" cut from the same character range of both
        // timestamps, then a line break and the type description when present.
        sb.append(startDateTime.substring(11, 16));
        sb.append(" - ");
        sb.append(finishDateTime.substring(11, 16));
        sb.append("\n");
        sb.append(Utils.isValidString(typeDescription) ? typeDescription : "");
        if (Utils.isValidString(yearText)) {
            // Countries arrive joined by "#!#" and are written after a " | " separator, each
            // followed by a space, so "A#!#B" adds " | A B " before the year text.
            String countries[] = countryList.split("#!#");
            if (countries.length > 0) {
                sb.append(" | ");
                for(String country: countries) {
                    sb.append(country);
                    sb.append(" ");
                }
            }
        }
        if (Utils.isValidString(yearText)) {
            sb.append(yearText);
        }

        // Each credit section expects a JSON array of objects with a "person" field and adds a
        // line break, a label and the names joined by ", ", so [{"person":"A"},{"person":"B"}]
        // adds "Reżyseria: A, B"; an empty array adds nothing. A parse failure or a missing
        // "person" ends that section silently, keeping any names already appended.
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

        // Same pattern for the script, production, music and host sections, which are always
        // appended in this order after the directors.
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

        this.detailsText = sb.toString();

        // A fresh builder, so the cast list is built apart from detailsText.
        sb = new StringBuilder();

        try {

            // castText still holds the raw JSON here; it is replaced by the formatted list only at
            // the end of the constructor.
            JSONArray array = new JSONArray(castText);
            castCount = array.length();

            for(int i=0; i<castCount; i++) {
                JSONObject jo = array.getJSONObject(i);
                sb.append(jo.getString("person"));

                // Each entry needs both "person" and "desc" and renders as "person - desc", or
                // just "person" when desc is empty, one per line; a missing key ends the list at
                // that entry.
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

        try {

            // Each airing is an object with an int "c_id" and a start string "s"; any exception
            // while parsing or building slots resets relatedCount to -1 and schedule to null,
            // discarding slots already built.
            JSONArray array = new JSONArray(otherProgramsJson);
            relatedCount = array.length();
            schedule = new ArrayList<ScheduleSlot>();

            for(int i=0; i<relatedCount; i++) {
                JSONObject jo = array.getJSONObject(i);
                ScheduleSlot slot = new ScheduleSlot(jo.getInt("c_id"), jo.getString("s"));
               // Only slots on this programme's own channel get a channel logo URL; all other slots
               // keep null.
               if (slot.getChannelId() == this.channelId)
                   slot.setChannelLogoUrl(this.channelLogoUrl);
                schedule.add(slot);
            }

        } catch (Exception e) {
            relatedCount = -1;
            schedule = null;
        }

        // The formatted cast list replaces the raw JSON and is "" when parsing failed before
        // anything was appended; getCast and toString see only this form.
        this.castText = sb.toString();
    }

    @Override
    public String toString() {
        return "("
                + this.id + ","
                + this.channelId + ","
                + this.channelLogoUrl + ","
                + this.startDateTime + ","
                + this.title + ","
                + this.subtitle + ","
                + this.genre + ","
                + this.imageUrl + ","
                + this.directorsJson + ","
                + this.castText + ","
                + this.ageRating + ","
                + this.photoUrl + ","
                + this.alarmTime + ","
                + this.relatedCount
                + ")";
    }

    public int getId() {
        return id;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelLogoUrl() {
        return channelLogoUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getStars() {
        return stars;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCast() {
        return castText;
    }

    public String getDescription() {
        return description;
    }

    public String getDetailsText() {
        return detailsText;
    }

    public String getSummaryLine() {
        return summaryLine;
    }

    public String getTimeAndTitle() { return timeAndTitle; }

    public int getCastCount() {
        return castCount;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    /**
     * The only setter; every other value is fixed at construction.
     */
    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public int getAgeRating() {
        return ageRating;
    }

    public int getRelatedCount() {
        return relatedCount;
    }

    /**
     * May be null; check getRelatedCount for -1 first.
     */
    public List<ScheduleSlot> getSchedule() {
        return schedule;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }
}
