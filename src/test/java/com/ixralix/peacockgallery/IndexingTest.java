/*
 * Robolectric tests that drive indexing as the launcher does. The page's next call starts
 * TagService, runStartedService builds that service and waits for its worker thread, and the
 * assertions then read TagManager, App's store, AppPrefs and the posted notifications. Helpers
 * write small JPEGs with chosen EXIF fields into the camera folder and set the battery level
 * through the sticky broadcast. Other tests call AppPrefs, TagManager and HeatMap directly.
 */
package com.ixralix.peacockgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.os.BatteryManager;
import android.webkit.WebView;

import com.ixralix.peacockgallery.db.ImageDatabase;
import com.ixralix.peacockgallery.db.PhotoRecord;
import com.ixralix.peacockgallery.heatmap.HeatMap;
import com.ixralix.peacockgallery.heatmap.HeatPoint;
import com.ixralix.peacockgallery.metadata.PhotoMetadata;
import com.ixralix.peacockgallery.service.WorkerService;
import com.ixralix.peacockgallery.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** The indexing service, tagging, albums and photo metadata, run as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
public class IndexingTest {
    private Application app;
    private File camera;

    @Before
    public void setUp() {
        // Clears the TagManager singleton so that no test sees photos added by an earlier one.
        TagManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        // The indexing code reads and writes shared storage, so both storage permissions are
        // granted first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera = new File(StoragePaths.getCameraFolder());
        camera.mkdirs();
    }

