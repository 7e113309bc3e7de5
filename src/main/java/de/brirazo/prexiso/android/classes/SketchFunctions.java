/*
 * Static helpers that tie image files and content URIs to Sketch records and to a DrawingView.
 * compressPicture rewrites a photo file in place, and loadPicture and loadSketch hand bitmaps to
 * the view. insertPicture only stores a picture reference in the sketch's bmpUrl and saves it
 * through Sketch.updateRecord. getCurrentIndex and getCurrentSketch convert between a sketch and
 * its position when sketches are sorted by creation time. Both scan the same provider query, so
 * they agree on positions.
 */
package de.brirazo.prexiso.android.classes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import de.brirazo.prexiso.android.database.Sketch;
import de.brirazo.prexiso.android.views.DrawingView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SketchFunctions{
    /**
     * Gets a bitmap from JQuery.decodeSampledBitmapFromFile with bounds 1000 and 800, and turns it
     * upright when needed. It then encodes it as JPEG at quality 90 and overwrites the same file.
     */
    public static void compressPicture(File f){
        try {
            Bitmap b = JQuery.decodeSampledBitmapFromFile(f.getPath(),1000,800);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                // Only EXIF orientation 6 triggers a 90 degree rotation; every other value, and a
                // failed EXIF read, leaves the bitmap as decoded.
                if (orientation == 6){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
            } catch (IOException e) {
                JQuery.e(e);
            }
            // Encoding into memory first means the JPEG bytes are complete before the
            // FileOutputStream truncates the original file.
            b.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
        } catch (IOException e) {
            JQuery.e(e);
        }
    }


    public static void loadPicture(Context c,Uri path,DrawingView drawingView,Sketch _currentSketch){
        // Turns an encoded colon into a slash, so for example ".../image%3A42" becomes
        // ".../image/42" before the scheme checks.
        path = Uri.parse(path.toString().replace("%3A", "/"));
        JQuery.e("load path: "+path);
        if(path.toString().startsWith("content:/")) {
            String[] filePath = {MediaStore.Images.Media.DATA};
            // Asks the content resolver for the MediaStore DATA column, reads the file path from
            // the first row and decodes it with bounds 1400 and 1200.
            Cursor cursor = c.getContentResolver().query(path, filePath,
                    null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                File file = new File(cursor.getString(0));
                Bitmap b = JQuery.decodeSampledBitmapFromFile(file.getPath(), 1400, 1200);
                drawingView.setImageBitmap(b);
            }
            cursor.close();
        }else if(path.toString().startsWith("file://")){
            if(new File(path.getPath()).exists()){
                Bitmap b = JQuery.decodeSampledBitmapFromFile(path.getPath(), 1400, 1200);
                drawingView.setImageBitmap(b);
            }

        }

    }

    public static void loadSketch(DrawingView drawingView,Sketch _currentSketch){
        // Reads the scribble file that Sketch.getScribble names for this sketch's _id.
        File f = _currentSketch.getScribble(drawingView.getContext());
        Bitmap b = JQuery.decodeSampledBitmapFromFile(f.getPath(),1400,1200);
        drawingView.setScribble(b);
    }

    /**
     * Sets bmpUrl to the URI string, or to null when it cannot be used, and saves the change
     * through updateRecord. URIs that are neither content nor file leave the sketch unchanged and
     * unsaved.
     */
    public static void insertPicture(Context c,Sketch _sketch,Uri path){
        path = Uri.parse(path.toString().replace("%3A", "/"));
        JQuery.e("path: "+path);
        if(path.toString().startsWith("content:/")) {
            // A content URI containing "picasa" is rejected: the reference is cleared, the record
            // is saved and a long toast is shown.
            if(path.toString().contains("picasa")){
                _sketch.bmpUrl = null;
                _sketch.updateRecord(c);
                Toast.makeText(c,"Fotos aus Picasa werden nicht unterst\u00fctzt",Toast.LENGTH_LONG).show();
            }else {
                _sketch.bmpUrl = path.toString();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = c.getContentResolver().query(path, filePath,
                        null, null, null);
                cursor.moveToFirst();
                // An empty result from the resolver clears bmpUrl again before saving; otherwise
                // the URI string set above is kept.
                if (cursor.getCount() == 0) {

                    _sketch.bmpUrl = null;
                    _sketch.updateRecord(c);
                } else {
                    _sketch.updateRecord(c);
                }
                cursor.close();
            }
        }else if(path.toString().startsWith("file://")){
            if(new File(path.getPath()).exists()){
                _sketch.bmpUrl = path.toString();
                // The dimensions, with bounds 2000 and 2000, are only logged and have no effect on
                // what is stored.
                Rect dim = JQuery.getFileDimensions(_sketch.bmpUrl,2000,2000);
                JQuery.d("dimensions: "+dim.toShortString());
                _sketch.updateRecord(c);
            }else{
                _sketch.bmpUrl = null;
                _sketch.updateRecord(c);
            }
        }
    }

    /**
     * Returns the zero-based position of the sketch with the same _id in creation order, or -1 if
     * none matches. DataProvider.query caps results at LIMIT (100), so a sketch beyond the first
     * 100 also yields -1.
     */
    public static int getCurrentIndex(Context c,Sketch _currentSketch) {
        Cursor cursor = c.getContentResolver().query(Sketch.CONTENT_URI, null, null, null, Sketch.Columns.CREATED + " ASC");
        int counter = 0;
        while(cursor.moveToNext()){
            Sketch s = new Sketch(cursor);
            if(_currentSketch._id == s._id){
                cursor.close();
                return counter;
            }else{
                counter ++;
            }
        }
        cursor.close();
        return -1;
    }


    /**
     * The inverse of getCurrentIndex. For example, index 2 returns the third-oldest sketch. A
     * negative index, or one past the rows returned, gives null.
     */
    public static Sketch getCurrentSketch(Context c,int currentIndex){
        Cursor cursor = c.getContentResolver().query(Sketch.CONTENT_URI, null, null, null, Sketch.Columns.CREATED + " ASC");
        int counter = 0;
        while(cursor.moveToNext()){
            Sketch s = new Sketch(cursor);
            if(currentIndex == counter){
                cursor.close();
                return s;
            }else{
                counter ++;
            }
        }
        cursor.close();
        return null;
    }
}
