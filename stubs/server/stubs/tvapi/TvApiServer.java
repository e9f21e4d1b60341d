/*
 * Stand-in for the TV guide API that the app downloads from (api_server_url): the real server can't be had
 * here. Answers POST forms on /api/get_channels, /api/get_entries, /api/get_campaigns and
 * /api/get_campaign_details from tvapi-data.json, whose programmes are day templates (minutes from midnight)
 * laid onto whatever date is asked. Login and password are checked on every call.
 * Run from the project root (org.json from the android-all jar): mvn -B -q test-compile && java -cp
 * target/test-classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 * stubs.tvapi.TvApiServer [port]
 */
package stubs.tvapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TvApiServer {

    public static final int DEFAULT_PORT = 8089;
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final JSONObject data;
    private int port;
    private HttpServer server;

    public TvApiServer(String dataFile, int port) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        this.port = port;
    }

    /** Data file from -Dtvapi.data (default stubs/server/tvapi-data.json, run from the project root). */
    public TvApiServer(int port) throws IOException, JSONException {
        this(System.getProperty("tvapi.data", "stubs/server/tvapi-data.json"), port);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new TvApiServer(port).start();
        System.out.println("TV API stand-in on http://127.0.0.1:" + port + "/api/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    /** The port listened on (port 0 asks for a free one). */
    public int getPort() {
        return port;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> form = readForm(ex);
            if (!data.getString("login").equals(form.get("login")) || !data.getString("pass").equals(form.get("pass"))) {
                status = 403;
                body = "{\"error\":\"bad login\"}";
            } else {
                String path = ex.getRequestURI().getPath().substring("/api/".length());
                switch (path) {
                    case "get_channels": body = channels(form.get("last_update_tm")).toString(); break;
                    case "get_entries": body = entries(form).toString(); break;
                    case "get_campaigns": body = campaigns().toString(); break;
                    case "get_campaign_details": body = campaignDetails(form.get("campaign_id")).toString(); break;
                    default: status = 404; body = "{\"error\":\"no such path\"}";
                }
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        String text = buf.toString("UTF-8");
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) text = query + "&" + text;
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** Channels keyed by id; with last_update_tm only those updated after it. */
    private JSONObject channels(String lastUpdate) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray all = data.getJSONArray("channels");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (lastUpdate == null || c.getString("updated").compareTo(lastUpdate) > 0)
                out.put(String.valueOf(c.getInt("id")), c);
        }
        return out;
    }

    private Object entries(Map<String, String> form) throws JSONException, ParseException {
        String entryId = form.get("entry_id");
        if (entryId != null) {
            // one entry, under the channel id asked; with type=replay it carries its replays
            String channelId = form.get("channel_id");
            JSONArray list = new JSONArray();
            JSONObject entry = entryById(Integer.parseInt(entryId));
            if (entry != null) {
                if ("replay".equals(form.get("type")))
                    entry.put("replay", replays(entry));
                list.put(entry);
            }
            return new JSONObject().put(String.valueOf(channelId), list);
        }
        List<String> channelIds = new ArrayList<>();
        for (String id : form.getOrDefault("channel_list", "").split(","))
            if (!id.trim().isEmpty() && data.getJSONObject("programmes").has(id.trim())) channelIds.add(id.trim());

        if ("1".equals(form.get("show_hits"))) {
            // hits running between start_tm and end_tm
            String start = form.get("start_tm"), end = form.get("end_tm");
            JSONArray hits = new JSONArray();
            for (Calendar day = midnight(parse(start)); format(day.getTime()).compareTo(end) <= 0; day.add(Calendar.DAY_OF_YEAR, 1))
                for (String id : channelIds)
                    for (JSONObject e : day(Integer.parseInt(id), day))
                        if (e.optInt("hit") == 1 && e.getString("e").compareTo(start) > 0 && e.getString("s").compareTo(end) <= 0)
                            hits.put(e);
            return new JSONObject().put("hits", hits);
        }
        // the schedule of logical_date, keyed by channel id
        Calendar day = midnight(parse(form.get("logical_date") + " 00:00:00"));
        JSONObject out = new JSONObject();
        for (String id : channelIds) {
            JSONArray list = new JSONArray();
            for (JSONObject e : day(Integer.parseInt(id), day)) list.put(e);
            out.put(id, list);
        }
        return out;
    }

    /** Same title starting later within two days, on any channel. */
    private JSONArray replays(JSONObject entry) throws JSONException, ParseException {
        JSONArray out = new JSONArray();
        String start = entry.getString("s");
        Calendar day = midnight(parse(start));
        String limit = format(new Date(parse(start).getTime() + 2L * 24 * 3600 * 1000));
        for (int d = 0; d <= 2; d++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            JSONArray channels = data.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++)
                for (JSONObject e : day(channels.getJSONObject(i).getInt("id"), day))
                    if (e.getString("title").equals(entry.getString("title")) && e.getString("s").compareTo(start) > 0
                            && e.getString("s").compareTo(limit) <= 0)
                        out.put(new JSONObject().put("c_id", e.getInt("c_id")).put("s", e.getString("s")));
        }
        return out;
    }

    private JSONArray campaigns() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = data.getJSONArray("campaigns");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")).put("title", c.getString("title")));
        }
        return out;
    }

    /** Entries of one campaign; each points at a programme "day" days from today, or at none. */
    private JSONObject campaignDetails(String campaignId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = data.getJSONArray("campaigns");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (!String.valueOf(c.getInt("id")).equals(campaignId)) continue;
            JSONArray items = c.getJSONArray("entries");
            for (int k = 0; k < items.length(); k++) {
                JSONObject item = items.getJSONObject(k);
                JSONObject ce = new JSONObject().put("entry_id", -1).put("channel_id", -1);
                if (item.has("channel")) {
                    Calendar day = midnight(new Date());
                    day.add(Calendar.DAY_OF_YEAR, item.getInt("day"));
                    JSONObject e = day(item.getInt("channel"), day).get(item.getInt("n"));
                    JSONObject channel = channel(item.getInt("channel"));
                    ce.put("entry_id", e.getInt("id")).put("channel_id", e.getInt("c_id"))
                            .put("channel_name", channel.getString("name")).put("channel_logo", channel.getString("logo"))
                            .put("emission_date", e.getString("s").substring(0, 16)).put("title", e.getString("title"))
                            .put("genre", e.optString("genre")).put("production", (e.optString("country").replace("#!#", ", ") + " " + e.optString("year")).trim())
                            .put("description", e.optString("desc")).put("img", e.optString("img"));
                } else {
                    ce.put("title", item.getString("title")).put("button_text", item.getString("button"));
                }
                out.put(ce);
            }
        }
        return new JSONObject().put("entries", out);
    }

    private JSONObject channel(int id) throws JSONException {
        JSONArray all = data.getJSONArray("channels");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        return null;
    }

    /**
     * The channel's day template laid onto the day starting at midnight. Entry id = days since the epoch * 1000
     * + channel id * 20 + index in the template, so an id leads back to its programme.
     */
    private List<JSONObject> day(int channelId, Calendar midnight) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray template = data.getJSONObject("programmes").optJSONArray(String.valueOf(channelId));
        if (template == null) return out;
        long epochDay = Math.round((midnight.getTimeInMillis() + midnight.get(Calendar.ZONE_OFFSET)
                + midnight.get(Calendar.DST_OFFSET)) / 86400000.0);
        for (int n = 0; n < template.length(); n++) {
            JSONObject t = template.getJSONObject(n);
            Calendar s = (Calendar) midnight.clone();
            s.add(Calendar.MINUTE, t.getInt("at"));
            Calendar e = (Calendar) s.clone();
            e.add(Calendar.MINUTE, t.getInt("len"));
            JSONObject entry = new JSONObject(t.toString());
            entry.remove("at");
            entry.remove("len");
            int id = (int) (epochDay * 1000 + channelId * 20 + n);
            entry.put("id", id).put("c_id", channelId).put("s", format(s.getTime())).put("e", format(e.getTime()))
                    .put("img", "http://127.0.0.1:" + port + "/img/" + channelId + "_" + n + ".jpg")
                    .put("url", "/program/" + id);
            out.add(entry);
        }
        return out;
    }

    private JSONObject entryById(int id) throws JSONException {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(1970, Calendar.JANUARY, 1);
        day.add(Calendar.DAY_OF_YEAR, id / 1000);
        int channelId = (id % 1000) / 20, n = id % 20;
        List<JSONObject> list = day(channelId, day);
        return n < list.size() ? list.get(n) : null;
    }

    private static Calendar midnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Date parse(String text) throws ParseException {
        return new SimpleDateFormat(DATE_TIME).parse(text);
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_TIME).format(date);
    }
}
