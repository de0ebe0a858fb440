/*
 * Exercises the JavaScript bridge that MainLauncherActivity registers on its WebView under the
 * name "accessor", calling its methods as the asset pages would and checking both the page the
 * WebView ends up on and the JSON text returned. Setup clears the static state shared between
 * tests: the TagManager singleton, App's store and pending items, and WorkerService's running
 * flag. Storage permission and EULA acceptance must be set before launch(), because the launcher
 * picks its first page while the activity is being set up. photo() registers and tags files in a
 * temporary folder, and tiles() reduces the JSON answers to short text for comparison.
 */
package com.ixralix.peacockgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.ixralix.peacockgallery.db.ImageDatabase.TagType;
import com.ixralix.peacockgallery.service.WorkerService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;

/** The pages' part, played by calling the accessor object the launcher handed its WebView. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Prefix of every asset URL the WebView loads; page() cuts it off so tests compare bare names
     * such as "index.html".
     */
    private static final String PAGES = "file:///android_asset/";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private MainLauncherActivity activity;
    private WebView webView;

    /**
     * These are statics, so without this reset a test would see photos, cached answers and
     * indexing state left by an earlier one.
     */
    @Before
    public void setUp() {
        TagManager.instance = null;
        App.getStore().clear();
        App.consumePending();
        running(false);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reflection sets the private static flag, letting a test put the launcher in the indexing or
     * finished state without running the service.
     */
    private static void running(boolean flag) {
        ReflectionHelpers.setStaticField(WorkerService.class, "running", flag);
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * setup() runs the activity through create, start and resume, so the first page is already
     * chosen when the interface is read; each call replaces the activity and webView fields.
     */
    private JsBridge launch() {
        activity = Robolectric.buildActivity(MainLauncherActivity.class).setup().get();
        webView = activity.findViewById(R.id.webviewid);
        return (JsBridge) shadowOf(webView).getJavascriptInterface("accessor");
    }

    private String page() {
        // Idling the main looper first lets queued UI work run, so the URL read is the latest page
        // and not the one before it.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl().substring(PAGES.length());
    }

    private JsBridge gallery() {
        grant();
        AppPrefs.getInstance().acceptEula();
        JsBridge accessor = launch();
        assertEquals("index.html", page());
        return accessor;
    }

    private String photo(String name, int year, TagType type, String tag) throws Exception {
        File file = folder.newFile(name);
        // GregorianCalendar months start at 0, so 2 means March; every photo therefore lands on
        // March 15 at 10:30 of the given year, which is what the date tab groups by.
        file.setLastModified(new GregorianCalendar(year, 2, 15, 10, 30).getTimeInMillis());
        // Asserted so a refused registration fails here instead of later showing up as an empty
        // tab.
        assertTrue(TagManager.getInstance().addImage(file.getPath(), 7L));
        TagManager.getInstance().tagFile(file.getPath(), type, tag);
        return file.getPath();
    }

    /** "tag=file tag=file ..." in the order given. */
    private static String tiles(String json) throws Exception {
        // Each element is an object with "tag" and "path"; only the file name is kept. For
        // example, [{"tag":"beach","path":"/tmp/x/a.jpg"}] gives "beach=a.jpg", and "[]" gives "".
        JSONArray array = new JSONArray(json);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            text.append(i > 0 ? " " : "").append(array.getJSONObject(i).getString("tag")).append('=')
                    .append(new File(array.getJSONObject(i).getString("path")).getName());
        }
        return text.toString();
    }

    @Test
    public void launchShowsLicenceWithoutEulaOrAccess() {
        // Without storage access the licence page shows even after the EULA is accepted, as the
        // second launch checks.
        launch();
        assertEquals("firsttime.html", page());
        AppPrefs.getInstance().acceptEula();
        launch();
        assertEquals("firsttime.html", page());
    }

    @Test
    public void acceptAsksAccessThenStartsIndexing() {
        JsBridge accessor = launch();
        // next() on the licence page asks for storage access with request code 2; the EULA stays
        // unaccepted until the permission result arrives.
        accessor.next();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(AppPrefs.getInstance().isEulaAccepted());
        grant();
        // The grant is made on the shadow beforehand and the result arrays are left empty; after
        // this call the EULA is accepted, TagService is started and not_ready.html is loaded.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertTrue(AppPrefs.getInstance().isEulaAccepted());
        assertEquals(TagService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("not_ready.html", page());
    }

    @Test
    public void notReadyMovesOnOnceIndexingStopped() {
        grant();
        AppPrefs.getInstance().acceptEula();
        running(true);
        JsBridge accessor = launch();
        assertEquals("not_ready.html", page());
        // The first-time dialog flag answers true once and then false.
        assertTrue(accessor.shouldShowFirstTimeDialog());
        assertFalse(accessor.shouldShowFirstTimeDialog());
        assertEquals(0L, accessor.getProgress());
        // While indexing runs, next() keeps not_ready.html; once the flag is cleared it moves to
        // index.html.
        accessor.next();
        assertEquals("not_ready.html", page());
        running(false);
        accessor.next();
        assertEquals("index.html", page());
    }

    @Test
    public void eachTabListsItsTagsWithAPhoto() throws Exception {
        JsBridge accessor = gallery();
        photo("a.jpg", 2019, TagType.REGULAR, "beach");
        photo("b.jpg", 2020, TagType.LOCATION, "haifa");
        photo("c.jpg", 2020, TagType.ALBUM, "trip");
        assertEquals("beach=a.jpg", tiles(accessor.topPhotos(0, 0, 10)));
        // Tab 1 is the date tab: the month first, then years with the newest first. b and c share
        // March 2020, so the file picked for "march" and "2020" is not fixed, hence the pattern.
        assertTrue(tiles(accessor.topPhotos(1, 0, 10)).matches("march=\\w.jpg 2020=[bc].jpg 2019=a.jpg"));
        assertEquals("haifa=b.jpg", tiles(accessor.topPhotos(2, 0, 10)));
        assertEquals("trip=c.jpg", tiles(accessor.topPhotos(4, 0, 10)));
    }

    @Test
    public void tagPhotosHaveDateTextAndLoseMissingFiles() throws Exception {
        JsBridge accessor = gallery();
        String a = photo("a.jpg", 2020, TagType.REGULAR, "beach");
        // b is tagged and then deleted, so listing the tag must skip it and also drop it from
        // TagManager's stored paths.
        new File(photo("b.jpg", 2020, TagType.REGULAR, "beach")).delete();
        // Inside a tag, each photo's "tag" text is its modification time formatted like this.
        String date = DateFormat.format("dd/MM/yyyy HH:mm:ss", new File(a).lastModified()).toString();
        assertEquals(date + "=a.jpg", tiles(accessor.getPhotosForTag("beach", 0, 200)));
        assertEquals(Arrays.asList(a), TagManager.getInstance().getAllPaths());
    }

    @Test
    public void searchByPrefixAlsoInHebrew() throws Exception {
        JsBridge accessor = gallery();
        photo("a.jpg", 2020, TagType.REGULAR, "beach");
        photo("b.jpg", 2020, TagType.REGULAR, "forest");
        assertEquals("beach=a.jpg", tiles(accessor.searchPhotos("bea", 0, 10)));
        assertEquals("[]", accessor.searchPhotos("zzz", 0, 10));
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally; under Hebrew the beach tag
        // is expected to be shown and matched as the Hebrew text asserted below.
        Locale.setDefault(new Locale("he"));
        try {
            assertEquals("חוף=a.jpg", tiles(accessor.searchPhotos("חו", 0, 10)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void favouritesAddRemoveAndTab() throws Exception {
        JsBridge accessor = gallery();
        String a = photo("a.jpg", 2020, TagType.REGULAR, "beach");
        assertEquals("[]", accessor.topPhotos(5, 0, 10));
        accessor.addFavorite(a);
        // This path was never registered, so isFavorite stays false for it.
        accessor.addFavorite("/gone.jpg");
        assertTrue(accessor.isFavorite(a));
        assertFalse(accessor.isFavorite("/gone.jpg"));
        assertEquals("favorites=a.jpg", tiles(accessor.topPhotos(5, 0, 10)));
        accessor.removeFavorite(a);
        assertFalse(accessor.isFavorite(a));
        assertEquals("[]", accessor.topPhotos(5, 0, 10));
    }

    @Test
    public void backFlagsRefreshOnceAndPageClearsHistoryAndExits() {
        JsBridge accessor = gallery();
        // Two history entries let back go back a page instead of leaving; needsRefresh then reads
        // true once and false after.
        shadowOf(webView).pushEntryToHistory(PAGES + "index.html");
        shadowOf(webView).pushEntryToHistory(PAGES + "index.html#tag:beach");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(accessor.needsRefresh());
        assertFalse(accessor.needsRefresh());
        accessor.clearHistory();
        // Idles the looper so the history clear has run before it is checked.
        page();
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        accessor.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchStateReadByPage() throws Exception {
        JsBridge accessor = gallery();
        View.OnTouchListener touch = shadowOf(webView).getOnTouchListener();
        touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(accessor.getClickState());
        // After the press is held for 150 ms, the selected state reads true once and then false.
        Thread.sleep(150);
        assertTrue(accessor.getSelectedState());
        assertFalse(accessor.getSelectedState());
        accessor.setActive(true);
        // While the page is active, the listener consumes ACTION_UP and returns true.
        assertTrue(touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0)));
        accessor.setActive(false);
        accessor.setSelectionMode(false);
        assertFalse(accessor.getClickState());
        touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 20 px move after the press leaves neither a click nor a selection.
        touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 12, 0));
        assertFalse(accessor.getClickState());
        assertFalse(accessor.getSelectedState());
    }

    @Test
    public void cachedAnswersRefreshAfterStoreClear() throws Exception {
        JsBridge accessor = gallery();
        photo("a.jpg", 2020, TagType.REGULAR, "beach");
        // Answers are cached: adding b leaves the tab's JSON unchanged until App.getStore() is
        // cleared.
        String first = accessor.topPhotos(0, 0, 10);
        photo("b.jpg", 2020, TagType.REGULAR, "forest");
        assertEquals(first, accessor.topPhotos(0, 0, 10));
        App.getStore().clear();
        assertTrue(tiles(accessor.topPhotos(0, 0, 10)).contains("forest=b.jpg"));
    }
}
