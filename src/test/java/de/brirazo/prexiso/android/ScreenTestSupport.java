/*
 * Base class for the screen tests. It runs MainActivity at a phone's size and density, resets
 * static state before each test, and offers helpers that click buttons, pick tools from the popup,
 * choose menu items, answer dialogs, send finger touches, draw views to bitmaps and read texts
 * from the provider. Tests call start() first, because every view helper reads the activity field
 * that it sets. Each helper that acts on the screen ends with settle(), so that work queued on the
 * main looper is done before the test asserts.
 */
package de.brirazo.prexiso.android;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.brirazo.prexiso.android.bluetooth.DistoBluetoothService;
import de.brirazo.prexiso.android.database.Text;
import de.brirazo.prexiso.android.undo.UndoManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainActivity as a phone does, with the helpers that the screen's tests share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class ScreenTestSupport {
    /**
     * Kept so that tests can pause, stop and destroy the activity and then start it again to check
     * what was stored.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetStatics() {
        // Background work (loaders, the scribble saver) runs in turn on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The undo stack and the Bluetooth service singleton are static, so each test starts with
        // an empty stack and a stopped service that is not marked as force-stopped.
        UndoManager.clean(null);
        DistoBluetoothService.getInstance().setup(null);
        DistoBluetoothService.getInstance().stop();
        DistoBluetoothService.getInstance().setForceStopped(false);
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start and resume. settle() then lets its
        // loaders finish.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    protected static void settle() {
        // Moves the paused main looper's clock ahead 500 ms and runs everything posted up to then,
        // including delayed messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    /**
     * The popup window that was opened last in the application. clickTool relies on btnTool having
     * opened it.
     */
    protected static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    protected void clickTool(int id) {
        click(R.id.btnTool);
        popup().findViewById(id).performClick();
        settle();
    }

    protected void menu(int id) {
        ((Toolbar) view(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    protected static AlertDialog dialog() {
        // The alert dialog that was shown last, whichever screen opened it. answer presses one of
        // its buttons by its AlertDialog.BUTTON_ constant.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void answer(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    protected void enterText(String text) {
        // Goes through the text tool, checks that the dialog is the "Enter text" one, fills in its
        // field and confirms it.
        clickTool(R.id.textText);
        AlertDialog dialog = dialog();
        assertEquals("Enter text", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText(text);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * A touch at (x, y) of the view, sent through the window as a finger's.
     */
    protected void touch(View target, int action, float x, float y, long downTime) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // x and y are relative to the view. Adding the view's place in the window lets the decor
        // view route the event to that view.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    protected void stroke(float x1, float y1, float x2, float y2) {
        View drawing = view(R.id.drawingView);
        // All four events share one down time, so the view reads them as one gesture.
        long down = SystemClock.uptimeMillis();
        touch(drawing, MotionEvent.ACTION_DOWN, x1, y1, down);
        touch(drawing, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, down);
        touch(drawing, MotionEvent.ACTION_MOVE, x2, y2, down);
        touch(drawing, MotionEvent.ACTION_UP, x2, y2, down);
        settle();
        // Robolectric draws no frames: this one puts the stroke on the screen as a phone's would.
        render(drawing);
    }

    protected static Bitmap render(View view) {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected List<Text> texts() {
        List<Text> texts = new ArrayList<Text>();
        // Texts of every sketch, oldest first by _id.
        Cursor cursor = activity.getContentResolver().query(Text.CONTENT_URI, null, null, null, "_id ASC");
        while (cursor.moveToNext()) {
            texts.add(new Text(cursor));
        }
        cursor.close();
        return texts;
    }

    protected String title() {
        return ((TextView) view(R.id.title)).getText().toString();
    }
}
