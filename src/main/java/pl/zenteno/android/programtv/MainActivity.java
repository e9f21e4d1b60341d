/*
 * Hosts every screen of the TV guide in one content frame and swaps fragments in it: now playing,
 * the favourite channel list, the program table, hits, reminders, campaigns, and program and
 * station details. Drawer picks and switchView replace the fragment and set currentView. The two
 * details switches push BackStackEntry records that onBackPressed pops, and onSaveInstanceState
 * writes that stack out as strings for onCreate to rebuild. On a fresh start, ChannelsTask
 * refreshes the channel list once per calendar day, and EntryTask downloads today's entries for
 * channels that lack them. CampaignsTask adds campaign items to the drawer, and
 * RemoveOldEntriesTask prunes old rows and cached logos. The NotificationListener database is
 * opened in initDatabase and shared by the tasks; closing it sets the field to null, and most
 * tasks check for that.
 */
package pl.zenteno.android.programtv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appnext.appnextsdk.AppnextTrack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.zenteno.android.mobeacon.ActivityMobeacon;
import pl.zenteno.android.programtv.model.Campaign;
import pl.zenteno.android.smartpush.SmartPush;
import pl.mobisky.android.mad.sdk.Ad;
import pl.mobisky.android.mad.sdk.AdListener;
import pl.mobisky.android.mad.sdk.AdManager;

/**
 * G?owna aktywno?? aplikacji.
 */
public class MainActivity extends ActivityMobeacon implements NavigationView.OnNavigationItemSelectedListener, AdListener {

    /**
     * Built in initViews from the toolbar, so setSupportActionBar must run before initViews.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ProgressBar progressSpinner;
    private InputMethodManager inputMethodManager;
    private NavigationView navigationView;
    /**
     * Null until CampaignsTask gets a non-empty array back; showCampaign matches drawer item
     * titles against these names.
     */
    private List<Campaign> campaigns;
    private CampaignFragment campaignFragment;
    /**
     * Set by showCampaign, saved under "campaign" in onSaveInstanceState and read back in
     * onCreate, so switchView can rebuild VIEW_CAMPAIGN after a recreation.
     */
    private Campaign selectedCampaign;
    /**
     * These three items are assigned only in onCreateOptionsMenu and stay null before it runs.
     */
    private MenuItem searchItem;
    private MenuItem sortingItem;
    private MenuItem clearItem;
    /**
     * Kept so that the second back press of a double back can cancel the hint toast still on
     * screen.
     */
    private Toast toast;
    /**
     * Baza danych.
     */
    private NotificationListener database;
    /**
     * Zwi?zane z pokazywaniem grafiki.
     */
    private ImageLoader imageLoader;
    /**
     * Used by ChannelsTask when it prefetches channel logos into the caches.
     */
    private DisplayImageOptions displayOptions;
    // czcionki
    private Typeface robotoRegular;
    private Typeface robotoLight;
    private Typeface robotoBold;
    /**
     * Set in initViews from the drawer layout's tag, which also fixes the allowed screen
     * orientation.
     */
    private boolean tablet = false;
    /**
     * Only stored and returned through its getter and setter here.
     */
    private boolean nowPlayShown = false;
    private Toolbar toolbar;
    private SharedPreferences preferences;
    /**
     * Identyfikatory poszczeg?lnych widok?w
     */
    private static final int VIEW_NOW = 0;
    private static final int VIEW_FAVORITES = 1;
    private static final int VIEW_PROGRAM = 2;
    private static final int VIEW_HITS = 3;
    private static final int VIEW_REMINDS = 4;
    private static final int VIEW_PROGRAM_DETAILS = 5;
    private static final int VIEW_STATION_DETAILS = 6;
    private static final int VIEW_CAMPAIGN = 8;

    /**
     * menad?er fragmentow.
     */
    private FragmentManager fragmentManager;
    /**
     * Except programFragment, which is reused once created, each of these is replaced by a new
     * instance every time its view is shown. EntryTask reads them to refresh whatever is on
     * screen.
     */
    private ProgramDetailsFragment programDetailsFragment;
    private HitsFragment hitsFragment;
    private NowPlayFragment nowFragment;
    private RemindersFragment remindersFragment;
    private ProgramTableFragment programFragment;
    private StationDetailsFragment stationDetailsFragment;
    private ChannelsListFragment favoritesFragment;
    /**
     * Zmienna stanu ladowania.
     */
    private boolean loading;
    /**
     * Ustawiana przy cofaniu, aby switchView nie czyscil stosu powrotow
     */
    private boolean backPressed = false;
    /**
     * Oznacza czy jest przywracany stan widoku
     */
    private boolean restoring = false;
    /**
     * Aktualnie wywietlany widok.
     */
    private int currentView = -1;
    /**
     * Poprzednio wywietlany widok.
     */
    private int lastView = -1;
    /**
     * Wywietlane id tre?ci (np.id audycji w VIEW PROGRAM DETAILS).
     */
    private int contentId = -1;
    /**
     * Numer aktualnie pokazywanej strony
     */
    private int pageNumber = -1;

    /**
     * Stos powrotow
     */
    private Stack<BackStackEntry> backStack;

    /**
     * Replaced by a new Handler each time onCreateOptionsMenu runs; only messages with what 0 are
     * acted on.
     */
    private static Handler searchHandler;
    private SearchView searchView;
    /**
     * Czas ostatniego naci?ni?cia przycisku "back"
     */
    private long lastBackPressTime = 0;
    /**
     * Stays null on the very first run, when no interstitial is requested.
     */
    private AdManager adManager;

    private List<ProgramWithProgress> listItems = null;

