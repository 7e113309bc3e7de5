/*
 * A drawing overlay view that paints a sketch's text labels as rounded, semi-transparent boxes and
 * lets the user drag them or tap them to edit. addData loads the labels from a cursor,
 * handleTextCollision stacks the labels that sit on the horizontal centre, and onDraw paints each
 * one through drawText. onTouchEvent follows each down, move and up gesture using the mode and
 * activeText fields: a drag that starts after a short hold moves a label, and a tap on the pressed
 * label opens editText's dialog. Creating, moving and deleting a label each add an undo entry
 * before the record changes, and the move and delete entries take their id from the sketch passed
 * to setSketch.
 */
package de.brirazo.prexiso.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.androidquery.util.AQUtility;

import de.brirazo.prexiso.android.bluetooth.DistoMeasurement;
import de.brirazo.prexiso.android.classes.JQuery;
import de.brirazo.prexiso.android.classes.TextRect;
import de.brirazo.prexiso.android.database.Sketch;
import de.brirazo.prexiso.android.database.Text;
import de.brirazo.prexiso.android.undo.UndoManager;
import de.brirazo.prexiso.android.undo.actions.UndoActionCreateText;
import de.brirazo.prexiso.android.undo.actions.UndoActionDeleteText;
import de.brirazo.prexiso.android.undo.actions.UndoActionMoveText;

import java.util.ArrayList;
import java.util.Collections;

public class TexterView extends View {
    private Paint paintFont;
    private Paint paintTextFilled;
    private Paint paintTextFilledActive;
    /**
     * Time of the last ACTION_DOWN; a move starts a drag only when more than 100 ms have passed
     * since then.
     */
    private long actionDownTime;
    
    /**
     * NORMAL until a drag starts, and EDIT_POINT while a label follows the finger; each
     * ACTION_DOWN resets it.
     */
    private Mode mode;
    private ArrayList<Text> texts = new ArrayList<Text>();
    /**
     * Label pressed in the current gesture, or the one just created by addMeasure; drawText fills
     * its box red.
     */
    private Text activeText;
    private Sketch sketch;
    /**
     * Lock object held by addData and handleTextCollision while they rebuild or restack texts.
     */
    private static final Integer SYNC = Integer.valueOf(0);
    private Handler handler = new Handler();
    
    private enum Mode {NORMAL, MOVE, EDIT_POINT}

    
    public TexterView(Context context) {
        super(context);
        setup();
    }

