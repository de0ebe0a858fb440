/*
 * Checks the slideshow screen that the bridge's playSlideshow opens: tagged photos play to music,
 * each photo is drawn, and the show ends on a credits image, while a tag without photos closes
 * with a toast. The test thread calls the GalleryView's GL callbacks directly, so the frame count
 * is exact, and ShadowMediaPlayer needs media info for every track path before playback. The last
 * test checks MatrixSet rotation on its own.
 */
package com.ixralix.peacockgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.Matrix;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ixralix.peacockgallery.db.ImageDatabase;
import com.ixralix.peacockgallery.engine.MatrixSet;
import com.ixralix.peacockgallery.engine.Texture;
import com.ixralix.peacockgallery.music.MusicLibrary;
import com.ixralix.peacockgallery.music.MusicTrack;
import com.ixralix.peacockgallery.render.GalleryView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Resetting the singleton keeps photos registered by another test out of the slideshow.
        TagManager.instance = null;
    }

    // the gallery page's call, then Android's start of the screen it asks for
    private SlideshowActivity start(String tag) {
        WebView webView = Robolectric.buildActivity(MainLauncherActivity.class).setup().get().findViewById(R.id.webviewid);
        ((JsBridge) shadowOf(webView).getJavascriptInterface("accessor")).playSlideshow(tag);
        // playSlideshow only requests the screen; Robolectric records the intent, and the activity
        // is then built from it here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
    }

    @Test
    public void showsTagPhotosToMusicThenCredits() throws Exception {
        TagManager tags = TagManager.getInstance();
        for (int i = 0; i < 3; i++) {
            File photo = folder.newFile("photo" + i + ".jpg");
            // 86400000 ms is one day, so the photos are dated 100, 101 and 102 days after the
            // epoch.
            photo.setLastModified(86400000L * (100 + i));  // days apart, so randomPaths takes all
            tags.addImage(photo.getPath(), (long) i);
            tags.tagFile(photo.getPath(), ImageDatabase.TagType.REGULAR, "beach");
        }
        for (MusicTrack track : new MusicLibrary().tracks) {
            // Gives each track a 1000 ms duration with no preparation delay, so the shadow player
            // can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.musicPath),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        SlideshowActivity activity = start("beach");
        assertTrue(activity.player.isPlaying());

        // the GL thread's calls
        GalleryView slideshow = activity.galleryView;
        // The private renderer is read by reflection so each frame's current texture id can be
        // recorded.
        Object renderer = ReflectionHelpers.getField(slideshow, "renderer");
        slideshow.onSurfaceCreated(null, null);
        slideshow.onSurfaceChanged(null, 1280, 720);
        ViewGroup content = activity.findViewById(android.R.id.content);
        Set<Integer> shown = new HashSet<>();
        int frames = 0;
        // Runs until the credits ImageView replaces the content's first child; the 1000-frame cap
        // makes a stalled show fail instead of hanging.
        while (!(content.getChildAt(0) instanceof ImageView) && frames < 1000) {
            slideshow.onDrawFrame(null);
            frames++;
            Texture photo = ReflectionHelpers.getField(renderer, "currentPhoto");
            if (photo != null) shown.add(photo.id);
        }

        // 3 photos shown 2 * 30 frames each, with two turns of 2 * 22 frames between them
        assertEquals(3 * 60 + 2 * 44, frames);
        assertEquals(3, shown.size());
        // The music is stopped by the time the credits appear.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.player).getState());
        ImageView credits = (ImageView) content.getChildAt(0);
        String path = shadowOf(((BitmapDrawable) credits.getDrawable()).getBitmap())
                .getCreatedFromPath();
        // The credits bitmap must be decoded from an existing file whose name ends with
        // "_credits.png".
        assertTrue(path, path.endsWith("_credits.png") && new File(path).exists());
    }

    @Test
    public void tagWithoutPhotosFinishesWithMessage() {
        SlideshowActivity activity = start("nothing");

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.no_photos_for_tag),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationTurnsViewProjectionOfCopyOnly() {
        MatrixSet scene = new MatrixSet();
        Matrix.setIdentityM(scene.projection, 0);
        Matrix.setIdentityM(scene.view, 0);
        MatrixSet turned = scene.copy();

        // The axis (0, 2, 0) is treated as the y axis, and 90 degrees about y takes (1, 0, 0) to
        // (0, 0, -1); scene's view staying identity shows that the copy does not share its arrays.
        turned.rotation(0.0f, 2.0f, 0.0f, 90.0f);  // axes come unnormalized

        float[] point = new float[4];
        Matrix.multiplyMV(point, 0, turned.viewProjection, 0, new float[] {1, 0, 0, 1}, 0);
        assertArrayEquals(new float[] {0, 0, -1, 1}, point, 1e-5f);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        assertArrayEquals(identity, scene.view, 0.0f);
    }
}