    /*
     * Obsluga activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before every findViewById below, which would otherwise return
        // null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content);

        Utils.logEvent("MainActivity->", "onCreate");

        //we track our app with us
        AppnextTrack.track(this);

        loading = false;

        // The toolbar must be set as the support action bar before initViews, which builds the
        // drawer toggle from it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        progressSpinner = (ProgressBar) toolbar.findViewById(R.id.progress_spinner);

        // inicjalizacja wszystkiego
        initPreferences();
        // Order matters: preferences are read by initServices and by the channel-time check below,
        // and initViews creates backStack, which the restore branch pushes into.
        initDatabase();
        initImageLoader();
        initViews();
        initServices();

        // A recreation rebuilds the navigation history instead of starting on VIEW_NOW and
        // downloading.
        if (savedInstanceState != null) {


            // wywietla dany fragment
            selectedCampaign = (Campaign) savedInstanceState.getSerializable("campaign");
            // The list is stored bottom first, so pushing it in order rebuilds the stack as it
            // was, with the entry for the view shown at save time on top.
            ArrayList<String> stack = savedInstanceState.getStringArrayList("stack_back_action");
            if (stack != null) {
                for (String backAction : stack) {
                    Utils.logEvent("MainActivity->", "SaveInstanceState: " + backAction);
                    backStack.push(new BackStackEntry(backAction));

                }

                int lastPageNumber = -1;
                try {

                    // The top entry is the one onSaveInstanceState added for the view that was
                    // showing. Popping it gives that view back and leaves only the real back
                    // history in the stack.
                    BackStackEntry backAction = backStack.pop();
                    lastView = backAction.getViewId();
                    lastPageNumber = backAction.getPageNumber();
                    contentId = backAction.getContentId();

                    Utils.logEvent("MainActivity->", "onCreate from savedInstanceState lastShowingView = " +
                            lastView + " pageNumber=" + lastPageNumber + " contentId=" + contentId);
                } catch (EmptyStackException e) {
                    // An empty saved list falls back to VIEW_NOW with no content id.
                    lastView = VIEW_NOW;
                    contentId = -1;
                    Utils.logEvent("MainActivity->", "onCreate from savedInstanceState error lastShowingView = " +
                            lastView + " pageNumber=" + -1 + " contentId=" + contentId);
                }
                // currentView is still -1 here, so switchView will not take its early return. For
                // list views, switchView also empties the rebuilt stack, since backPressed is
                // false; only the two details views keep the restored history.
                restoring = true;

                switch (lastView) {
                    case VIEW_PROGRAM_DETAILS:
                        showProgramDetails(contentId);
                        break;
                    case VIEW_STATION_DETAILS:
                        switchToStationDetails(contentId, lastPageNumber);
                        break;
                    default:
                        switchView(lastView, lastPageNumber);
                }
            }
        } else {

            //sciagam liste stacji jesli jest od tego czasu zjawisko nowe sciagniecia
            Bundle extras = getIntent().getExtras();

            // -1 means the channel list has never been stored, which forces both a channel
            // download and, in ChannelsTask, the first entry download.
            channelsListTime = preferences.getLong("get_channels_list_time", -1);

            boolean downloadChannels = false;

            // Both calendars are cut to midnight, so only the day counts. For example, a list
            // stored at 23:50 is refreshed by a start at 00:10 the next day, while one stored at
            // 00:05 is not refreshed by a start at 23:55 the same day.
            if (channelsListTime == -1) {
                downloadChannels = true;
            } else {

                //porownanie z aktualna data
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
                currentCalendar.set(Calendar.MINUTE, 0);
                currentCalendar.set(Calendar.SECOND, 0);
                currentCalendar.set(Calendar.MILLISECOND, 0);


                // Cloning gives both calendars the same time zone and settings, which
                // Calendar.equals compares along with the time.
                Calendar checkingCalendar = (Calendar) currentCalendar.clone();
                checkingCalendar.setTimeInMillis(channelsListTime);
                checkingCalendar.set(Calendar.HOUR_OF_DAY, 0);
                checkingCalendar.set(Calendar.MINUTE, 0);
                checkingCalendar.set(Calendar.SECOND, 0);
                checkingCalendar.set(Calendar.MILLISECOND, 0);
                if (!checkingCalendar.equals(currentCalendar)) {
                    downloadChannels = true;
                }

            }
            if (downloadChannels) {
                // Without a network the download is skipped and nothing is retried until the next
                // fresh start.
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    // pobieram stacje tv (tylko jezeli jest netw,)
                    new ChannelsTask().execute();
                }
            }

            // A start with extras opens VIEW_NOW and, when a "program_id" is present, that
            // program's details on top; this branch runs no entry download.
            if (extras != null) {
                Utils.logEvent("MainActivity->", "onCreate extra nie null");

                int entryId = extras.getInt("program_id", -1);
                Utils.logEvent("MainActivity->", "onCreate: entryId=" + entryId);

                // switchView sets currentView to VIEW_NOW first, so the details switch below
                // pushes a VIEW_NOW entry and back returns there.
                switchView(VIEW_NOW, 0);
                if (entryId != -1) {
                    currentView = VIEW_NOW;
                    Utils.logEvent("MainActivity->", "onCreate: programId=" + entryId);
                    switchToProgramDetails(entryId, -1);
                }

            } else {

                String tags = "";

                // Entry data is checked only once the channel list exists; on the first ever
                // start, ChannelsTask starts the download after storing channels.
                if (channelsListTime != -1) {
                    Date currentDate = new Date();
                    //sprawdzam czy w bazie mam juz odpowiednie zakresy
                    tags = database.getChannelIdsToDownload(Utils.formatDateTime(currentDate));
                    Utils.logEvent("MainActivity->", "channels=" + tags);
                    boolean isInDb = !Utils.isValidString(tags);

                    if (!isInDb) {
                        Utils.logEvent("MainActivity->", "nie ma w bazie pobieram");
                        Utils.logEvent("MainActivity->", "mapAsyncTaskSize=" + ((ProgramTvApplication) getApplication()).getActivityCount());

                        // The range runs from now to 23:59:59 today. For example, a start at 14:20
                        // asks for 14:20 to 23:59:59.
                        Calendar selectedEndCalendar = Calendar.getInstance();
                        selectedEndCalendar.setTime(currentDate);
                        selectedEndCalendar.set(Calendar.HOUR_OF_DAY, 23);
                        selectedEndCalendar.set(Calendar.MINUTE, 59);
                        selectedEndCalendar.set(Calendar.SECOND, 59);
                        selectedEndCalendar.set(Calendar.MILLISECOND, 0);

                        // The channel list string is passed both as the task tag and as the
                        // channel list.
                        runDownloadTask(tags, tags, Utils.formatDateTime(currentDate), Utils.formatDateTime(selectedEndCalendar.getTime()));
                    }

                }
                if (!restoring) {
                    Utils.logEvent("MainActivity->", "onCreate bundle null");
                    switchView(VIEW_NOW, 0);
                }
            }
        }

        //clearing old informations
        new RemoveOldEntriesTask().execute();

        // Campaign items are requested only with a network and on each creation, so a recreation
        // fetches them again.
        if (Utils.isNetworkAvailable(getApplicationContext())) {
            new CampaignsTask().execute();
        }

        Utils.sendFullPageview(getApplicationContext());
    }

    private void initServices() {
        // On API 23 and later SmartPush also asks for the runtime permissions (PermissionConfigurator),
        // below that it only schedules the push. The instance is not kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new SmartPush(this, getString(R.string.smart_dev_id), true);
        } else {
            new SmartPush(getApplicationContext(),
                    this.getString(R.string.smart_dev_id));
        }

        //ad job
        boolean isFirstRun = preferences.getBoolean("IS_FIRST_RUN", true);
        if (!isFirstRun) {
            adManager = new AdManager(this, getString(R.string.publisherID_interstitial));
            adManager.setListener(this);
            adManager.requestAd();
        } else {
            preferences.edit().putBoolean("IS_FIRST_RUN", false).apply();
        }
    }

    /**
     * Only returns the flag; nothing in this class sets it except setLoading.
     */
    public boolean getLoading() {
        return loading;
    }
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onResume() {
        // The database is reopened if a double back closed it but the activity comes back.
        super.onResume();
        Utils.logEvent("MainActivity->", "onResume");
        if (database == null)
            initDatabase();
        // Tasks detached in onSaveInstanceState get the activity back also when it returns without
        // being recreated (onRestoreInstanceState does that only after a recreation).
        ((ProgramTvApplication) getApplication()).attachActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.logEvent("MainActivity->", "onPause");
    }

