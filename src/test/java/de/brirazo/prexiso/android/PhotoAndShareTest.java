/*
 * Robolectric tests that a camera picture becomes the sketch background, stored turned and shown
 * again on reopening. They also check that the mail and gallery actions share the rendered sketch
 * as an image file.
 */
package de.brirazo.prexiso.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import de.brirazo.prexiso.android.database.Sketch;
import de.brirazo.prexiso.android.stubs.CameraStandIn;
import de.brirazo.prexiso.android.stubs.MediaStoreStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoAndShareTest extends ScreenTestSupport {
    @Test
    public void aPhotoBecomesTheTurnedBackgroundAndShowsAgainOnReopening() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.register();
        start();
        clickTool(R.id.textPhoto);
        // A 400 by 300 picture answers the camera request, which is expected to carry request code
        // 1337.
        ShadowActivity.IntentForResult request = CameraStandIn.takePicture(activity, 400, 300, 6);
        settle();
        assertEquals(1337, request.requestCode);
        File picture = new File(Environment.getExternalStorageDirectory(), "Prexiso/1_background.jpg");
        // The camera was told to write into the media row that maps to Prexiso/1_background.jpg on
        // external storage.
        assertEquals(picture, media.file(request.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        Bitmap stored = BitmapFactory.decodeFile(picture.getPath());
        // Width and height swapped from 400 x 300 to 300 x 400 show that the stored picture was
        // turned a quarter.
        assertEquals(300, stored.getWidth());
        assertEquals(400, stored.getHeight());
        // Turned clockwise: the red corner of the picture is now at the top right.
        assertTrue(Color.red(stored.getPixel(280, 20)) > 200 && Color.blue(stored.getPixel(280, 20)) < 60);
        assertEquals(Uri.fromFile(picture).toString(), currentSketch().bmpUrl);
        View drawing = view(R.id.drawingView);
        assertBlue(render(drawing).getPixel(drawing.getWidth() / 2, drawing.getHeight() / 2));
        controller.pause().stop().destroy();

        // Pointing sketchId at 1 before start reopens this sketch, whose background must show
        // again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("sketchId", 1).apply();
        start();
        drawing = view(R.id.drawingView);
        assertBlue(render(drawing).getPixel(drawing.getWidth() / 2, drawing.getHeight() / 2));
    }

    private static void assertBlue(int pixel) {
        // Blue above 200 and red below 60 leave room for JPEG colour drift.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }

    private Sketch currentSketch() {
        // Takes the first row of the sketch table as the current sketch.
        android.database.Cursor cursor = activity.getContentResolver().query(Sketch.CONTENT_URI, null, null, null, null);
        cursor.moveToFirst();
        Sketch sketch = new Sketch(cursor);
        cursor.close();
        return sketch;
    }

    @Test
    public void mailSendsTheRenderedSketchAsJpeg() {
        start();
        stroke(50, 100, 250, 100);
        menu(R.id.action_share_mail);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is 1.jpg in the app's files directory.
        assertEquals(Uri.fromFile(new File(activity.getFilesDir(), "1.jpg")), stream);
        Bitmap image = BitmapFactory.decodeFile(stream.getPath());
        assertEquals(view(R.id.texterView).getWidth(), image.getWidth());
        // Low red at a point on the black stroke shows that the stroke is in the image, not just
        // the white background.
        assertTrue(Color.red(image.getPixel(150, 100)) < 60);
    }

    @Test
    public void galleryStoresTheRenderedSketchAndOpensIt() {
        MediaStoreStandIn media = MediaStoreStandIn.register();
        start();
        stroke(50, 100, 250, 100);
        menu(R.id.action_share_gallery);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The opened URI must be a row in the registered media store.
        assertNotNull(media.row(view.getData()));
        Bitmap image = BitmapFactory.decodeFile(media.file(view.getData()).getPath());
        // The stored image is as high as texterView and again shows the stroke.
        assertEquals(view(R.id.texterView).getHeight(), image.getHeight());
        assertTrue(Color.red(image.getPixel(150, 100)) < 60);
    }
}
