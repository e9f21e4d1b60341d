package pl.zenteno.android.programtv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Baza danych aplikacji (SQLite): stacje, audycje i przypomnienia. Dates are stored as
 * "yyyy-MM-dd HH:mm:ss" text (Utils.formatDateTime), so text order is time order.
 * Every instance opened on one application shares one helper (one connection), so the activity and the
 * download tasks don't lock each other out; the helper is closed with the last open instance.
 */
public class NotificationListener {

    private static final String DB_NAME = "programtv.db";
    private static final int DB_VERSION = 1;

    private static final String ENTRY_COLUMNS = "e._id, e.channel_id, c.name, e.title, e.subtitle, e.genre, "
            + "e.start_tm, e.end_tm, e.description, c.logo_url, e.image_url";
    private static final String ENTRY_JOIN = " FROM entries e LEFT JOIN channels c ON c.channel_id = e.channel_id ";

    private static DbHelper sharedHelper;
    private static Context helperContext;
    private static int openCount;

    private final Context context;
    private SQLiteDatabase db;

    public NotificationListener(Context context) {
        this.context = context.getApplicationContext();
    }

    public void open() {
        synchronized (NotificationListener.class) {
            if (sharedHelper == null || helperContext != context) {
                sharedHelper = new DbHelper(context);
                helperContext = context;
                openCount = 0;
            }
            db = sharedHelper.getWritableDatabase();
            openCount++;
        }
    }

    public void close() {
        synchronized (NotificationListener.class) {
            if (db == null) return;
            db = null;
            if (--openCount <= 0 && sharedHelper != null && helperContext == context) {
                sharedHelper.close();
                sharedHelper = null;
            }
        }
    }

    // ********************************************************************************
    // Stacje