    @Override
    public void onDestroy() {
        // Closing and then nulling lets ChannelsTask and RemoveOldEntriesTask see the connection
        // is gone through their null checks.
        Utils.logEvent("MainActivity->", "onDestroy");
        if (database != null) {
            database.close();
        }
        database = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Detaching first keeps running tasks off the UI while the activity state is being saved.
        super.onSaveInstanceState(savedInstanceState);
        Utils.logEvent("MainActivity->", "onSaveInstanceState");
        ((ProgramTvApplication) getApplication()).detachActivity(this);

        //zapisuje stan wyliczony w switchView
        BackStackEntry backAction = new BackStackEntry(currentView, pageNumber, contentId);

        Utils.logEvent("MainActivity->", "onSaveInstanceState BA: " + backAction.toString());
        // Pushed only for the duration of the copy below; the pop after the loop removes it again.
        backStack.push(backAction);

        ArrayList<String> stack = new ArrayList<String>();
        // Adding each entry at the front builds the list top to bottom. The stack itself is kept
        // (the activity may come back without being recreated), only the entry pushed above goes.
        for (BackStackEntry entry : backStack) {
            stack.add(0, entry.serialize());
        }
        backStack.pop();

        //odwrocenie tablicy
        Collections.reverse(stack);

        savedInstanceState.putStringArrayList("stack_back_action", stack);
        savedInstanceState.putSerializable("campaign", selectedCampaign);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The restore itself happens in onCreate from the same Bundle; this only reattaches
        // waiting tasks.
        super.onRestoreInstanceState(savedInstanceState);
        Utils.logEvent("MainActivity->", "onRestoreInstanceState");
        ((ProgramTvApplication) getApplication()).attachActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Tells switchView, when it runs next, to keep the rest of the stack. In the list views
        // switchView is not called, so the flag stays set and the pop below discards an entry
        // anyway.
        backPressed = true;

        //W zaleznosci od ostatniego fragmentu nastpnie wraca do wlasciwego.

        int lastPageNumber = -1;
        Utils.logEvent("MainActivity->", "onBackPressed actualShowingView = " + currentView);
        try {
            // On an empty stack lastView falls back to VIEW_NOW, lastPageNumber stays -1 and
            // contentId keeps its current value.
            BackStackEntry backAction = backStack.pop();
            lastView = backAction.getViewId();
            lastPageNumber = backAction.getPageNumber();
            contentId = backAction.getContentId();

            Utils.logEvent("MainActivity->", "onBackPressed lastShowingView = " + lastView +
                    " pageNumber=" + lastPageNumber + " contentId=" + contentId);
        } catch (EmptyStackException e) {
            lastView = VIEW_NOW;
            Utils.logMessage("e", "MainActivity->", "onBackPressed error lastShowingView = " + lastView +
                    " pageNumber=" + lastPageNumber + " contentId=" + contentId);
        }
        // The screen being left decides the action; only the details screens and view 7 navigate
        // back, and every other view goes to the double-back exit check.
        switch (currentView) {
            case VIEW_PROGRAM_DETAILS: {
                // switchView has no case for the details ids, so a station details entry needs its
                // own switch. Because currentView is program details, switchToStationDetails
                // pushes nothing, and the stack keeps shrinking on later presses.
                if (lastView != VIEW_STATION_DETAILS)
                    switchView(lastView, lastPageNumber);
                else {

                    // powiernam poprzednie informacje
                    switchToStationDetails(contentId, lastPageNumber);

                }
                break;
            }
            case VIEW_STATION_DETAILS: {
                switchView(lastView, lastPageNumber);
                break;
            }
            case 7:
                switchView(lastView, lastPageNumber);
                break;
            default: {
                // A first press shows the hint and stores its time; a second press within 4000 ms
                // exits. For example, presses at t=10000 and t=12500 exit, since 10000 is not
                // below 8500, but a press at t=15000 shows the hint again.
                if (lastBackPressTime < System.currentTimeMillis() - 4000L) {
                    toast = Toast.makeText(this, getResources().getString(R.string.double_back), Toast.LENGTH_SHORT);
                    toast.show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    if (toast != null) {
                        toast.cancel();
                    }
                    // wychodzimy z aplikacji
                    if (database != null) {
                        database.close();
                    }
                    database = null;
                    finish();
                }
            }
        }
    }

