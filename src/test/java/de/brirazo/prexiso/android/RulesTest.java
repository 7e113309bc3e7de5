/*
 * Robolectric tests of the app's rules below the screen. They cover the content provider that
 * stores a sketch's texts and deletes them with it, the order of the undo stack, finding a sketch
 * by its position, decoding, sampling and cropping pictures, and laying out a label. Each test
 * builds its own rows through addSketch and reads them back through the content resolver. None of
 * the tests starts an activity.
 */
package de.brirazo.prexiso.android;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import de.brirazo.prexiso.android.classes.JQuery;
import de.brirazo.prexiso.android.classes.SketchFunctions;
import de.brirazo.prexiso.android.classes.TextRect;
import de.brirazo.prexiso.android.database.Sketch;
import de.brirazo.prexiso.android.database.Text;
import de.brirazo.prexiso.android.undo.UndoAction;
import de.brirazo.prexiso.android.undo.UndoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application, used for the content resolver and the cache directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Inserts an empty sketch row. The tests then use the sketch's _id as the owner of texts and
     * for lookups.
     */
    private Sketch addSketch() {
        Sketch sketch = new Sketch();
        sketch.addRecord(context);
        return sketch;
    }

    /**
     * Counts texts of every sketch, so a count of 0 after deleting the only sketch proves that its
     * texts went with it.
     */
    private int textCount() {
        android.database.Cursor cursor = context.getContentResolver().query(Text.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void theProviderKeepsTextsOfASketchAndDeletesThemWithIt() {
        Sketch sketch = addSketch();
        Text text = new Text(10, 20, sketch._id);
        text.text = "A";
        // A text whose insert succeeded reports Text.DATA_SAVED.
        assertEquals(Text.DATA_SAVED, text.addRecord(context));
        text.positionX = 30;
        text.updateRecord(context);
        assertEquals(1, text.status);
        // Reads the row back by its id URI, so the test sees the stored position and not only the
        // field changed on the object.
        android.database.Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(Text.CONTENT_URI, String.valueOf(text._id)), null, null, null, null);
        cursor.moveToFirst();
        assertEquals(30, new Text(cursor).positionX);
        cursor.close();

        sketch.deleteRecord(context);
        assertEquals(0, textCount());
        // An insert under a table name that the provider does not know must throw
        // IllegalArgumentException; returning normally fails the test.
        try {
            context.getContentResolver().insert(Uri.parse("content://" + Sketch.AUTHORITY + "/Other"), new ContentValues());
            throw new AssertionError("an unknown table was served");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void undoTakesTheNewestBackAndSkipsAFailedOne() {
        final List<String> undone = new ArrayList<String>();
        // The undo stack is static and outlives other tests, so it is emptied first.
        UndoManager.clean(context);
        for (final String name : new String[]{"first", "failing", "last"}) {
            UndoManager.add(new UndoAction() {
                @Override
                public boolean undo() {
                    undone.add(name);
                    return !name.equals("failing");
                }
            });
        }
        // Two calls undo three actions. The first call takes "last". The second tries "failing",
        // which returns false, so the same call goes on to "first". That gives [last, failing,
        // first], and a third call on the empty stack returns null.
        UndoManager.undo();
        UndoManager.undo();
        assertEquals("[last, failing, first]", undone.toString());
        assertNull(UndoManager.undo());
    }

    @Test
    public void aSketchIsFoundAtItsIndexAndBack() {
        addSketch();
        Sketch second = addSketch();
        addSketch();
        // Positions count from 0 in insert order, so the second of three sketches is at 1,
        // position 3 is past the end, and an id that has no row gives -1.
        assertEquals(1, SketchFunctions.getCurrentIndex(context, second));
        assertEquals(second._id, SketchFunctions.getCurrentSketch(context, 1)._id);
        assertNull(SketchFunctions.getCurrentSketch(context, 3));
        Sketch unknown = new Sketch();
        unknown._id = 99;
        assertEquals(-1, SketchFunctions.getCurrentIndex(context, unknown));
    }

    /**
     * Writes a solid blue JPEG, then stores the EXIF orientation as a string. Every call
     * overwrites the same cache file.
     */
    private File jpeg(int width, int height, String orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context.getCacheDir(), "picture.jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return file;
    }

    @Test
    public void picturesAreSampledTurnedOnlyForOrientationSixAndCropped() throws Exception {
        File picture = jpeg(1000, 800, "3");
        // 1000 x 800 asked for at 300 x 300 comes back halved once: halving again would give 250 x
        // 200, below the size asked for.
        Bitmap sampled = JQuery.decodeSampledBitmapFromFile(picture.getPath(), 300, 300);
        assertEquals(500, sampled.getWidth());
        assertEquals(400, sampled.getHeight());
        assertNull(JQuery.decodeSampledBitmapFromFile(new File(context.getCacheDir(), "none.jpg").getPath(), 10, 10));

        SketchFunctions.compressPicture(picture);
        // After compression the width is still 1000, so orientation 3 did not swap the sides to
        // 800 x 1000.
        assertEquals(1000, JQuery.getFileDimensions(Uri.fromFile(picture).toString(), 0, 0).width());

        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The default Paint fills the left quarter of the 200 x 100 bitmap with opaque black.
        new Canvas(wide).drawRect(0, 0, 50, 100, new Paint());
        // Height 100 already fits, so only the middle columns 50 to 149 are kept and the black
        // band is cut off, leaving pixel (1, 50) transparent.
        Bitmap cropped = JQuery.scaleCenterCrop(wide, 100, 100);
        assertEquals(100, cropped.getWidth());
        assertEquals(Color.TRANSPARENT, cropped.getPixel(1, 50));

        Sketch sketch = addSketch();
        sketch.bmpUrl = "file:///gone";
        // When the picture's file does not exist, the sketch's old bmpUrl is cleared to null.
        SketchFunctions.insertPicture(context, sketch, Uri.fromFile(new File(context.getCacheDir(), "gone.jpg")));
        assertNull(sketch.bmpUrl);
    }

    @Test
    public void aLabelWrapsToItsWidthKeepsTheLinesThatFitAndIsCentred() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        TextRect rect = new TextRect(paint);
        // Ascent is negative, so descent minus ascent is the full height of one line.
        float line = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
        RectF one = rect.prepare("wall", 1000, 1000, 100, 100);
        assertEquals(100, one.centerX(), 0.01);
        assertEquals(line, one.height(), 0.01);
        // The width limit is one pixel short of "north wall", so that line breaks at the space.
        // With "west" after the newline the label has three lines, and its width is that of the
        // widest line, "north".
        RectF wrapped = rect.prepare("north wall\nwest", (int) paint.measureText("north wall") - 1, 1000, 100, 100);
        assertEquals(3 * line, wrapped.height(), 0.01);
        assertEquals(paint.measureText("north"), wrapped.width(), 0.01);
        // A height limit just over two lines drops the third line, and the two lines that are kept
        // stay centred on y 100.
        RectF cut = rect.prepare("a\nb\nc", 1000, (int) (2 * line) + 1, 100, 100);
        assertEquals(2 * line, cut.height(), 0.01);
        assertEquals(100, cut.centerY(), 0.01);
    }
}
