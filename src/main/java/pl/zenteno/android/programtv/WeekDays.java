package pl.zenteno.android.programtv;

/**
 * Dni tygodnia. The pages start on Monday: calendarDayOrder maps Calendar.DAY_OF_WEEK (1 Sunday ..
 * 7 Saturday) to 0 (Monday) .. 6 (Sunday), the index of dayNameResIds.
 */
public class WeekDays {

    public static final int[] calendarDayOrder = {-1, 6, 0, 1, 2, 3, 4, 5};

    public static final int[] dayNameResIds = {
            R.string.day_monday, R.string.day_tuesday, R.string.day_wednesday, R.string.day_thursday,
            R.string.day_friday, R.string.day_saturday, R.string.day_sunday};

    /**
     * Indexed by Calendar.DAY_OF_WEEK, 1..7.
     */
    public static final String[] dayNames = {"", "Niedziela", "Poniedziałek", "Wtorek", "Środa",
            "Czwartek", "Piątek", "Sobota"};
}
