package com.ixralix.peacockgallery;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixralix.peacockgallery.music.MusicLibrary;
import com.ixralix.peacockgallery.music.MusicTrack;
import com.ixralix.peacockgallery.render.GalleryView;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Shows the photos of the tag named by the "tag" extra as a slideshow to a random track, and the
 * track's credits image once the slideshow is over.
 */
public class SlideshowActivity extends AppCompatActivity {
    /** Frames GLSurfaceView draws each second: the display's usual refresh rate. */
    static final int FRAMES_PER_SECOND = 60;
    /** GalleryView's frames per photo: two 30-frame halves shown and two 22-frame turns. */
    static final int FRAMES_PER_PHOTO = 2 * 30 + 2 * 22;

    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMatrix * aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    // The photo fills the square but for a border of the frame texture.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uPhoto;\n"
            + "uniform sampler2D uFrame;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vec2 inner = (vTexCoord - 0.05) / 0.9;\n"
            + "  if (inner.x < 0.0 || inner.x > 1.0 || inner.y < 0.0 || inner.y > 1.0) {\n"
            + "    gl_FragColor = texture2D(uFrame, vTexCoord);\n"
            + "  } else {\n"
            + "    gl_FragColor = texture2D(uPhoto, inner);\n"
            + "  }\n"
            + "}\n";

    GalleryView galleryView;
    MediaPlayer player;
    private String creditsPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MusicLibrary library = new MusicLibrary();
        MusicTrack track = library.tracks.get(library.random.nextInt(library.tracks.size()));
        LinkedList<String> photos;
        try {
            photos = TagManager.getInstance().randomPaths(getIntent().getStringExtra("tag"),
                    track.length * FRAMES_PER_SECOND / FRAMES_PER_PHOTO + 1);
        } catch (Exception e) {
            photos = new LinkedList<>();
        }
        if (photos.isEmpty()) {
            Toast.makeText(this, R.string.no_photos_for_tag, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        creditsPath = track.creditsPath;
        galleryView = new GalleryView(this, photos, VERTEX_SHADER, FRAGMENT_SHADER);
        // Called on the GL thread after the last frame.
        galleryView.setOnOver(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showCredits();
                    }
                });
            }
        });
        GLSurfaceView surfaceView = new GLSurfaceView(this);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(galleryView);
        setContentView(surfaceView);

        player = new MediaPlayer();
        try {
            player.setDataSource(track.musicPath);
            player.prepare();
            player.start();
        } catch (IOException e) {
            // the slideshow goes on without music
        }
    }

    private void showCredits() {
        player.stop();
        ImageView credits = new ImageView(this);
        credits.setImageBitmap(BitmapFactory.decodeFile(creditsPath));
        setContentView(credits);
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }
}
