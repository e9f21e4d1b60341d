/*
 * Checks the derived texts and numbers of the model classes, built directly from constructor
 * arguments with no database involved. ProgramDetails is checked on a full argument set and on a
 * bare one, ProgramEntry2 on how its duration is clipped to a range start, and ProgramSummary and
 * ScheduleSlot on their subtitle, time and Polish day-name rules, and SmartPushLog on how it
 * shortens its tag.
 */
package pl.zenteno.android.programtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void programDetailsBuildsItsTexts() {
        // The arguments are positional. The JSON strings hold the director, cast, writer and
        // replay lists that the getters below read.
        ProgramDetails details = new ProgramDetails(7, 3, "TVN", "Film", "2026-12-16 20:00:00",
                "2026-12-16 21:30:00", "Komedia", "Tytuł", null, "film", "Org", "Original", "PL#!#US", "2001",
                null, 12, "film", "PL", "film", "2001", "[{\"person\":\"A. Reżyser\"}]",
                "[{\"person\":\"Jan\",\"desc\":\"Adam\"},{\"person\":\"Ewa\",\"desc\":\"\"}]", 4, null,
                "[]", "not json", "[]", "[{\"person\":\"B\"},{\"person\":\"C\"}]", "2026-12-16 19:50",
                "[{\"c_id\":3,\"s\":\"2026-12-18 10:00:00\"},{\"c_id\":5,\"s\":\"2026-12-19 11:00:00\"}]", "/p/7");
        assertEquals("Original", details.getDescription());
        // The summary line ends with a trailing space, exactly as asserted.
        assertEquals("Tytuł film ", details.getSummaryLine());
        assertEquals("20:00 Film", details.getTimeAndTitle());
        // The countries "PL#!#US" come out as "PL US", so the "#!#" separator becomes a space; the
        // writers are joined with ", ".
        assertEquals("20:00 - 21:30\nKomedia | PL US 2001\nReżyseria: A. Reżyser\nScenariusz: B, C",
                details.getDetailsText());
        // A cast member whose "desc" is empty is shown without the " - " part, which gives "Ewa"
        // on its own.
        assertEquals("Jan - Adam\nEwa", details.getCast());
        assertEquals(2, details.getCastCount());
        // Equal to the number of slots in the replay array, which is two here.
        assertEquals(2, details.getRelatedCount());
        // Only the slot on the entry's own channel, 3, gets the entry's logo argument; the slot on
        // channel 5 gets null.
        assertEquals("TVN", details.getSchedule().get(0).getChannelLogoUrl());
        assertNull(details.getSchedule().get(1).getChannelLogoUrl());
        // The last argument, the path "/p/7", is appended to a fixed base address.
        assertEquals("http://tvguide.example/p/7", details.getDetailsUrl());

        // Nulls and empty strings are passed in every optional text and list argument.
        ProgramDetails bare = new ProgramDetails(8, 3, "TVN", "X", "2026-12-16 20:00:00", "2026-12-16 21:00:00",
                null, null, null, null, null, null, "", null, null, 0, null, null, null, null, "", "", 0,
                null, "", "", "", "", null, "", "");
        // A null description yields "" rather than null.
        assertEquals("", bare.getDescription());
        // An empty replay string gives -1, which stands for unknown, not 0.
        assertEquals(-1, bare.getRelatedCount());
        // With no replays there is no schedule list at all, rather than an empty one.
        assertNull(bare.getSchedule());
    }

    @Test
    public void entryDurationCountsFromTheRangeStart() {
        // The last two arguments are the range start, 05:00, and the channel; 06:00 to 07:30 is 90
        // minutes.
        ProgramEntry2 inside = new ProgramEntry2(1, 0, "A", "2026-12-16 06:00:00", "2026-12-16 07:30:00",
                "", "sub", "head", "2026-12-16 05:00:00", "TVP1");
        assertEquals(90, inside.getDurationMinutes());
        assertEquals("06:00", inside.getStartTime());
        // When both are set, the header field and the subtitle are joined with a space.
        assertEquals("head sub", inside.getSubtitle());
        ProgramEntry2 started = new ProgramEntry2(1, 0, "B", "2026-12-16 04:30:00", "2026-12-16 05:45:00",
                "opis", null, null, "2026-12-16 05:00:00", "TVP1");
        // The entry started at 04:30, before the 05:00 range start, so only 05:00 to 05:45 is
        // counted: 45 minutes, not 75.
        assertEquals(45, started.getDurationMinutes());
        // With the subtitle and the header both null, the description is used instead.
        assertEquals("opis", started.getSubtitle());
    }

    @Test
    public void summarySubtitleAndSlotDay() {
        // The first of the three subtitle candidates is used whenever it is set.
        assertEquals("One", new ProgramSummary(1, 2, "TVN", "T", "2026-12-16 20:00:00", "One", "Two", "Three",
                "2026-12-16 21:00:00").getSubtitle());
        ProgramSummary summary = new ProgramSummary(1, 2, "TVN", "T", "2026-12-16 20:00:00", null, "Two", "Three",
                "2026-12-16 21:15:00");
        // With the first one null, the third and second are joined in that order: "Three Two".
        assertEquals("Three Two", summary.getSubtitle());
        assertEquals("20:00", summary.getStartTime());
        assertEquals("21:15", summary.getEndTime());
        // 2026-12-16 is a Wednesday
        assertEquals("Środa", new ScheduleSlot(1, "2026-12-16 20:00:00").getDayName());
        // 2026-12-20 is the Sunday four days later; 00:10 still belongs to that date.
        assertEquals("Niedziela", new ScheduleSlot(1, "2026-12-20 00:10:00").getDayName());
    }

    @Test
    public void pushLogTagIsCutToTwentyNine() {
        // The prefix "SmartPush->" has 11 characters; a 19-character text is kept whole, while a
        // 20-character one loses its last two characters.
        assertEquals("SmartPush->short", SmartPushLog.withPrefix("short"));
        assertEquals("SmartPush->" + "1234567890123456789", SmartPushLog.withPrefix("1234567890123456789"));
        assertEquals("SmartPush->" + "123456789012345678", SmartPushLog.withPrefix("12345678901234567890"));
    }
}
