/*
 * Exercises NotificationListener as the app's database of channels, programme entries and
 * reminders. A fresh instance is opened on the test application before each test and closed after
 * it. The helpers build Channel and entry JSONObjects with the keys that the database reads, and
 * they derive dates from the current clock through Utils.formatDateTime, so the cases set on past
 * days and around now hold on whatever day the tests run. The three tests cover sorting and
 * favourites, download planning with progress, hits and table length, and reminders together with
 * the removal of old entries.
 */
package pl.zenteno.android.programtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    private NotificationListener db;

    @Before
    public void setUp() {
        db = new NotificationListener(RuntimeEnvironment.getApplication());
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * favorite is 1 or 0, and position gives the channel's place in the own sort order.
     */
    private void channel(int id, String name, String category, int favorite, int position, String logo) throws Exception {
        db.addChannel(new Channel(new JSONObject().put("id", id).put("name", name).put("category", category)
                .put("logo", logo).put("favorite", favorite).put("position", position)));
    }

    private static JSONObject entry(int id, int channelId, String s, String e) throws Exception {
        // Each entry's title is "T" followed by its id, so every entry gets a distinct title.
        return new JSONObject().put("id", id).put("c_id", channelId).put("s", s).put("e", e).put("title", "T" + id);
    }

    /**
     * substring(0, 10) keeps the date part of the formatted date-time, for example "2026-12-16".
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return Utils.formatDateTime(c.getTime()).substring(0, 10);
    }

    private static String shifted(int minutes) {
        // The long literal keeps minutes × 60000 from overflowing an int.
        return Utils.formatDateTime(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    private static List<String> names(List<Channel> channels) {
        List<String> out = new ArrayList<>();
        // "*" marks favourites, so a single string shows both the order and the marks.
        for (Channel c : channels) out.add(c.getName() + (c.isFavorite() ? "*" : ""));
        return out;
    }

    @Test
    public void sortingCategoryFilterFavouritesAndSelectClearOrder() throws Exception {
        channel(1, "Jedynka", "Ogólne", 1, 2, "l1");
        channel(2, "Dwójka", "Ogólne", 1, 0, "l2");
        channel(3, "alfa Sport", "Sport", 0, 1, "l3");
        channel(4, "Kino", "Filmowe", 0, 3, "l4");

        // The name sort ignores case: "alfa Sport" comes before "Dwójka".
        assertEquals("[alfa Sport, Dwójka*, Jedynka*, Kino]", names(db.getSortedChannels("name", null)).toString());
        assertEquals("[Dwójka*, alfa Sport, Jedynka*, Kino]", names(db.getSortedChannels("position", null)).toString());
        // The category filter keeps only the "Ogólne" channels, still in name order.
        assertEquals("[Dwójka*, Jedynka*]", names(db.getSortedChannels("name", "Ogólne")).toString());
        assertEquals("[Filmowe, Ogólne, Sport]", db.getCategories().toString());
        // The search matches anywhere in the name and ignores case, so "KA" finds Dwójka and
        // Jedynka but not Kino.
        assertEquals("[Dwójka*, Jedynka*]", names(db.findChannels("KA")).toString());
        // Only the favourites are listed, in position order: Dwójka at 0, then Jedynka at 2.
        assertEquals("2,1", db.getSelectedChannelIds());

        // a new list from the server keeps the user's marks and order
        channel(1, "Jedynka HD", "Ogólne", 0, 9, "l1");
        // The new name is taken, but the favourite mark survives, even though the new data say 0.
        assertEquals("[Dwójka*, Jedynka HD*]", names(db.getFavoriteChannels()).toString());

        Channel kino = db.getChannel(4);
        kino.setFavorite(true);
        db.saveFavorite(kino);
        kino.setSortOrder(-1);
        // Sort order -1 places Kino ahead of Dwójka at 0.
        db.saveSortOrder(kino);
        assertEquals("4,2,1", db.getSelectedChannelIds());

        // select marks the listed channels in the listed order; clear unmarks them
        assertEquals("[Kino*, alfa Sport*, Jedynka HD*]", names(db.getChannelsByIds("4,3,1", true)).toString());
        // The selected ids still follow the sort order (-1, 0, 1, 2), not the "4,3,1" order of the
        // request.
        assertEquals("4,2,3,1", db.getSelectedChannelIds());
        // "2, 4" is parsed despite the space; clearing returns the channels without their marks.
        assertEquals("[Dwójka, Kino]", names(db.getChannelsByIds("2, 4", false)).toString());
        assertEquals("[alfa Sport*, Jedynka HD*]", names(db.getFavoriteChannels()).toString());
        db.getChannelsByIds("1,3", false);
        // When nothing is selected the result is an empty string, not null.
        assertEquals("", db.getSelectedChannelIds());
    }

    @Test
    public void idsToDownloadNowPlayingDayListsAndHits() throws Exception {
        channel(1, "Jedynka", "Ogólne", 1, 0, "l1");
        channel(2, "Dwójka", "Ogólne", 1, 1, "l2");
        channel(3, "Trójka", "Ogólne", 0, 2, "l3");
        // fixed times on a past day, so nothing of them is on now
        String day = day(-3), noon = day + " 12:00:00";

        // With no entries stored, every selected channel (1 and 2) needs its day; channel 3 is not
        // selected.
        assertEquals("1,2", db.getChannelIdsToDownload(noon));
        db.addEntry(entry(101, 1, day + " 06:00:00", day + " 11:00:00"));
        db.addEntry(entry(201, 2, day(-4) + " 23:00:00", day + " 13:00:00"));
        assertEquals("ended before noon, started the day before", "1,2", db.getChannelIdsToDownload(noon));
        // addEntry returns the id of the stored entry; 102 covers noon on channel 1.
        assertEquals(102, db.addEntry(entry(102, 1, day + " 11:00:00", day + " 13:00:00")));
        // Only channel 2 is still due, since its entry 201 started on the day before, which the
        // check does not count.
        assertEquals("2", db.getChannelIdsToDownload(noon));

        // on now: only the selected channels, with the progress of now
        db.addEntry(entry(301, 2, shifted(-30), shifted(30)));
        db.addEntry(entry(302, 3, shifted(-30), shifted(30)));
        // 302 is left out because its channel 3 is not selected.
        List<ProgramWithProgress> now = db.getNowPlaying();
        assertEquals(1, now.size());
        assertEquals(301, now.get(0).getId());
        assertEquals("l2", now.get(0).getLogoUrl());
        // Thirty minutes into a one-hour programme is about 50 percent; the 45 to 55 range allows
        // for clock drift between adding the entry and reading it.
        assertTrue(now.get(0).getProgressPercent() >= 45 && now.get(0).getProgressPercent() <= 55);

        List<ProgramWithProgress> list = db.getEntriesWithProgress(1, day + " 00:00:00", false);
        assertEquals(2, list.size());
        assertEquals(0, list.get(1).getProgressPercent());
        // With true and noon, 102 is the first row; 101 ended at 11:00.
        assertEquals(102, db.getEntriesWithProgress(1, noon, true).get(0).getId());

        // hits: marked by a hits download, kept by a later plain download of the same programme
        db.addEntry(entry(103, 1, day + " 20:00:00", day + " 21:00:00"), true);
        db.addEntry(entry(103, 1, day + " 20:00:00", day + " 21:30:00"));
        List<ProgramEntry> hits = db.getHits(day + " 00:00:00");
        assertEquals(1, hits.size());
        // getHour gives the start as HH:mm.
        assertEquals("20:00", hits.get(0).getHour());
        // The channel's name, not its id, is joined in.
        assertEquals("Jedynka", hits.get(0).getChannel());
        // Nothing is found from 21:30, the end time set by the plain re-add.
        assertTrue(db.getHits(day + " 21:30:00").isEmpty());

        // replays: unknown (-1) until downloaded, kept by a later plain download
        assertEquals(-1, db.getProgramDetails(103).getRelatedCount());
        // The replay list holds one slot on channel 2.
        assertEquals(1, db.updateEntryReplays(103, "[{\"c_id\":2,\"s\":\"" + day + " 22:00:00\"}]"));
        db.addEntry(entry(103, 1, day + " 20:00:00", day + " 21:30:00"));
        assertEquals(1, db.getProgramDetails(103).getRelatedCount());
        // An unknown id gives null rather than an empty object.
        assertNull(db.getProgramDetails(999));

        // table length: from 05:00 to the selected channels' last end of the day
        db.addEntry(entry(501, 1, day(2) + " 05:00:00", day(2) + " 06:00:00"));
        db.addEntry(entry(502, 2, day(2) + " 06:00:00", day(2) + " 08:15:00"));
        db.addEntry(entry(503, 3, day(2) + " 06:00:00", day(2) + " 09:00:00"));
        // From 05:00 to channel 2's 08:15 is 195 minutes; channel 3's later 09:00 end does not
        // count, because it is not selected.
        assertEquals(195, db.getMaxLength(day(2) + " 05:00:00"));
    }

    @Test
    public void lastAlarmAndOldEntryRemoval() throws Exception {
        channel(1, "Jedynka", "Ogólne", 1, 0, "http://127.0.0.1/old.png");
        // This programme ended long ago, so removeOldEntries drops it.
        db.addEntry(entry(401, 1, "2000-01-01 10:00:00", "2000-01-01 11:00:00"));
        db.addEntry(entry(402, 1, shifted(60), shifted(120)));

        // CategoryItem serves as the reminder record: code is the programme id and label is the
        // reminder time as "yyyy-MM-dd HH:mm".
        CategoryItem first = new CategoryItem();
        first.setCode(401);
        first.setLabel("2000-01-01 09:55");
        db.addAlarm(first);
        CategoryItem second = new CategoryItem();
        second.setCode(402);
        second.setLabel(shifted(55).substring(0, 16));
        db.addAlarm(second);
        assertEquals(402, db.getLastAlarm().getCode());
        // The reminder time also appears in the programme's details as its alarm time.
        assertEquals(second.getLabel(), db.getProgramDetails(402).getAlarmTime());

        first.setLabel("2000-01-01 09:50");
        db.addAlarm(first);
        // Adding again for programme 401 replaces its time, and that reminder becomes the one
        // returned as last.
        assertEquals("2000-01-01 09:50", db.getLastAlarm().getLabel());
        db.deleteAlarm(401);
        assertEquals(402, db.getLastAlarm().getCode());
        // Deleting the reminder also clears the alarm time shown in the details.
        assertNull(db.getProgramDetails(401).getAlarmTime());
        // Added back so that removeOldEntries has a reminder of an ended programme to drop.
        db.addAlarm(first);

        // Storing channel 1 again with a new logo keeps the old logo's URL in the list of old
        // logos.
        channel(1, "Jedynka", "Ogólne", 1, 0, "http://127.0.0.1/new.png");
        assertEquals("[http://127.0.0.1/old.png]", db.getOldLogoUrls().toString());

        // Drops the ended entry 401 together with its reminder, and empties the old logo list.
        db.removeOldEntries();
        assertNull(db.getProgramDetails(401));
        assertEquals(402, db.getProgramDetails(402).getId());
        assertEquals("the ended programme's reminder goes too", 402, db.getLastAlarm().getCode());
        assertTrue(db.getOldLogoUrls().isEmpty());
        db.deleteAlarm(402);
        // With no reminder left, the result is null.
        assertNull(db.getLastAlarm());
    }
}
