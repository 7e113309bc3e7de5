/*
 * Robolectric tests of the drawing view: stroke colours, undo, the tool popup's pressed states,
 * and the scribble file kept for each sketch across leaving and reopening.
 */
package de.brirazo.prexiso.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.TextView;

import de.brirazo.prexiso.android.database.Sketch;
import de.brirazo.prexiso.android.views.DrawingView;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DrawingTest extends ScreenTestSupport {
    @Test
    public void strokesShowInTheirColourAndUndoTakesTheLastBack() {
        start();
        DrawingView drawing = (DrawingView) view(R.id.drawingView);
        stroke(50, 100, 250, 100);
        // The stroke runs along y 100 from x 50 to x 250, so (150, 100) lies on it.
        assertEquals(Color.BLACK, render(drawing).getPixel(150, 100));

        clickTool(R.id.toolColorRed);
        assertEquals(Color.RED, drawing.getPaint().getColor());
        stroke(50, 200, 250, 200);
        Bitmap both = render(drawing);
        assertEquals(Color.BLACK, both.getPixel(150, 100));
        assertEquals(Color.RED, both.getPixel(150, 200));

        click(R.id.btnUndo);
        Bitmap undone = render(drawing);
        assertEquals(Color.BLACK, undone.getPixel(150, 100));
        // Undo took back only the red stroke: its line shows the white background again, while the
        // black one stays.
        assertEquals(Color.WHITE, undone.getPixel(150, 200));
    }

    @Test
    public void thePopupSetsWhiteBlackOrTheEraserAndShowsWhichIsOn() {
        start();
        DrawingView drawing = (DrawingView) view(R.id.drawingView);
        clickTool(R.id.toolColorWhite);
        assertEquals(Color.WHITE, drawing.getPaint().getColor());
        clickTool(R.id.toolColorBlack);
        assertEquals(Color.BLACK, drawing.getPaint().getColor());
        clickTool(R.id.toolEraser);
        assertTrue(drawing.getEraser());

        // With the eraser on, the popup still shows black as the pressed colour and marks the
        // eraser by its pressed text colour.
        click(R.id.btnTool);
        android.view.View popup = popup();
        assertTrue(popup.findViewById(R.id.toolColorBlack).isPressed());
        assertFalse(popup.findViewById(R.id.toolColorWhite).isPressed());
        assertEquals(activity.getResources().getColor(R.color.textview_background_pressed),
                ((TextView) popup.findViewById(R.id.toolEraser)).getCurrentTextColor());
    }

    @Test
    public void theScribbleIsSavedOnLeavingAndShownOnReopening() {
        start();
        stroke(50, 100, 250, 100);
        // The first sketch's id as stored at start; the test asserts it is 1 at the end.
        int firstId = PreferenceManager.getDefaultSharedPreferences(activity).getInt("sketchId", -1);
        // Leaving writes the scribble of sketch 1 to its file, which is checked to be non-empty.
        controller.pause();
        settle();
        Sketch first = new Sketch();
        first._id = 1;
        File scribble = first.getScribble(activity);
        assertTrue(scribble.length() > 0);
        controller.resume();

        // Another sketch, then back to the first: it is shown with its stroke.
        click(R.id.buttonUp);
        // Confirming the dialog leads to a second project whose canvas is blank at (150, 100).
        answer(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals("Project 2/2", title());
        assertEquals(Color.WHITE, render(view(R.id.drawingView)).getPixel(150, 100));
        click(R.id.buttonDown);
        assertEquals("Project 1/2", title());
        // Back on project 1, the stroke saved in its scribble is shown again.
        assertEquals(Color.BLACK, render(view(R.id.drawingView)).getPixel(150, 100));
        assertEquals(1, firstId);
    }
}