    public TexterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public TexterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Changing the sketch drops the loaded labels and the selection; texts stays empty until
     * addData runs again.
     */
    public void setSketch(Sketch sketch) {
        this.sketch = sketch;
        texts.clear();
        activeText = null;
    }

    
    private void setup() {
        
        paintFont = new Paint();
        paintFont.setAntiAlias(true);
        paintFont.setColor(Color.WHITE);
        paintFont.setStyle(Paint.Style.FILL);
        // Font size is 19 dp converted to pixels, so the label boxes scale with screen density.
        paintFont.setTextSize(AQUtility.dip2pixel(getContext(), 19));
        
        paintTextFilled = new Paint();
        paintTextFilled.setAntiAlias(true);
        paintTextFilled.setColor(Color.BLACK);
        // An alpha of 170 out of 255 leaves the content under the box partly visible.
        paintTextFilled.setAlpha(170);
        paintTextFilled.setStyle(Paint.Style.FILL_AND_STROKE);
        
        paintTextFilledActive = new Paint();
        paintTextFilledActive.setAntiAlias(true);
        paintTextFilledActive.setColor(Color.RED);
        paintTextFilledActive.setAlpha(170);
        paintTextFilledActive.setStyle(Paint.Style.FILL_AND_STROKE);
        
        mode = Mode.NORMAL;
    }
    
    
    public Text getActiveText() {
        return activeText;
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Text t : texts) {
            drawText(t, canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        Text pText;
        int action = event.getAction();
         
        // Masking drops the pointer index bits; events from secondary pointers then fall through
        // to default.
        switch (action & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            final float downX = event.getX();
            final float downY = event.getY();
            
            mode = Mode.NORMAL;
            
            pText = findTextByCoordinate(downX, downY);
            actionDownTime = System.currentTimeMillis();
             
            // A touch outside every label clears the selection and goes to View's own handling.
            if (pText == null) {
                activeText = null;
                consumed = super.onTouchEvent(event);
            } else {
                activeText = pText;
            }
            break;
        case MotionEvent.ACTION_UP:    
            // End of a drag: the new position is written to the record and the selection is
            // cleared.
            if (mode== Mode.EDIT_POINT && activeText != null) {
                activeText.updateRecord(getContext());
                activeText = null;
                mode = Mode.NORMAL;
            } else if (mode == Mode.NORMAL && activeText != null && findTextByCoordinate(event.getX(), event.getY()) != null && activeText._id == findTextByCoordinate(event.getX(), event.getY())._id) {
                editText(activeText);
                invalidate();
            } else {
                activeText = null;
                mode = Mode.NORMAL;
                consumed = super.onTouchEvent(event);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            final float x = event.getX();
            final float y = event.getY();
            
            // Within the first 100 ms a move in NORMAL mode skips this branch and goes to View's
            // handling, so brief jitter during a tap does not start a drag.
            if (mode == Mode.NORMAL && System.currentTimeMillis()-actionDownTime > 100) {
                pText = findTextByCoordinate(x, y);
            } else if (mode == Mode.EDIT_POINT && activeText!=null) {
                activeText.positionX = (int) x; 
                activeText.positionY = (int) y;
                invalidate();
                break;
            } else {
                consumed = super.onTouchEvent(event);
                break;
            }
                        
            // The hit test uses the current finger position rather than the down position. The
            // move undo entry is added once, before the first position change.
            if (pText != null) {
                mode = Mode.EDIT_POINT;
                UndoManager.add(new UndoActionMoveText(getContext(), sketch._id, pText));
                JQuery.d("MOVING: " + pText._id);
                activeText = pText;
                activeText.positionX = (int) x; 
                activeText.positionY = (int) y;
                invalidate();
            } else {
                consumed = super.onTouchEvent(event);
                break;
            }
            break;
       default:
           consumed = super.onTouchEvent(event);
       }
       return consumed; 
    }

    /**
     * Shows a three-line multiline input filled with the label text, with the cursor at the end.
     * Done writes the edited text to the record, and Delete adds an undo entry and then removes
     * the record; neither button changes the texts list itself.
     */
    private void editText(final Text activeText) {
        final EditText edit = new EditText(getContext());
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit.setMinLines(3);
        edit.setGravity(Gravity.TOP);
        edit.setLines(3);
        edit.setText(activeText.text);
        edit.setSelection(activeText.text.length());
        
        new AlertDialog.Builder(getContext())
        .setTitle("Edit text")
        .setView(edit)
        .setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activeText.text = edit.getText().toString();
                activeText.updateRecord(getContext());
            }
        })
        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UndoManager.add(new UndoActionDeleteText(getContext(), sketch._id, activeText));
                activeText.deleteRecord(getContext());
            }
        })
        .show();
    }

    
    /**
     * Returns the first label, in list order, whose box, widened by 20 px on every side, contains
     * the point; otherwise null. The box comes from TextRect.prepare, given the label text, the
     * distances from its position to the right and bottom edges, and the position itself.
     */
    private Text findTextByCoordinate(float x, float y) {
        for (Text t : texts) {
            TextRect tr = new TextRect(paintFont);
            RectF rect = tr.prepare(t.text, getWidth()-t.positionX, getHeight()-t.positionY, t.positionX, t.positionY);
            rect.left -= 20;
            rect.right += 20;
            rect.top -= 20;
            rect.bottom += 20;
            if (rect.contains(x, y)) {
                return t;
            }
        }
        
        return null;
    }
    
    
    public void drawText(Text text, Canvas canvas) {
        TextRect tr = new TextRect(paintFont);
        
        // This prepare call matches the one in findTextByCoordinate, so each hit area is the drawn
        // box plus the 20 px margin.
        RectF rect = tr.prepare(text.text, getWidth()-text.positionX, getHeight()-text.positionY, text.positionX, text.positionY);
        
        // Labels are compared by _id, not by reference, so a label reloaded from the cursor still
        // shows as active.
        if (activeText != null && text._id == activeText._id) {
            canvas.drawRoundRect(rect, 4, 4, paintTextFilledActive);
        } else {
            canvas.drawRoundRect(rect, 4, 4, paintTextFilled);
        }
        // The text is drawn starting half a box width to the left of the label position and half a
        // box height above it.
        tr.draw(canvas, text.positionX-rect.width()/2, text.positionY-rect.height()/2);
    }

    public void addData(Cursor data) {
        synchronized (SYNC) {
            texts.clear();
            // Reads forward from the cursor's current position, replacing the whole list, and then
            // restacks.
            while (data.moveToNext()) {
                texts.add(new Text(data));
            }
            JQuery.e("texts size: " + texts.size());
            handleTextCollision();
        }
    }
    
    // Stacks texts at the horizontal center upwards; texts that no longer fit are deleted.
    public void handleTextCollision() {
        // Only labels whose x equals the exact view centre are stacked, such as those created by
        // addMeasure.
        int x = getWidth()/2;
        int y = getHeight()/2;
        synchronized (SYNC) {
            ArrayList<Text> array = new ArrayList<Text>();
            for (Text t : texts) {
                if (t.positionX == x) {
                    array.add(t);
                }
            }
            Collections.sort(array);
            for (int i=0; i < array.size(); i++) {
                Text text = array.get(i);
                // Each label goes 30 dp higher than the one before, starting 30 dp above the
                // vertical centre. With a height of 1000 px and 30 dp = 60 px, the y values are
                // 440, 380, … 20 for the eighth label, and the ninth would reach -40, so it is
                // deleted.
                y -= AQUtility.dip2pixel(getContext(), 30);
                if (y > 0) {
                    // The record is written only when the position actually changes.
                    if (text.positionY != y) {
                        text.positionY = y;
                        text.updateRecord(getContext());
                    }    
                } else {
                    text.deleteRecord(getContext());
                }
            }
        }
        invalidate();
    }

    /**
     * A non-empty distance takes precedence and becomes value plus unit; otherwise a non-empty
     * angle is used; if both are empty, nothing is created. The new label is placed at the view
     * centre, saved, selected and recorded for undo, and then the centre labels are restacked.
     */
    public void addMeasure(DistoMeasurement measurement, Sketch sketch) {
        String measure = null;
        JQuery.i("", "SETTING MEASURE: " + measurement.m_Distance + " - " + measurement.m_Angle);
        if (!measurement.m_Distance.equals("")) {
            measure = measurement.m_Distance + measurement.m_DistanceUnit ;
        } else if (!measurement.m_Angle.equals("")) {
            measure = measurement.m_Angle + measurement.m_AngleUnit;
        }
        if (measure != null) {
            Text t = new Text();
            t.positionX = getWidth()/2;
            t.positionY = getHeight()/2;
            t.sketchId = sketch._id;
            t.text = measure;
            t.addRecord(getContext());
            activeText = t;
            UndoManager.add(new UndoActionCreateText(getContext(), sketch._id, t));
            handleTextCollision();
        }
    }

}
