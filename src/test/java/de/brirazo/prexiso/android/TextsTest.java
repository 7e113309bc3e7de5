/*
 * Screen tests of text labels on the texter view. The tests add labels through the text dialog,
 * tap a label to edit or delete it, drag a label to a new place, and undo each change through the
 * same button. They also check where new labels are placed in an upward stack and what happens
 * when the stack is full. Positions are read back from the provider, in the view's own pixels.
 */
package de.brirazo.prexiso.android;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import de.brirazo.prexiso.android.database.Text;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TextsTest extends ScreenTestSupport {
    /**
     * A press and release at the text's stored position with no move between them, which the view
     * reads as a tap.
     */
    private void tap(Text text) {
        View texter = view(R.id.texterView);
        long down = SystemClock.uptimeMillis();
        touch(texter, MotionEvent.ACTION_DOWN, text.positionX, text.positionY, down);
        touch(texter, MotionEvent.ACTION_UP, text.positionX, text.positionY, down);
        settle();
    }

    @Test
    public void aTextIsAddedInTheStackAtTheCentreAndUndone() {
        start();
        View texter = view(R.id.texterView);
        enterText("Wall\nnorth");
        // Blank text adds no label, so only one row is stored.
        enterText("   ");
        List<Text> texts = texts();
        assertEquals(1, texts.size());
        assertEquals("Wall\nnorth", texts.get(0).text);
        // The label goes to the horizontal centre. At xhdpi, 30 dp is 60 px.
        assertEquals(texter.getWidth() / 2, texts.get(0).positionX);
        // The first slot of the stack is 30 dp above the centre.
        assertEquals(texter.getHeight() / 2 - 60, texts.get(0).positionY);
        // Something is drawn at the label's slot: the alpha byte of the pixel there is 0xAA.
        assertEquals(0xAA000000, render(texter).getPixel(texter.getWidth() / 2, texter.getHeight() / 2 - 60) & 0xFF000000);

        click(R.id.btnUndo);
        assertTrue(texts().isEmpty());
        // A label of digits stays text, leading zero and all.
        enterText("007");
        assertEquals("007", texts().get(0).text);
    }

    @Test
    public void aTappedTextIsEditedOrDeletedAndTheDeletionUndone() {
        start();
        enterText("Door");
        Text door = texts().get(0);
        tap(door);
        // Tapping a label opens the "Edit text" dialog with its text.
        assertEquals("Edit text", shadowOf(dialog()).getTitle());
        ((EditText) shadowOf(dialog()).getView()).setText("Door 2");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Door 2", texts().get(0).text);

        tap(door);
        // In the edit dialog the negative button deletes the label. Undo brings back the same _id
        // with the edited text.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(texts().isEmpty());
        click(R.id.btnUndo);
        assertEquals(door._id, texts().get(0)._id);
        assertEquals("Door 2", texts().get(0).text);
    }

    @Test
    public void aDraggedTextMovesAndTheMoveIsUndone() throws Exception {
        start();
        enterText("Window");
        Text window = texts().get(0);
        View texter = view(R.id.texterView);
        long down = SystemClock.uptimeMillis();
        touch(texter, MotionEvent.ACTION_DOWN, window.positionX, window.positionY, down);
        Thread.sleep(150);
        // A small move first, then the finger goes to (120, 420). The stored position equals the
        // release point.
        touch(texter, MotionEvent.ACTION_MOVE, window.positionX + 5, window.positionY + 5, down);
        touch(texter, MotionEvent.ACTION_MOVE, 120, 420, down);
        touch(texter, MotionEvent.ACTION_UP, 120, 420, down);
        settle();
        assertEquals(120, texts().get(0).positionX);
        assertEquals(420, texts().get(0).positionY);

        click(R.id.btnUndo);
        assertEquals(window.positionX, texts().get(0).positionX);
        assertEquals(window.positionY, texts().get(0).positionY);
    }

    @Test
    public void textsStackUpwardNewestLowestAndOnePastTheTopIsDeleted() {
        start();
        View texter = view(R.id.texterView);
        // Slots are 60 px apart above the centre and stay below the top edge. For a 1000 px view,
        // (500 - 1) / 60 gives 8 slots, the highest at y 20.
        int slots = (texter.getHeight() / 2 - 1) / 60;
        // One label more than the slots: the oldest, T0, is pushed past the top and deleted. T1 is
        // left highest, at h/2 - 60 × slots, and the newest is lowest, at h/2 - 60.
        for (int i = 0; i <= slots; i++) {
            enterText("T" + i);
        }
        List<Text> texts = texts();
        assertEquals(slots, texts.size());
        assertEquals("T1", texts.get(0).text);
        assertEquals(texter.getHeight() / 2 - 60 * slots, texts.get(0).positionY);
        assertEquals("T" + slots, texts.get(slots - 1).text);
        assertEquals(texter.getHeight() / 2 - 60, texts.get(slots - 1).positionY);
    }

    @Test
    public void deleteRemovesTheSelectedText() {
        start();
        enterText("Stairs");
        tap(texts().get(0));
        // Cancelling the edit dialog keeps the tapped label selected, so delete removes it without
        // asking.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        click(R.id.btnDelete);
        assertTrue(texts().isEmpty());
    }
}
