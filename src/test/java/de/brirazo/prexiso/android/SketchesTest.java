/*
 * Screen tests of moving between sketches. They check the title "Project i/n", the up button
 * asking to add a sketch past the last one, the down button stopping at the first, deleting a
 * sketch with its texts and scribble file, and reopening the stored sketch after a restart.
 */
package de.brirazo.prexiso.android;

import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;

import de.brirazo.prexiso.android.database.Sketch;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SketchesTest extends ScreenTestSupport {
    /**
     * Counts every sketch row in the provider.
     */
    private int sketchCount() {
        Cursor cursor = activity.getContentResolver().query(Sketch.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Only valid when the last sketch is shown, because only there does up ask to add one.
     */
    private void addSketch() {
        click(R.id.buttonUp);
        assertEquals("Do you want to add another project?", shadowOf(dialog()).getTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aFirstStartCreatesASketchAndAStoredOneOpensAgain() {
        start();
        assertEquals("Project 1/1", title());
        assertEquals(1, sketchCount());
        // On the first sketch, down is disabled.
        assertFalse(view(R.id.buttonDown).isEnabled());
        controller.pause().stop().destroy();
        start();
        // A second start reuses the stored sketch and does not add one.
        assertEquals(1, sketchCount());
        addSketch();
        addSketch();
        click(R.id.buttonDown);
        assertEquals("Project 2/3", title());
        controller.pause().stop().destroy();

        start();
        // After the restart, the second of three sketches is open again, and the preference holds
        // 2 for it.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sketchId", -1));
        assertEquals("Project 2/3", title());
        assertEquals(3, sketchCount());
    }

    @Test
    public void upAsksAtTheLastAndDownStopsAtTheFirst() {
        start();
        click(R.id.buttonUp);
        // Answering no adds nothing.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Project 1/1", title());
        assertEquals(1, sketchCount());
        // Back cancels the dialog like no, and the sketch shown still takes texts.
        click(R.id.buttonUp);
        dialog().cancel();
        settle();
        enterText("Hall");
        assertEquals(1, texts().size());

        addSketch();
        assertEquals("Project 2/2", title());
        assertTrue(view(R.id.buttonDown).isEnabled());
        click(R.id.buttonDown);
        assertEquals("Project 1/2", title());
        // Down on the first sketch leaves the title unchanged.
        click(R.id.buttonDown);
        assertEquals("Project 1/2", title());
        click(R.id.buttonUp);
        assertEquals("Project 2/2", title());
    }

    @Test
    public void deleteWithNoTextSelectedDeletesTheSketchAfterAsking() throws Exception {
        start();
        addSketch();
        // A Sketch with _id 2 is built only to learn the second sketch's scribble path. The empty
        // file created there lets the test see the delete remove it.
        Sketch second = new Sketch();
        second._id = 2;
        File scribble = second.getScribble(activity);
        assertTrue(scribble.createNewFile());
        enterText("Kitchen");

        click(R.id.btnDelete);
        // With no text selected, delete asks before removing the whole sketch.
        assertEquals(activity.getString(R.string.really_delete), shadowOf(dialog()).getTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Project 1/1", title());
        assertEquals(1, sketchCount());
        assertTrue(texts().isEmpty());
        // The file may go away after the dialog is answered, so the test waits up to 100 × 10 ms
        // for it.
        for (int i = 0; i < 100 && scribble.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(scribble.exists());

        // Deleting the only sketch leaves a new one.
        click(R.id.btnDelete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Project 1/1", title());
        assertEquals(1, sketchCount());
    }
}