    /**
     * Zapisuje stacje z listy serwera i zwraca numer jej wiersza. A known station keeps the user's favourite
     * mark and order; when its logo address changed, the old one is kept for getOldLogoUrls.
     */
    public int addChannel(Channel channel) {
        ContentValues values = new ContentValues();
        values.put("name", channel.getName());
        values.put("category", channel.getCategory());
        values.put("logo_url", channel.getLogoUrl());

        Cursor cursor = db.query("channels", new String[]{"_id", "logo_url"}, "channel_id = ?",
                args(channel.getChannelId()), null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                String oldLogo = cursor.getString(1);
                if (oldLogo != null && !oldLogo.equals(channel.getLogoUrl()))
                    values.put("old_logo_url", oldLogo);
                db.update("channels", values, "_id = ?", args(id));
                return id;
            }
        } finally {
            cursor.close();
        }
        values.put("channel_id", channel.getChannelId());
        values.put("favorite", channel.isFavorite() ? 1 : 0);
        values.put("sort_order", channel.getSortOrder());
        return (int) db.insert("channels", null, values);
    }

    /** Wszystkie stacje w kolejnosci uzytkownika. */
    public List<Channel> getChannels() {
        return queryChannels(null, null, "sort_order, name");
    }

    /** Stacja o danym id serwera albo null. */
    public Channel getChannel(int channelId) {
        List<Channel> list = queryChannels("channel_id = ?", args(channelId), null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * order "name": alphabetically, otherwise ("position") in the user's order; a non-null category keeps
     * only that category's stations.
     */
    public List<Channel> getSortedChannels(String order, String category) {
        String orderBy = "name".equals(order) ? "name COLLATE NOCASE" : "sort_order, name";
        if (category != null)
            return queryChannels("category = ?", new String[]{category}, orderBy);
        return queryChannels(null, null, orderBy);
    }

    /** Tylko ulubione (zaznaczone) stacje. */
    public List<Channel> getFavoriteChannels() {
        return queryChannels("favorite = 1", null, "sort_order, name");
    }

    /** Stacje, ktorych nazwa zawiera tekst (an empty text gives all). */
    public List<Channel> findChannels(String query) {
        return queryChannels("name LIKE ?", new String[]{"%" + query + "%"}, "sort_order, name");
    }

    public List<String> getCategories() {
        List<String> list = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT category FROM channels WHERE category IS NOT NULL "
                + "AND category <> '' ORDER BY category", null);
        try {
            while (cursor.moveToNext()) list.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Zaznacz / wyczysc: marks the listed stations ("3,7,12") favourite or not, as favorite says, and gives them
     * back in the listed order.
     */
    public List<Channel> getChannelsByIds(String ids, boolean favorite) {
        List<Channel> list = new ArrayList<Channel>();
        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? 1 : 0);
        db.beginTransaction();
        try {
            for (String id : ids.split(",")) {
                db.update("channels", values, "channel_id = ?", new String[]{id.trim()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (String id : ids.split(",")) {
            list.addAll(queryChannels("channel_id = ?", new String[]{id.trim()}, null));
        }
        return list;
    }

    public void saveFavorite(Channel channel) {
        ContentValues values = new ContentValues();
        values.put("favorite", channel.isFavorite() ? 1 : 0);
        db.update("channels", values, "channel_id = ?", args(channel.getChannelId()));
    }

    public void saveSortOrder(Channel channel) {
        ContentValues values = new ContentValues();
        values.put("sort_order", channel.getSortOrder());
        db.update("channels", values, "channel_id = ?", args(channel.getChannelId()));
    }

    /** Id zaznaczonych stacji, "1,2,4"; "" when none is selected. */
    public String getSelectedChannelIds() {
        return joinIds(db.rawQuery("SELECT channel_id FROM channels WHERE favorite = 1 ORDER BY sort_order, name", null));
    }

    /**
     * Id zaznaczonych stacji, ktorym brakuje programu: no stored programme starting on dateTime's day ends
     * after dateTime. "" when every selected station has its day.
     */
    public String getChannelIdsToDownload(String dateTime) {
        String day = dateTime.substring(0, 10);
        return joinIds(db.rawQuery("SELECT c.channel_id FROM channels c WHERE c.favorite = 1 AND NOT EXISTS "
                + "(SELECT 1 FROM entries e WHERE e.channel_id = c.channel_id AND e.start_tm >= ? AND e.start_tm <= ? "
                + "AND e.end_tm > ?) ORDER BY c.sort_order, c.name",
                new String[]{day + " 00:00:00", day + " 23:59:59", dateTime}));
    }

    /** Loga stacji zastapione nowym adresem od ostatniego sprzatania. */
    public List<String> getOldLogoUrls() {
        List<String> list = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT old_logo_url FROM channels WHERE old_logo_url IS NOT NULL", null);
        try {
            while (cursor.moveToNext()) list.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return list;
    }

    // ********************************************************************************
    // Audycje

    public int addEntry(JSONObject json) throws JSONException {
        return addEntry(json, false);
    }

    /**
     * Zapisuje audycje (klucze id, c_id, s, e, title, ...) i zwraca jej id. A stored one is updated; its
     * replays stay, and its hit mark is only ever set, not cleared, by a plain schedule download.
     */
    public int addEntry(JSONObject json, boolean isHit) throws JSONException {
        int id = json.getInt("id");
        ContentValues values = new ContentValues();
        values.put("channel_id", json.getInt("c_id"));
        values.put("start_tm", json.getString("s"));
        values.put("end_tm", json.getString("e"));
        values.put("title", json.optString("title"));
        values.put("subtitle", json.optString("subtitle"));
        values.put("genre", json.optString("genre"));
        values.put("type", json.optString("type"));
        values.put("description", json.optString("desc"));
        values.put("description_long", json.optString("desc_long"));
        values.put("country", json.optString("country"));
        values.put("year", json.optString("year"));
        values.put("stars", json.optInt("stars"));
        values.put("age", json.optInt("age"));
        values.put("image_url", json.optString("img"));
        values.put("url", json.optString("url"));
        values.put("directors", array(json, "directors"));
        values.put("cast_list", array(json, "cast"));
        values.put("hosts", array(json, "hosts"));
        values.put("production", array(json, "production"));
        values.put("music", array(json, "music"));
        values.put("script", array(json, "script"));
        if (isHit || json.optInt("hit") == 1)
            values.put("is_hit", 1);

        if (db.update("entries", values, "_id = ?", args(id)) == 0) {
            values.put("_id", id);
            if (db.insert("entries", null, values) == -1) return -1;
        }
        return id;
    }

    /** Powtorki audycji, tablica {c_id, s}; returns the number of rows changed. */
    public int updateEntryReplays(int entryId, String replays) {
        ContentValues values = new ContentValues();
        values.put("replays", replays);
        return db.update("entries", values, "_id = ?", args(entryId));
    }

    /** Szczegoly audycji albo null, gdy jej nie ma w bazie. */
    public ProgramDetails getProgramDetails(int entryId) {
        Cursor cursor = db.rawQuery("SELECT e._id, e.channel_id, c.logo_url, e.title, e.start_tm, e.end_tm, e.type, "
                + "e.subtitle, e.genre, e.description, e.description_long, e.country, e.year, e.stars, e.age, e.image_url, "
                + "e.directors, e.cast_list, e.hosts, e.production, e.music, e.script, e.replays, e.url, "
                + "(SELECT a.alarm_time FROM alarms a WHERE a.entry_id = e._id ORDER BY a._id DESC LIMIT 1)"
                + ENTRY_JOIN + "WHERE e._id = ?", args(entryId));
        try {
            if (!cursor.moveToFirst()) return null;
            String title = cursor.getString(3);
            String type = cursor.getString(6);
            String country = cursor.getString(11);
            String year = cursor.getString(12);
            String imageUrl = cursor.getString(15);
            return new ProgramDetails(cursor.getInt(0), cursor.getInt(1),
                    cursor.getString(2), title, cursor.getString(4), cursor.getString(5), type,
                    title, cursor.getString(7), cursor.getString(8),
                    cursor.getString(9), cursor.getString(10), country, year, null,
                    cursor.getInt(13), type, country, imageUrl, year,
                    cursor.getString(16), cursor.getString(17), cursor.getInt(14), imageUrl,
                    cursor.getString(18), cursor.getString(19), cursor.getString(20), cursor.getString(21),
                    cursor.getString(24), cursor.getString(22), cursor.getString(23));
        } finally {
            cursor.close();
        }
    }

    /**
     * Dzien stacji: its programmes starting on start's day that end after start, in time order. With
     * updateTime the progress is that of now.
     */
    public List<ProgramWithProgress> getEntriesWithProgress(int channelId, String start, boolean updateTime) {
        String day = start.substring(0, 10);
        return queryProgress("WHERE e.channel_id = ? AND e.start_tm >= ? AND e.start_tm <= ? AND e.end_tm > ? "
                + "ORDER BY e.start_tm", new String[]{String.valueOf(channelId), day + " 00:00:00",
                day + " 23:59:59", start}, updateTime);
    }

    /** Teraz w tv: what the selected stations show now, in the user's station order. */
    public List<ProgramWithProgress> getNowPlaying() {
        String now = Utils.formatDateTime(new Date());
        return queryProgress("WHERE c.favorite = 1 AND e.start_tm <= ? AND e.end_tm > ? ORDER BY c.sort_order, c.name",
                new String[]{now, now}, true);
    }

    /** Hity dnia: hits starting on dayStart's day that end after dayStart, in time order. */
    public List<ProgramEntry> getHits(String dayStart) {
        String day = dayStart.substring(0, 10);
        List<ProgramEntry> list = new ArrayList<ProgramEntry>();
        Cursor cursor = db.rawQuery("SELECT " + ENTRY_COLUMNS + ENTRY_JOIN + "WHERE e.is_hit = 1 AND e.start_tm >= ? "
                + "AND e.start_tm <= ? AND e.end_tm > ? ORDER BY e.start_tm, c.sort_order",
                new String[]{day + " 00:00:00", day + " 23:59:59", dayStart});
        try {
            while (cursor.moveToNext()) {
                list.add(new ProgramEntry(cursor.getInt(0), cursor.getString(3), cursor.getString(6),
                        cursor.getString(2), cursor.getString(9), cursor.getString(10)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Dlugosc tabeli programu w minutach: from dateTime to the latest end of the selected stations'
     * programmes starting that day; 0 without any.
     */
    public int getMaxLength(String dateTime) {
        String day = dateTime.substring(0, 10);
        Cursor cursor = db.rawQuery("SELECT MAX(e.end_tm)" + ENTRY_JOIN + "WHERE c.favorite = 1 AND e.start_tm >= ? "
                + "AND e.start_tm <= ?", new String[]{day + " 00:00:00", day + " 23:59:59"});
        try {
            if (!cursor.moveToFirst() || cursor.isNull(0)) return 0;
            long minutes = (Utils.parseDateTime(cursor.getString(0)).getTime()
                    - Utils.parseDateTime(dateTime).getTime()) / 60000L;
            return (int) Math.max(0, minutes);
        } finally {
            cursor.close();
        }
    }

    /**
     * Tabela programu: the selected stations' programmes starting on rangeStart's day that end after
     * rangeStart, by station order (channelIndex) and time.
     */
    public List<ProgramEntry2> getProgramTable(String rangeStart) {
        String day = rangeStart.substring(0, 10);
        List<ProgramEntry2> list = new ArrayList<ProgramEntry2>();
        Cursor cursor = db.rawQuery("SELECT " + ENTRY_COLUMNS + ENTRY_JOIN + "WHERE c.favorite = 1 AND e.start_tm >= ? "
                + "AND e.start_tm <= ? AND e.end_tm > ? ORDER BY c.sort_order, c.name, e.start_tm",
                new String[]{day + " 00:00:00", day + " 23:59:59", rangeStart});
        try {
            int channelIndex = -1;
            int lastChannelId = -1;
            while (cursor.moveToNext()) {
                if (cursor.getInt(1) != lastChannelId) {
                    lastChannelId = cursor.getInt(1);
                    channelIndex++;
                }
                list.add(new ProgramEntry2(lastChannelId, channelIndex, cursor.getString(3), cursor.getString(6),
                        cursor.getString(7), cursor.getString(8), cursor.getString(4), cursor.getString(5),
                        rangeStart, cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Usuwa audycje, ktore sie skonczyly, the reminders left without a programme, and the old logo
     * addresses (their files are deleted first, from getOldLogoUrls).
     */
    public void removeOldEntries() {
        db.delete("entries", "end_tm < ?", new String[]{Utils.formatDateTime(new Date())});
        db.delete("alarms", "entry_id NOT IN (SELECT _id FROM entries)", null);
        ContentValues values = new ContentValues();
        values.putNull("old_logo_url");
        db.update("channels", values, null, null);
    }

    // ********************************************************************************
    // Przypomnienia: CategoryItem code = id audycji, label = czas przypomnienia ("yyyy-MM-dd HH:mm")

    /** One reminder per programme: a new one replaces the programme's earlier one. */
    public long addAlarm(CategoryItem alarm) {
        db.delete("alarms", "entry_id = ?", args(alarm.getCode()));
        ContentValues values = new ContentValues();
        values.put("entry_id", alarm.getCode());
        values.put("alarm_time", alarm.getLabel());
        return db.insert("alarms", null, values);
    }

    /** Ostatnio dodane przypomnienie albo null. */
    public CategoryItem getLastAlarm() {
        Cursor cursor = db.rawQuery("SELECT entry_id, alarm_time FROM alarms ORDER BY _id DESC LIMIT 1", null);
        try {
            if (!cursor.moveToFirst()) return null;
            CategoryItem item = new CategoryItem();
            item.setCode(cursor.getInt(0));
            item.setLabel(cursor.getString(1));
            return item;
        } finally {
            cursor.close();
        }
    }

    /** Przypomnienia z ich audycjami, by reminder time. */
    public List<ProgramSummary> getReminders() {
        List<ProgramSummary> list = new ArrayList<ProgramSummary>();
        Cursor cursor = db.rawQuery("SELECT " + ENTRY_COLUMNS + ", a.alarm_time FROM alarms a JOIN entries e "
                + "ON e._id = a.entry_id LEFT JOIN channels c ON c.channel_id = e.channel_id ORDER BY a.alarm_time", null);
        try {
            while (cursor.moveToNext()) {
                list.add(new ProgramSummary(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(6), cursor.getString(11), cursor.getString(4), cursor.getString(5),
                        cursor.getString(7)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void deleteAlarm(int entryId) {
        db.delete("alarms", "entry_id = ?", args(entryId));
    }

    // ********************************************************************************

    private List<Channel> queryChannels(String selection, String[] selectionArgs, String orderBy) {
        List<Channel> list = new ArrayList<Channel>();
        Cursor cursor = db.query("channels", new String[]{"_id", "channel_id", "name", "category", "logo_url",
                "favorite", "sort_order"}, selection, selectionArgs, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                list.add(new Channel(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getInt(5) == 1, cursor.getInt(6)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private List<ProgramWithProgress> queryProgress(String where, String[] selectionArgs, boolean withProgress) {
        List<ProgramWithProgress> list = new ArrayList<ProgramWithProgress>();
        long now = System.currentTimeMillis();
        Cursor cursor = db.rawQuery("SELECT " + ENTRY_COLUMNS + ENTRY_JOIN + where, selectionArgs);
        try {
            while (cursor.moveToNext()) {
                String start = cursor.getString(6);
                String end = cursor.getString(7);
                int progress = 0;
                if (withProgress) {
                    long s = Utils.parseDateTime(start).getTime();
                    long e = Utils.parseDateTime(end).getTime();
                    if (e > s) progress = (int) Math.max(0, Math.min(100, (now - s) * 100 / (e - s)));
                }
                list.add(new ProgramWithProgress(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), start, end,
                        cursor.getString(8), cursor.getString(9), progress));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String joinIds(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        try {
            while (cursor.moveToNext()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return sb.toString();
    }

    private static String array(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        return array != null ? array.toString() : "[]";
    }

    private static String[] args(long value) {
        return new String[]{String.valueOf(value)};
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER UNIQUE, "
                    + "name TEXT, category TEXT, logo_url TEXT, old_logo_url TEXT, favorite INTEGER DEFAULT 0, "
                    + "sort_order INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY, channel_id INTEGER, start_tm TEXT, end_tm TEXT, "
                    + "title TEXT, subtitle TEXT, genre TEXT, type TEXT, description TEXT, description_long TEXT, "
                    + "country TEXT, year TEXT, stars INTEGER, age INTEGER, image_url TEXT, url TEXT, directors TEXT, "
                    + "cast_list TEXT, hosts TEXT, production TEXT, music TEXT, script TEXT, is_hit INTEGER DEFAULT 0, "
                    + "replays TEXT)");
            db.execSQL("CREATE INDEX entries_channel_start ON entries (channel_id, start_tm)");
            db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, entry_id INTEGER, alarm_time TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
