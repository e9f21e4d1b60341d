package stubs.tvapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class TvApiServerTest {

    private static TvApiServer server;
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @BeforeClass
    public static void start() throws Exception {
        server = new TvApiServer(0);
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** POSTs the form (login and pass added unless given) and returns "code body". */
    private static String post(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder(pairs.length > 0 && pairs[0].equals("login") ? "" : "login=programtv&pass=tvguide-local");
        for (int i = 0; i < pairs.length; i += 2)
            form.append(form.length() > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        int code = c.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
        }
        return code + " " + body.toString("UTF-8");
    }

    private static JSONObject ok(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("200 "));
        return new JSONObject(reply.substring(4).startsWith("[") ? "{\"a\":" + reply.substring(4) + "}" : reply.substring(4));
    }

    private static Set<String> titles(JSONArray list) throws Exception {
        Set<String> out = new TreeSet<>();
        for (int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i).getString("title"));
        return out;
    }

    @Test
    public void loginAndChannelsSinceLastUpdate() throws Exception {
        assertTrue(post("get_channels", "login", "programtv", "pass", "wrong").startsWith("403 "));
        assertTrue(post("get_nothing").startsWith("404 "));
        JSONObject all = ok(post("get_channels"));
        assertEquals(5, all.length());
        assertEquals("Kino Plus", all.getJSONObject("4").getString("name"));
        JSONObject changed = ok(post("get_channels", "last_update_tm", "2025-02-01 00:00:00.000"));
        assertEquals("[3]", changed.names().toString().replace("\"", ""));
    }

    @Test
    public void scheduleHitsReplaysAndSingleEntry() throws Exception {
        JSONObject day = ok(post("get_entries", "channel_list", "1,4,99", "logical_date", TODAY));
        assertEquals(2, day.length());
        JSONArray kino = day.getJSONArray("4");
        assertEquals(3, kino.length());
        for (int i = 0; i < kino.length(); i++) {
            assertTrue(kino.getJSONObject(i).getString("s").startsWith(TODAY));
            assertEquals(4, kino.getJSONObject(i).getInt("c_id"));
        }
        assertEquals(TODAY + " 10:00:00", kino.getJSONObject(1).getString("s"));
        assertEquals(TODAY + " 20:00:00", kino.getJSONObject(1).getString("e"));

        JSONArray hits = ok(post("get_entries", "channel_list", "1,2,4", "show_hits", "1",
                "start_tm", TODAY + " 15:30:00", "end_tm", TODAY + " 23:59:59")).getJSONArray("hits");
        assertEquals("[Przyroda świata, Ranczo, Teleturniej]", titles(hits).toString());
        hits = ok(post("get_entries", "channel_list", "1,4", "show_hits", "1",
                "start_tm", TODAY + " 20:30:00", "end_tm", TODAY + " 23:59:59")).getJSONArray("hits");
        assertEquals("[Przyroda świata]", titles(hits).toString());

        // the documentary on channel 2 at 08:00 runs again on channel 4 at 20:00 and on the next days
        int id = ok(post("get_entries", "channel_list", "2", "logical_date", TODAY)).getJSONArray("2").getJSONObject(1).getInt("id");
        JSONObject withReplays = ok(post("get_entries", "channel_id", "2", "entry_id", String.valueOf(id), "type", "replay"))
                .getJSONArray("2").getJSONObject(0);
        JSONArray replay = withReplays.getJSONArray("replay");
        assertEquals(4, replay.length());
        assertEquals(4, replay.getJSONObject(0).getInt("c_id"));
        assertEquals(TODAY + " 20:00:00", replay.getJSONObject(0).getString("s"));
        JSONObject single = ok(post("get_entries", "channel_id", "2", "entry_id", String.valueOf(id))).getJSONArray("2").getJSONObject(0);
        assertEquals(id, single.getInt("id"));
        assertFalse(single.has("replay"));
        assertEquals(0, ok(post("get_entries", "channel_id", "2", "entry_id", "999")).getJSONArray("2").length());
    }

    @Test
    public void campaignsAndTheirEntries() throws Exception {
        JSONArray campaigns = ok(post("get_campaigns")).getJSONArray("a");
        assertEquals(2, campaigns.length());
        assertEquals("Sport", campaigns.getJSONObject(1).getString("name"));
        JSONArray entries = ok(post("get_campaign_details", "campaign_id", "2")).getJSONArray("entries");
        assertEquals(1, entries.length());
        assertEquals(TODAY + " 18:00", entries.getJSONObject(0).getString("emission_date"));
        assertEquals("Sport Extra", entries.getJSONObject(0).getString("channel_name"));
        entries = ok(post("get_campaign_details", "campaign_id", "1")).getJSONArray("entries");
        assertEquals(-1, entries.getJSONObject(2).getInt("entry_id"));
        assertEquals("WKRÓTCE", entries.getJSONObject(2).getString("button_text"));
        assertEquals(0, ok(post("get_campaign_details", "campaign_id", "7")).getJSONArray("entries").length());
    }
}