    /*
     * Obsluga menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utils.logEvent("MainActivity->", "onCreateOptionsMenu");

        // The three items must be found here because onPrepareOptionsMenu, switchView and
        // showStationDetails all use them.
        getMenuInflater().inflate(R.menu.main, menu);
        sortingItem = menu.findItem(R.id.submenu_sorting);
        clearItem = menu.findItem(R.id.action_select_clear);
        searchItem = menu.findItem(R.id.action_search);

        // A new handler per menu build; the static field then points to it, and its callback reads
        // favoritesFragment from this activity.
        initSearchHandler();

        searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Debounce: a pending search message is dropped and the new one is delayed by 1000
                // ms, so only the last submit within a second reaches the handler.
                searchHandler.removeMessages(0);
                Message msg = Message.obtain(searchHandler, 0, s);
                searchHandler.sendMessageDelayed(msg, 1000L);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the text resets the channel list at once, without the delay; returning
                // false for other text leaves the SearchView's own handling in place.
                if (s.isEmpty() && (favoritesFragment != null)) {
                    favoritesFragment.searchChannels("");
                    return true;
                }
                return false;
            }
        });

        return true;
    }

    /**
     * Przygotowuje menu przed wywietleniem
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Utils.logEvent("MainActivity->", "onPrepareOptionsMenu view: " + currentView);

        // Sorting, select/clear and search make sense only for the favourites list, so they are
        // hidden on every other view.
        if (currentView == VIEW_FAVORITES) {
            sortingItem.setVisible(true);
            clearItem.setVisible(true);
            searchItem.setVisible(true);
        } else {
            sortingItem.setVisible(false);
            clearItem.setVisible(false);
            searchItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Obsluga klikniec w pozycje menu
     * @param item Wybrana pozycja menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the items handled here; any other item is passed to the superclass, and
        // its result is returned.
        boolean baseResult = true;

        switch (item.getItemId()) {
            case R.id.action_sort_alphabetically:
                // Sortuj alfabetycznie
                if (favoritesFragment != null)
                    favoritesFragment.sortChannels(0);
                break;
            case R.id.action_sort_category:
                // Sortuj dow. kategorii
                if (favoritesFragment != null)
                    favoritesFragment.sortChannels(1);
                break;
            case R.id.action_sort_own:
                // Sortuj dow. sortowania uzytkownika
                if (favoritesFragment != null)
                    favoritesFragment.sortChannels(2);
                break;
            case R.id.action_sort_selected:
                // Sortuj zaznaczonych
                if (favoritesFragment != null)
                    favoritesFragment.sortChannels(3);
                break;
            case R.id.action_select_clear:

                // The current title holds the state. While it reads "select", a tap switches it to
                // "clear" and calls setAllFavorite(true); the next tap reverses both.
                if (clearItem.getTitle().toString().equals(getString(R.string.main_menu_label_select))) {
                    clearItem.setTitle(R.string.main_menu_label_clear);
                    clearItem.setIcon(R.drawable.ic_checkbox_empty);

                    if (favoritesFragment != null)
                        favoritesFragment.setAllFavorite(true);

                } else {
                    clearItem.setTitle(R.string.main_menu_label_select);
                    clearItem.setIcon(R.drawable.ic_checkbox_checked);

                    if (favoritesFragment != null)
                        favoritesFragment.setAllFavorite(false);
                }

                break;
            default:
                baseResult = super.onOptionsItemSelected(item);
                break;
        }

        return baseResult;
    }


    /*
     * Menu boczne i zwiazane z nim operacje
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer picks replace the fragment directly and never touch backStack, unlike switchView,
        // which empties it.
        int id = item.getItemId();

        invalidateOptionsMenu();
        switch (id) {

            case R.id.nav_now:
                // Each branch does nothing if its view is already showing, so a repeated pick
                // keeps the current fragment.
                if (currentView != VIEW_NOW) {
                    setTitle(R.string.main_menu_label_now);
                    nowFragment = new NowPlayFragment();
                    fragmentManager.beginTransaction().replace(R.id.frame_content, nowFragment).commit();
                    currentView = VIEW_NOW;
                }
                break;

            case R.id.nav_favorites:
                if (currentView != VIEW_FAVORITES) {
                    setTitle(R.string.main_menu_label_favorites);
                    favoritesFragment = new ChannelsListFragment();
                    // favoritesFragment was just created, so the check always passes. The try
                    // covers the menu items, which are null before onCreateOptionsMenu has run.
                    if (favoritesFragment != null)
                        try {
                            clearItem.setVisible(true);
                            sortingItem.setVisible(true);
                            searchItem.setVisible(true);
                            searchView.setQuery("", false);
                        } catch (Exception e) {
                        }
                    fragmentManager.beginTransaction().replace(R.id.frame_content, favoritesFragment).commit();
                    currentView = VIEW_FAVORITES;
                }
                break;

            case R.id.nav_program:
                if (currentView != VIEW_PROGRAM) {
                    setTitle(R.string.main_menu_label_program);
                    // The program table keeps one instance across switches, so its fragment object
                    // is reused rather than rebuilt.
                    if (programFragment == null) {
                        programFragment = new ProgramTableFragment();
                    }

                    fragmentManager.beginTransaction().replace(R.id.frame_content, programFragment).commit();
                    currentView = VIEW_PROGRAM;
                }
                break;

            case R.id.nav_hits:
                if (currentView != VIEW_HITS) {
                    setTitle(R.string.main_menu_label_hits);
                    hitsFragment = new HitsFragment();

                    Bundle bundle = new Bundle();
                    // A drawer pick always opens the first page; back navigation can reopen
                    // another page through switchView.
                    bundle.putInt("page_number", 0);
                    hitsFragment.setArguments(bundle);

                    fragmentManager.beginTransaction().replace(R.id.frame_content, hitsFragment).commit();
                    currentView = VIEW_HITS;
                }
                break;

            case R.id.nav_reminder:
                if (currentView != VIEW_REMINDS) {
                    setTitle(R.string.main_menu_label_reminds);
                    remindersFragment = new RemindersFragment();

                    Bundle bundle = new Bundle();
                    bundle.putInt("page_number", 0);
                    remindersFragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.frame_content, remindersFragment).commit();
                    currentView = VIEW_REMINDS;
                }
                break;
            default:
                // Items the switch does not know are taken as campaign entries added by
                // CampaignsTask, matched by title.
                showCampaign(item);
        }

        // The drawer is closed for every pick, including picks of the view already shown.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The first campaign whose name equals the item title, ignoring case, is shown. If none
     * matches or campaigns is null, the view and title stay unchanged.
     */
    private void showCampaign(MenuItem item) {

        //Show selected campaign
        if (campaigns != null && !campaigns.isEmpty()) {

            for (Campaign campaign : campaigns) {
                if (campaign.getName().equalsIgnoreCase(item.getTitle().toString())) {
                    campaignFragment = new CampaignFragment();
                    Bundle bundle = new Bundle();
                    selectedCampaign = campaign;
                    bundle.putSerializable("campaign", selectedCampaign);
                    campaignFragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.frame_content, campaignFragment).commit();
                    currentView = VIEW_CAMPAIGN;

                    break;
                }
            }
        }
    }

    /**
     * Shows one of the list views or a campaign, passing the page to the hits and reminders
     * fragments. For example, switchView(VIEW_HITS, 2) opens HitsFragment with page_number 2.
     */
    private void switchView(int index, int page) {
        // Both resets happen before the early return, so even a switch to the current view clears
        // restoring and, outside back navigation, empties the stack.
        restoring = false;
        if (backPressed) {
            backPressed = false;
        } else {
            backStack.clear();
        }

        // Any index without a case, the details ids included, returns at the default branch
        // without changing currentView.
        if (currentView == index) return;
        switch (index) {
            case VIEW_NOW:
                setTitle(R.string.main_menu_label_now);
                nowFragment = new NowPlayFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_content, nowFragment).commit();
                break;
            case VIEW_FAVORITES:
                setTitle(R.string.main_menu_label_favorites);
                favoritesFragment = new ChannelsListFragment();
                // The check always passes right after creation. The try swallows the failure when
                // the menu items are still null on a fresh start, before onCreateOptionsMenu.
                if (favoritesFragment != null)
                    try {
                        clearItem.setVisible(true);
                        sortingItem.setVisible(true);
                        searchItem.setVisible(true);
                        searchView.setQuery("", false);
                    } catch (Exception e) {

                    }
                fragmentManager.beginTransaction().replace(R.id.frame_content, favoritesFragment).commit();
                break;
            case VIEW_PROGRAM:
                setTitle(R.string.main_menu_label_program);
                if (programFragment == null) {
                    programFragment = new ProgramTableFragment();
                }
                fragmentManager.beginTransaction().replace(R.id.frame_content, programFragment).commit();
                break;
            case VIEW_HITS:
                setTitle(R.string.main_menu_label_hits);
                hitsFragment = new HitsFragment();

                Bundle bundle1 = new Bundle();
                bundle1.putInt("page_number", page);
                hitsFragment.setArguments(bundle1);

                fragmentManager.beginTransaction().replace(R.id.frame_content, hitsFragment).commit();
                break;
            case VIEW_REMINDS:
                setTitle(R.string.main_menu_label_reminds);
                remindersFragment = new RemindersFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putInt("page_number", page);
                remindersFragment.setArguments(bundle2);

                fragmentManager.beginTransaction().replace(R.id.frame_content, remindersFragment).commit();
                break;
            case VIEW_CAMPAIGN:
                // selectedCampaign is set by showCampaign, and kept across a recreation.
                setTitle(selectedCampaign.getName());
                campaignFragment = new CampaignFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("campaign", selectedCampaign);
                campaignFragment.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.frame_content, campaignFragment).commit();
                break;
            default:
                return;
        }
        // Reached only for a handled index, so currentView never takes an unknown value from here.
        currentView = index;
    }

    /**
     * Inicjalizuje widoki
     */
    private void initViews() {
        // czcionki
        robotoBold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
        robotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        robotoRegular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

        /** Manger fragmentow */
        fragmentManager = getSupportFragmentManager();

        // The drawer layout's tag must be set in the layout, otherwise tag.equals fails on null.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        restoring = false;

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        String tag = (String) drawerLayout.getTag();
        if (tag.equals(getString(R.string.tag_tablet))) {
            // Tablet layouts follow the sensor, and all others are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            tablet = true;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            tablet = false;

        }

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);

        // Created here rather than at declaration, so onCreate must call initViews before
        // restoring the saved stack.
        backStack = new Stack<BackStackEntry>();
        // Syncs the toggle's icon with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    /**
     * Inicjalizuje baze danych
     */
    private void initDatabase() {
        // Opens a fresh connection on each call; onResume calls this only when the field is null.
        database = new NotificationListener(this);
        database.open();
    }

    /**
     * Inicjalizuje preferencje
     */
    private void initPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Inicjalizuje zaladowywanie grafik
     */
    private void initImageLoader() {
        // getInstance returns the shared loader used by ChannelsTask and RemoveOldEntriesTask for
        // logo caching.
        imageLoader = ImageLoader.getInstance();

        // Images are cached in memory and on disk with no placeholders. RGB_565 stores 2 bytes per
        // pixel instead of the 4 of ARGB_8888, without alpha.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageOnFail(null)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    /* Settery i gettery */
    public Typeface getRobotoRegular() {
        return robotoRegular;
    }
    public Typeface getRobotoLight() {
        return robotoLight;
    }
    public Typeface getRobotoBold() {
        return robotoBold;
    }

    /**
     * Fixed in initViews from the layout's tag and not changed afterwards.
     */
    public boolean getTablet() {
        return tablet;
    }

    public boolean isNowPlayShown() {
        return nowPlayShown;
    }

    public void setNowPlayShown(boolean nowPlayShown) {
        this.nowPlayShown = nowPlayShown;
    }

    /**
     * Pokazuje szczegó?y konkretnej audycji
     * @param id Index audycji
     */
    public void showProgramDetails(int id) {
        // Passes -1 as the page, so the pushed back entry carries no page.
        switchToProgramDetails(id, -1);
    }
    /**
     * Pokazuje szczegó?y konkretnej audycji ze zdefiniowanego menu
     * @param id Index audycji
     */
    public void switchToProgramDetailsFromCampaign(int id, int page) {
        // Differs from switchToProgramDetails only in the pushed entry, whose page is always -1;
        // the page argument still goes to the fragment under the key "channel_id".
        programDetailsFragment = new ProgramDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("program_id", id);
        bundle.putInt("channel_id", page);
        programDetailsFragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.frame_content, programDetailsFragment).commit();

        // While restoring, the entry for the previous screen is already in the rebuilt stack, so
        // only the flag is cleared.
        if (!restoring) {
            //porpedni fragment kumuluje
            BackStackEntry backAction = new BackStackEntry(currentView, -1, contentId);
            Utils.logEvent("MainActivity->", "switchToProgramDetailsFromCampaign BA: " + backAction.toString());

            backStack.push(backAction);
        } else {
            restoring = false;
        }
        //ustawiam informacje jaki aktualnie widok jest pokazywany
        contentId = id;
        currentView = VIEW_PROGRAM_DETAILS;
    }

    /**
     * Pokazuje szczegó?y konkretnej audycji
     * @param id Index audycji
     */
    public void switchToProgramDetails(int id, int page) {


        // The page is passed to the fragment under "channel_id" and also stored in the pushed
        // entry, so back navigation to a station returns to that page.
        programDetailsFragment = new ProgramDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("program_id", id);
        bundle.putInt("channel_id", page);
        programDetailsFragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.frame_content, programDetailsFragment).commit();

        if (!restoring) {
            //porpedni fragment kumuluje
            BackStackEntry backAction = new BackStackEntry(currentView, page, contentId);
            Utils.logEvent("MainActivity->", "switchToProgramDetails BA: " + backAction.toString());

            backStack.push(backAction);
        } else {
            restoring = false;
        }
        //ustawiam informacje jaki aktualnie widok jest pokazywany
        contentId = id;
        currentView = VIEW_PROGRAM_DETAILS;
    }

    /**
     * Pokazuje informacje o danej stacji
     * @param id ID stacji
     */
    public void showStationDetails(int id) {
        // Hides the favourites-only items once a favourites list has ever been created, since that
        // field is not cleared when leaving favourites.
        if (favoritesFragment != null) {
            clearItem.setVisible(false);
            sortingItem.setVisible(false);
        }
        switchToStationDetails(id, -1);

    }
    /**
     * Pokazuje informacje o danej stacji
     * @param id ID stacji
     */
    public void switchToStationDetails(int id, int page) {
        // When coming from program details nothing is pushed, so a back press that returns here
        // does not record the station again. Otherwise the entry records the view being left, but
        // with this station's id and page rather than the old contentId.
        stationDetailsFragment = new StationDetailsFragment();

        Utils.logEvent("MainActivity->", "switchToStationDetails: " + id);

        Bundle bundle = new Bundle();
        bundle.putInt("channel_id", id);
        bundle.putInt("page_number", page);
        stationDetailsFragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.frame_content, stationDetailsFragment).commit();

        //jesli jest przywracane, nie zapisuje do stosu bo to nie jest uzytkownikowe przejscie
        if (currentView != VIEW_PROGRAM_DETAILS) {
            if (!restoring) {
                //porpedni fragment kumuluje
                BackStackEntry backAction = new BackStackEntry(currentView, page, id);

                Utils.logEvent("MainActivity->", "switchToStationDetails BA: " + backAction.toString());

                backStack.push(backAction);
            } else {
                restoring = false;
            }
        }
        //ustawiam informacje jaki aktualnie widok jest pokazywany
        contentId = id;
        currentView = VIEW_STATION_DETAILS;
    }

    /*
     * Bazy danych
     */
    public NotificationListener getDatabase() {
        return database;
    }

    /*
     * Galeria obrazow
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    // POBIERANIE DANYCH
    public void runDownloadTask(String tag, String channelIds, String startDate, String endDate, int pageNumber, boolean isHit) {
        // Builds the task, then starts it only when the application's hasCallback returns false
        // for it; otherwise the new task is dropped unstarted.
        Utils.logEvent("MainActivity->", "runDownloadTask tag=" + tag + "; channels=" + channelIds + "; startDate=" + startDate + "; endDate=" + endDate + "; pagePosition=" + pageNumber + "; showHits=" + isHit);

        EntryTask asynctask = new EntryTask(this, tag, channelIds, startDate, endDate, pageNumber, isHit);
        if (!((ProgramTvApplication) getApplication()).hasCallback(asynctask)) {
            asynctask.execute();
            Utils.logEvent("MainActivity->", "runDownloadTask execute tag=" + tag);
        }

    }

    /**
     * RunDownloadTask
     */
    public void runDownloadTask(String tag, String channelIds, String startDate, String endDate, int pageNumber) {
        // Page -1 and a plain, non-hit download.
        runDownloadTask(tag, channelIds, startDate, endDate, pageNumber, false);
    }

    /**
     * RunDownloadTask
     */
    public void runDownloadTask(String tag, String channelIds, String startDate, String endDate) {
        // Used for the day download, where no page is shown.
        runDownloadTask(tag, channelIds, startDate, endDate, -1);
    }

    /**
     * RunDownloadTask dla wybranego wpisu
     */
    public void runEntryDownloadTask(String tag, String channelId, int entryId) {
        // Replay mode: the task fetches one entry's replays for one channel and stores them on
        // that entry.
        Utils.logEvent("MainActivity->", "runDownloadTask tag=" + tag + "; channelId=" + channelId + "; entryId=" + entryId);

        EntryTask asynctask = new EntryTask(this, tag, entryId, channelId, true);
        if (!((ProgramTvApplication) getApplication()).hasCallback(asynctask)) {
            asynctask.execute();
            Utils.logEvent("MainActivity->", "runDownloadTask execute tag=" + tag);
        }

    }
    /**
     * The value is saved with the current view in onSaveInstanceState and comes back as the page
     * of the restored screen.
     */
    public void setPageNumber(int page) {
        pageNumber = page;
    }

    /**
     * Kanaly
     */
    private long channelsListTime = -1;

    /**
     * Obsluguje sciaganie informacji na temat dostepnych kanalow dla uzytkownika
     */
    @SuppressLint("NewApi")
    class ChannelsTask extends AsyncTask<Void, Void, String> {
        String lastUpdateTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // pobieram informacje dotycza??ce czasu ostatniej aktualizacji
            lastUpdateTime = preferences.getString("channels_update_time", null);

        }

        @Override
        protected String doInBackground(Void... arg0) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair(getString(R.string.api_server_param_login), getString(R.string.api_server_login)));
            nameValuePairs.add(new BasicNameValuePair(getString(R.string.api_server_param_pass), getString(R.string.api_server_pass)));

            if (lastUpdateTime != null) {
                nameValuePairs.add(new BasicNameValuePair(getString(R.string.api_server_param_lastupdatetm), lastUpdateTime));
            }

            // pobrana tre?.
            return Utils.postFormData(
                    getString(R.string.api_server_url) +
                            getString(R.string.api_get_channels), nameValuePairs);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A double back or onDestroy closes the database and sets it to null; nothing is
            // stored then, and the next start downloads the list again.
            if (database == null)
                return;

            // A null response stores nothing and leaves get_channels_list_time unchanged, so the
            // next fresh start asks again.
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The response is an object keyed by channel; its key names drive the loop,
                    // and each value is parsed into a Channel.
                    JSONArray jsonArray = jsonObject.names();

                    Utils.logEvent("MainActivity->", "onPostExecute jsonArray: " + jsonArray.toString());

                    int size = jsonArray.length();
                    boolean setNewUpdateTime = false;
                    for (int i = 0; i < size; i++) {
                        JSONObject val = jsonObject.getJSONObject(jsonArray.getString(i));
                        Channel channel = new Channel(val);

                        int id = database.addChannel(channel);
                        Utils.logEvent("MainActivity->", "onPostExecute status = " + id);
                        // stare logo usuwam i pobieram nowe

                        File oldLogoFile = imageLoader.getDiskCache().get(channel.getLogoUrl());
                        if (oldLogoFile.exists()) {
                            boolean deleted = oldLogoFile.delete();
                            Utils.logEvent("MainActivity->", "GetChannelsListAsyncTask nowe grafiki: " + channel.getLogoUrl() + " : " + (deleted ? "usuniety" : "nie usuniety"));
                        }

                        // With a null listener this only fills the memory and disk caches for
                        // later display.
                        imageLoader.loadImage(channel.getLogoUrl(), displayOptions, null);

                        setNewUpdateTime = true;
                    }

                    //update datatime
                    if (setNewUpdateTime) {

                        preferences.edit().putString("channels_update_time", Utils.formatFullDateTime(new Date())).apply();
                    }
                } catch (JSONException e) {
                    Utils.logMessage("e", "MainActivity->", "GetChannelsListAsyncTask: onPostExecute error=" + e.toString());
                }

                // Written for any non-null response, even one that failed to parse, so the daily
                // check in onCreate counts this day as done.
                preferences.edit().putLong("get_channels_list_time", System.currentTimeMillis()).apply();
            }

            // On the first ever start, onCreate skipped the entry download because no channels
            // were stored; it runs here, for now until 23:59:59, once the channel rows exist.
            if (channelsListTime == -1) {
                Date currentDate = new Date();

                Calendar selectedEndCalendar = Calendar.getInstance();
                selectedEndCalendar.setTime(currentDate);
                selectedEndCalendar.set(Calendar.HOUR_OF_DAY, 23);
                selectedEndCalendar.set(Calendar.MINUTE, 59);
                selectedEndCalendar.set(Calendar.SECOND, 59);
                selectedEndCalendar.set(Calendar.MILLISECOND, 0);


                String tags = database.getChannelIdsToDownload(Utils.formatDateTime(currentDate));
                runDownloadTask(tags, tags, Utils.formatDateTime(currentDate),
                        Utils.formatDateTime(selectedEndCalendar.getTime()));
            }
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
        }
    }


    /**
     * Obsluguje sciaganie informacji o audycjach edlug ich info
     */
    static class EntryTask extends BaseAsyncTask<String, Integer, Void> {

        // Link do bazy danych
        private NotificationListener database;
        private int pagePosition = -1;
        private List<NameValuePair> nameValuePairs;
        private String url;
        private boolean isHit = false;
        private boolean showReplays = false;
        private int entryId = -1;
        private String channels;
        private String startDate;
        private String endDate;

        private List<Channel> cachedChannels;
        private String logicalDate;

        public EntryTask(MainActivity activity, String tag, int entryId, String channels, boolean showReplays) {
            super(activity, tag);
            // The field is always null at this point, so every task opens its own database
            // connection.
            if (database == null) {
                database = new NotificationListener(activity);
                database.open();
            }
            this.entryId = entryId;
            this.channels = channels;
            this.showReplays = showReplays;
        }

        public EntryTask(MainActivity activity, String tag, String channelIds, String startDate, String endDate, int pagePosition, boolean isHit) {
            super(activity, tag);
            if (database == null) {
                database = new NotificationListener(activity);
                database.open();
            }
            this.channels = channelIds;
            this.startDate = startDate;
            this.endDate = endDate;
            this.pagePosition = pagePosition;
            this.isHit = isHit;

            // startDate must be non-null and at least ten characters long, or substring throws in
            // the constructor; this value is sent only in day mode.
            logicalDate = startDate.substring(0, 10);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Read on the UI thread; doInBackground works over this snapshot of the channel list.
            cachedChannels = database.getChannels();

            nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair(activity.getString(R.string.api_server_param_login), activity.getString(R.string.api_server_login)));
            nameValuePairs.add(new BasicNameValuePair(activity.getString(R.string.api_server_param_pass), activity.getString(R.string.api_server_pass)));

            // Replays send the channel and entry id. Hits send the hits flag and the time range,
            // and the day mode sends only the logical date; all modes send the login.
            if (showReplays) {
                Utils.logEvent("GetEntryAsyncTask->", "showReplays!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                nameValuePairs.add(new BasicNameValuePair(activity.getString(R.string.api_server_param_channel_id), channels));
                nameValuePairs.add(new BasicNameValuePair(activity.getString(R.string.api_server_param_entry_id), String.valueOf(entryId)));
                nameValuePairs.add(new BasicNameValuePair(activity.getString(R.string.api_server_param_type), activity.getString(R.string.api_server_param_type_value)));
            } else {
                nameValuePairs.add(new BasicNameValuePair(activity.getString(R.string.api_server_param_channel_list), channels));

                if (isHit) {
                    Utils.logEvent("GetEntryAsyncTask->", "showHits!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    nameValuePairs.add(new BasicNameValuePair(activity.getString(R.string.api_server_param_show_hits), "1"));

                    nameValuePairs.add(new BasicNameValuePair(activity.getString(R.string.api_server_param_start_tm), startDate));
                    nameValuePairs.add(new BasicNameValuePair(activity.getString(R.string.api_server_param_end_tm), endDate));

                } else {
                    nameValuePairs.add(new BasicNameValuePair(activity.getString(R.string.api_server_param_logical_date), logicalDate));
                }
            }

            url = activity.getString(R.string.api_server_url) + activity.getString(R.string.api_get_entrys);
        }

        @Override
        protected Void doInBackground(String... params) {

            int i, j;
            // pobrana tre?.
            String result = Utils.postFormData(url, nameValuePairs);

            Utils.logEvent("GetEntryAsyncTask->", "doInBackground json: " + result);

            try {
                if (result != null) {
                    // konverujemy zawartos?? do obiektu zso
                    JSONObject jsonObject = new JSONObject(result);

                    int channelSize = cachedChannels.size();
                    // Only c_id and s of each replay are kept. If parsing fails partway, the
                    // entries collected so far, possibly none, are still written to the entry.
                    if (showReplays) {
                        // zbieram powtorki audycji
                        JSONArray array = new JSONArray();
                        try {

                            JSONArray channelEntries = jsonObject.getJSONArray(channels);
                            JSONObject entry = channelEntries.getJSONObject(0);
                            JSONArray replays = entry.getJSONArray("replay");
                            int replayCount = replays.length();
                            for (int k = 0; k < replayCount; k++) {
                                JSONObject replay = replays.getJSONObject(k);
                                JSONObject obj = new JSONObject();

                                obj.put("c_id", replay.get("c_id"));
                                obj.put("s", replay.get("s"));

                                //dodaje obiekt  zso do tab zso
                                array.put(obj);

                            }
                            Utils.logEvent("GetEntryAsyncTask->", "doInBackground showReplays: " + array.toString());
                        } catch (Exception e) {
                            Utils.logEvent("GetEntryAsyncTask->", "showReplays error=" + e.toString());
                        }

                        if (database == null)
                            database = new NotificationListener(activity);

                        int status = database.updateEntryReplays(entryId, array.toString());

                        Utils.logEvent("GetEntryAsyncTask->", "updateEntry returnId=" + status);
                    } else if (isHit) {
                        try {

                            JSONArray jsonArray = jsonObject.getJSONArray("hits");
                            int arraySize = jsonArray.length();


                            for (int k = 0; k < arraySize; k++) {
                                JSONObject entryJson = jsonArray.getJSONObject(k);

                                if (database == null)
                                    database = new NotificationListener(activity);

                                int status = database.addEntry(entryJson, isHit);
                                Utils.logEvent("GetEntryAsyncTask->", "AddEntry returnId=" + status);
                            }
                        } catch (JSONException e) {
                            Utils.logMessage("e", "GetEntryAsyncTask->", "jsonexception pierwszy e=" + e.toString());
                        }

                    } else {

                        // Each channel's entries sit under its id as the key. A missing key throws
                        // for that channel only, and the loop moves on to the next one.
                        for (i = 0; i < channelSize; i++) {

                            try {
                                JSONArray jsonArray = jsonObject.getJSONArray(String.valueOf(cachedChannels.get(i).getChannelId()));
                                int arraySize = jsonArray.length();

                                for (j = 0; j < arraySize; j++) {
                                    JSONObject entryJson = jsonArray.getJSONObject(j);

                                    if (database == null)
                                        database = new NotificationListener(activity);
                                    int status = database.addEntry(entryJson);

                                    Utils.logEvent("GetEntryAsyncTask->", "AddEntry returnId=" + status);
                                }

                                // 5 - ilosc elementow po jakiej wymagane jest przerysowanie calego okna
                                if (i % 5 == 0) {
                                    publishProgress(cachedChannels.get(i).getChannelId());
                                }

                            } catch (JSONException e) {
                                Utils.logMessage("e", "GetEntryAsyncTask->", "jsonexception pierwszy e=" + e.toString());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Utils.logMessage("e", "GetEntryAsyncTask->", "jsonexception drugi e=" + e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the day download refreshes the now-playing list early, and only while that view
            // is showing.
            if (!isHit && !showReplays)
                try {
                    if (((MainActivity) activity).currentView == VIEW_NOW) {
                        Utils.logEvent("GetEntryAsyncTask->", "onProgressUpdate");

                        if (((MainActivity) activity).nowFragment != null) {
                            ((MainActivity) activity).nowFragment.reloadEntries();
                        }
                    }
                } catch (Exception e) {
                    //Tutaj nie udalo sie ze wzgledu na zmiane ekranu
                }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The screen to refresh is chosen by currentView at completion, not at start. Hits and
            // station details get the page this task was started for.
            if (activity != null) {
                if (app.getActivityCount() == 1) {
                    // jestesmy na jednej activity
                } else if (app.getActivityCount() == 0) {
                    // wychodzimy nic nie robimy
                }
                // Views not listed get no refresh; their fragments read the stored data when next
                // shown.
                switch (((MainActivity) activity).currentView) {
                    case VIEW_NOW:
                        Utils.logEvent("GetEntryAsyncTask->", "onPostExecute view NOW");
                        // A fragment whose replace is not yet carried out reads the fresh rows itself.
                        if (((MainActivity) activity).nowFragment != null
                                && ((MainActivity) activity).nowFragment.isAdded()) {
                            ((MainActivity) activity).nowFragment.reloadEntries();
                            ((MainActivity) activity).nowFragment.hideLoading();
                        }
                        break;
                    case VIEW_PROGRAM_DETAILS:
                        Utils.logEvent("GetEntryAsyncTask->", "onPostExecute view VIEW_PROGRAM_DETAILS");
                        // A fragment whose replace is not yet carried out binds the fresh entry itself.
                        if (((MainActivity) activity).programDetailsFragment != null
                                && ((MainActivity) activity).programDetailsFragment.isAdded()) {
                            ((MainActivity) activity).programDetailsFragment.refreshEntry();
                        }
                        break;
                    case VIEW_HITS:
                        Utils.logEvent("GetEntryAsyncTask->", "onPostExecute view VIEW_HITS");
                        // Whether the page belongs to this download is left to refreshPage, which
                        // gets the page number.
                        if (((MainActivity) activity).hitsFragment != null) {
                            ((MainActivity) activity).hitsFragment.refreshPage(pagePosition);
                        }
                        break;
                    case VIEW_STATION_DETAILS:
                        Utils.logEvent("GetEntryAsyncTask->", "onPostExecute view STATION_DETAILS");
                        if (((MainActivity) activity).stationDetailsFragment != null) {
                            ((MainActivity) activity).stationDetailsFragment.reloadPage(pagePosition);
                        }
                        break;
                    default:
                        break;
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
        }

        /**
         * Detaching hides the action bar's indeterminate progress, and attaching shows it again.
         */
        @Override
        protected void onActivityDetached() {
            // to jesli nie ma activity
            if (activity != null) {
                ((MainActivity) activity).setSupportProgressBarIndeterminateVisibility(false);
            }
        }

        @Override
        protected void onActivityAttached() {
            if (activity != null) {
                ((MainActivity) activity).setSupportProgressBarIndeterminateVisibility(true);

            }
        }
    }

    @Override
    public void adClicked() {
        //no implementation
    }

    @Override
    public void adClosed(Ad ad, boolean b) {
        //no implementation
    }

    /**
     * The interstitial is shown as soon as it loads, provided the manager reports it ready.
     */
    @Override
    public void adLoadSucceeded(Ad ad) {

        if (adManager != null) {
            if (adManager.isAdLoaded()) {

                adManager.showAd();
            }
        }
    }

    @Override
    public void adShown(Ad ad, boolean b) {
        //no implementation
    }

    @Override
    public void noAdFound() {
        //no implementation
    }

    @SuppressLint("HandlerLeak")
    private void initSearchHandler() {
        Utils.logEvent("MainActivity->", "initHandler");

        // A Handler made with the default constructor uses the looper of the thread that creates
        // it, here the UI thread, so the search runs on the UI thread.
        searchHandler = new Handler() {
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                if (what == 0) {
                    String data = (String) msg.obj;
                    // Spaces around the query are dropped before searching; a query of only spaces
                    // searches for the empty string.
                    data = data.trim();
                    Utils.logEvent("MainActivity->", "handleMessage: " + data);
                    if (favoritesFragment != null)
                        favoritesFragment.searchChannels(data);

                }
            }
        };
    }

    public void hideKeyboard() {
        // Without a search view there is no window token to use, so the window is instead told to
        // keep the keyboard hidden.
        if (searchView != null)
            inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        else
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void setProgressVisible(boolean visibility) {
        // GONE rather than INVISIBLE, so the hidden spinner takes no toolbar space.
        progressSpinner.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the campaign list and adds one drawer item per campaign, titled with its name, which
     * showCampaign later matches.
     */
    class CampaignsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... arg0) {

            Utils.logEvent("MainActivity->", "CheckCapmaignsAsyncTask.doInBackground");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair(getString(R.string.api_server_param_login), getString(R.string.api_server_login)));
            nameValuePairs.add(new BasicNameValuePair(getString(R.string.api_server_param_pass), getString(R.string.api_server_pass)));

            // pobrana tre?.
            return Utils.postFormData(
                    getString(R.string.api_server_url) +
                            getString(R.string.api_get_campaigns), nameValuePairs);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    Utils.logEvent("MainActivity->", "CheckCapmaignsAsyncTask.onPostExecute jsonArray: " + jsonArray.toString());

                    int size = jsonArray.length();
                    // An empty array leaves campaigns as it was, null on a new activity, and adds
                    // no drawer items.
                    if (size != 0) {

                        campaigns = new ArrayList<>();

                        for (int i = 0; i < size; i++) {
                            JSONObject jObject = jsonArray.getJSONObject(i);

                            final Campaign campaign = new Campaign(jObject);
                            campaigns.add(campaign);

                            // add with only a title gives the item no id, so
                            // onNavigationItemSelected sends it to showCampaign.
                            navigationView.getMenu().add(campaign.getName());
                        }
                        navigationView.invalidate();
                    }

                } catch (JSONException e) {
                    Utils.logMessage("e", "MainActivity->", "CheckCapmaignsAsyncTask.onPostExecute error=" + e.toString());
                }
            } else {
                Utils.logEvent("MainActivity->", "CheckCapmaignsAsyncTask.onPostExecute result null");
            }
        }
    }

    /**
     * Runs in the background on every creation: deletes cached logos for old entries and then the
     * old rows; any exception ends the cleanup quietly.
     */
    class RemoveOldEntriesTask extends AsyncTask<Void, Void, Void> {
        List<String> oldLogoList;
        File oldLogoFile;

        @Override
        protected Void doInBackground(Void... params) {
            Utils.logEvent("MainActivity->", "RmoveOldEntryAsyncTask doInBackground");

            try {
                if (database != null) {
                    // The logo URLs are read first, so the list is taken before removeOldEntries
                    // runs.
                    oldLogoList = database.getOldLogoUrls();
                    for (String logoUrl : oldLogoList) {

                        // Only the disk cache copy is deleted; the memory cache is not touched.
                        oldLogoFile = imageLoader.getDiskCache().get(logoUrl);
                        if (oldLogoFile.exists()) {
                            boolean deleted = oldLogoFile.delete();
                            Utils.logEvent("MainActivity->", "RmoveOldEntryAsyncTask: " + logoUrl + " : " + (deleted ? "usuniety" : "nie usuniety"));
                        }
                    }
                    database.removeOldEntries();
                }
            } catch (Exception e) {
            }
            return null;
        }
    }


}
