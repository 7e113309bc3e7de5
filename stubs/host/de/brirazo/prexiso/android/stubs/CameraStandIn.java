/*
 * Stand-in for the camera app, a host program. It answers the app's ACTION_IMAGE_CAPTURE request as
 * a camera app does: writes a JPEG picture, with the EXIF orientation given, to the EXTRA_OUTPUT
 * URI, and returns RESULT_OK to the activity.
 */
package de.brirazo.prexiso.android.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

public class CameraStandIn {
    /**
     * Takes a width x height picture, blue with a red square in its top-left corner, for the
     * request that the activity started last. Returns the request.
     */
    public static ShadowActivity.IntentForResult takePicture(Activity activity, int width, int height, int orientation)
            throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            throw new IllegalStateException("No picture was asked for");
        }
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, width / 4, width / 4, red);
        File jpeg = File.createTempFile("camera", ".jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        OutputStream target = activity.getContentResolver().openOutputStream(output);
        target.write(Files.readAllBytes(jpeg.toPath()));
        target.close();
        jpeg.delete();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        return request;
    }
}