    /**
     * Writes an 8x8 JPEG, then adds the given EXIF fields; a null date, a null description or a
     * false gps leaves that field out.
     */
    static File jpeg(File dir, String name, String date, String description, boolean gps) throws Exception {
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // Seeds one pixel from the name, so files with different names have different contents.
        image.setRGB(1, 1, name.hashCode());
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        if (null != date) {
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
        }
        if (null != description) {
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description);
        }
        if (gps) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "32/1,4/1,48/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "34/1,46/1,48/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        }
        // EXIF values set above reach the file only here.
        exif.saveAttributes();
        return file;
    }

    private void battery(int level) {
        // Scale 100 makes the level read back as that percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static WebView launch() {
        // setup runs the activity through create, start and resume, and the WebView with id
        // webviewid is returned.
        return Robolectric.buildActivity(MainLauncherActivity.class).setup().get().findViewById(R.id.webviewid);
    }

    /** Accepts the first page, as the page's button does, and runs the service that it starts. */
    private ServiceController<TagService> acceptAndIndex() throws Exception {
        ((JsBridge) shadowOf(launch()).getJavascriptInterface("accessor")).next();
        // The page's next call is expected to have asked for the service, which the test must now
        // run itself.
        return runStartedService();
    }

    /** Android's part: creates the service that the app asked for and lets its run end. */
    private ServiceController<TagService> runStartedService() throws Exception {
        // Fails the test when nothing asked for a service.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        ServiceController<TagService> service = Robolectric.buildService(TagService.class, started).create().startCommand(0, 1);
        // Waits at most 600 × 100 ms, which is one minute, for the worker thread to clear the
        // running flag.
        for (int i = 0; i < 600 && WorkerService.isRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(WorkerService.isRunning());
        return service;
    }

    @Test
    public void firstRunIndexesTagsAndBuildsAlbums() throws Exception {
        for (int i = 0; i < 8; i++) {
            // Eight photos a minute apart on one day, from 10:00 to 10:07.
            jpeg(camera, "IMG_" + i + ".JPG", "2024:05:10 10:0" + i + ":00", null, false);
        }
        // A ninth photo three days later, which the album built from the eight does not include.
        jpeg(camera, "later.jpg", "2024:05:13 18:00:00", null, false);
        // This entry must be gone after the run, which shows the run empties App's store.
        App.getStore().put(1, "cached", 6);
        ServiceController<TagService> service = acceptAndIndex();

        TagManager tags = TagManager.getInstance();
        assertEquals(9, tags.countImages());
        assertTrue(tags.getPendingPhotos().isEmpty());
        assertEquals(9, tags.getPhotosForTag("2024", 0, 100).size());
        assertFalse(tags.topPhotos(ImageDatabase.TagType.REGULAR, 0, 10).isEmpty());
        Photo album = tags.topPhotos(ImageDatabase.TagType.ALBUM, 0, 10).getFirst();
        // The first album holds the eight same-day photos and not the later one.
        assertEquals(8, tags.getPhotosForTag(album.tag, 0, 100).size());
        assertNull(App.getStore().get(1));
        // The foreground notification id the service is expected to use for indexing.
        assertEquals(7203, shadowOf(service.get()).getLastForegroundNotificationId());
        // False only when markHeatMap followed markFinished, so the run both finished and built
        // albums.
        assertFalse(AppPrefs.getInstance().isRefreshDue());
        // The run marked its stop time within the last minute.
        assertTrue(AppPrefs.getInstance().secondsSinceStop() < 60);
    }

    @Test
    public void storesExifDatePlacesAndTextOrFileTime() throws Exception {
        Geocoder geocoder = new Geocoder(app, Locale.ENGLISH);
        Address address = new Address(Locale.ENGLISH);
        address.setLocality("Tel Aviv");
        address.setAdminArea("Tel Aviv");
        address.setCountryName("Israel");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // Puts the stubbed Geocoder into PhotoMetadata's static field, so getLocationTags gets the
        // Tel Aviv address.
        ReflectionHelpers.setStaticField(PhotoMetadata.class, "geocoder", geocoder);
        File rich = jpeg(camera, "rich.jpg", "2023:07:04 12:30:00", "Sunset over the sea", true);
        File plain = new File(camera, "plain.jpg");
        // Written without EXIF, so its taken date comes from the file time.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        acceptAndIndex();

        TagManager tags = TagManager.getInstance();
        PhotoRecord stored = tags.getAllPhotos().get(0).path.equals(rich.getPath())
                ? tags.getAllPhotos().get(0) : tags.getAllPhotos().get(1);
        // Parsed in the default time zone, as getTakenDate reads EXIF dates.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2023:07:04 12:30:00").getTime(), stored.takenDate);
        // The EXIF description comes back as the photo's thumbnail text.
        assertEquals("Sunset over the sea", tags.getPhotosForTag("2023", 0, 10).get(0).thumbnail);
        assertEquals(1, tags.getPhotosForTag("july", 0, 10).size());
        assertEquals(1, tags.getPhotosForTag("tel aviv", 0, 10).size());
        assertEquals(1, tags.getPhotosForTag("israel", 0, 10).size());
        // Locality and region are both "Tel Aviv", so the duplicate is dropped and two place tags
        // remain: Tel Aviv and Israel.
        assertEquals(2, tags.topPhotos(ImageDatabase.TagType.LOCATION, 0, 10).size());
        PhotoRecord other = tags.getAllPhotos().get(0).path.equals(plain.getPath())
                ? tags.getAllPhotos().get(0) : tags.getAllPhotos().get(1);
        // Without an EXIF date, the stored taken date equals the file's last-modified time.
        assertEquals(plain.lastModified(), other.takenDate);
    }

    @Test
    public void stopsOnLowBatteryOrTooMuchUse() throws Exception {
        battery(80);
        // The service is created but never started, so validate and shouldStop are called
        // directly.
        TagService service = Robolectric.buildService(TagService.class).create().get();
        assertTrue(service.validate(null));
        battery(55);
        // Starting from 80, the run still goes on at 55 but stops at 54.
        assertFalse(service.shouldStop());
        battery(54);
        assertTrue(service.shouldStop());
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Stopping on battery posts this notification id.
        assertNotNull(shadowOf(manager).getNotification(7609));

        battery(20);
        service.validate(null);
        // After a new validate at 20 the run does not stop, so the limit follows the level read
        // during validate.
        assertFalse(service.shouldStop());
        for (int i = 0; i < 41; i++) {
            File file = new File(camera, "f" + i + ".jpg");
            new FileWriter(file).append("x").close();
            // Adds 41 images, which the test expects to trigger a stop for too much use.
            TagManager.getInstance().addImage(file.getPath(), (long) i + 1);
        }
        assertTrue(service.shouldStop());
        // Stopping for too much use posts a different notification id than stopping on battery.
        assertNotNull(shadowOf(manager).getNotification(7603));
    }

    @Test
    public void failedAddEndsTheRunWithoutFinishingIt() throws Exception {
        File bad = jpeg(camera, "bad.jpg", null, null, true);
        ExifInterface exif = new ExifInterface(bad.getPath());
        // A latitude of 95 degrees lies outside the valid ±90 range, so adding this photo fails.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "95/1,0/1,0/1");
        exif.saveAttributes();
        acceptAndIndex();

        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The failed add posts this notification id.
        assertNotNull(shadowOf(manager).getNotification(7608));
        // A failed run never marks itself finished, so the refresh stays due.
        assertTrue(AppPrefs.getInstance().isRefreshDue());
    }

    @Test
    public void launchRescansAfterAnHourAndPauseClearsStore() throws Exception {
        AppPrefs.getInstance().acceptEula();
        // After the EULA is accepted, launching loads the main page and starts an indexing run at
        // once.
        assertEquals("file:///android_asset/index.html", shadowOf(launch()).getLastLoadedUrl());
        runStartedService();

        App.getStore().put(1, "cached", 6);
        Robolectric.buildActivity(MainLauncherActivity.class).setup().pause();
        // The second launch comes right after the first run marked its stop, so no new service is
        // started.
        assertNull(shadowOf(app).getNextStartedService());
        // Pausing the launcher empties App's store.
        assertNull(App.getStore().get(1));
    }

    @Test
    public void interruptedFirstRunStaysDueUntilAlbumsFollowIt() {
        AppPrefs prefs = AppPrefs.getInstance();
        // With "finished" still false, markHeatMap stores false for "heatmap", so the refresh
        // stays due.
        prefs.markHeatMap();
        assertTrue(prefs.isRefreshDue());
        // markFinished sets "finished" and resets "heatmap", so the refresh is still due.
        prefs.markFinished();
        assertTrue(prefs.isRefreshDue());
        // Now "finished" is true and markHeatMap copies it into "heatmap", so the refresh is no
        // longer due.
        prefs.markHeatMap();
        assertFalse(prefs.isRefreshDue());
    }

    @Test
    public void unreadablePhotoStaysPending() throws Exception {
        File file = jpeg(camera, "gone.jpg", null, null, false);
        TagManager tags = TagManager.getInstance();
        tags.addImage(file.getPath(), 7L);
        // The file is deleted after it is added, so tagImage cannot read it.
        file.delete();
        // The failed tagImage returns false, and the photo stays among the pending ones.
        assertFalse(tags.tagImage(file.getPath(), tags.getPendingPhotos().get(0).id));
        assertEquals(1, tags.getPendingPhotos().size());
    }

    @Test
    public void clustersIncludeTheLastBucket() throws Exception {
        List<HeatPoint> points = new ArrayList<>();
        long day = 86400000L;
        // A single point three days before the group does not form the first cluster.
        points.add(new HeatPoint(100 * day, "early"));
        for (int i = 0; i < 8; i++) {
            // Eight points a few milliseconds apart on day 103 form the first cluster, in order.
            points.add(new HeatPoint(103 * day + i, "p" + i));
        }
        assertEquals(Arrays.asList("p0", "p1", "p2", "p3", "p4", "p5", "p6", "p7"),
                new HeatMap(points).getClusters().getFirst());
        for (int i = 0; i < 12; i++) {
            // Twelve points at time 0 are added, and the cluster count is still one.
            points.add(new HeatPoint(0, "undated" + i));
        }
        assertEquals(1, new HeatMap(points).getClusters().size());
    }
}
