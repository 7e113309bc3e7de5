/*
 * A 180 dp wide popup of drawing tools that sends the user's choices to a DrawingView. init links
 * the colour, eraser and text buttons to this popup's onClick. A colour or eraser choice updates
 * the view and closes the popup, and any other button goes to the listener given in
 * setOnClickedListener. When the colour buttons are present, their pressed state and the eraser
 * label colour reflect the view's current paint and eraser setting.
 */
package de.brirazo.prexiso.android.views;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.androidquery.util.AQUtility;

import de.brirazo.prexiso.android.R;
import de.brirazo.prexiso.android.classes.JQuery;

public class ToolPopup extends PopupWindow implements View.OnClickListener {

    private final DrawingView drawView;
    private JQuery aq;
    private View.OnClickListener clickListener;

    public ToolPopup(View contentView, DrawingView drawView) {
        // The width is fixed at 180 dp converted to pixels; the height wraps the content.
        super(contentView, AQUtility.dip2pixel(contentView.getContext(), 180), ViewGroup.LayoutParams.WRAP_CONTENT);
        this.drawView = drawView;
        init();
    }
    
    
    public void init() {
        aq = new JQuery(getContentView());
        aq.id(R.id.toolColorWhite).clicked(this)
        .id(R.id.toolColorRed).clicked(this)
        .id(R.id.toolColorBlack).clicked(this);
        
        aq.id(R.id.toolEraser).clicked(this);
        
        
        // setActivateStates reads the colour and eraser views directly, so it runs only when the
        // white colour button exists in the content.
        if (aq.id(R.id.toolColorWhite).getView() != null) {
            setActivateStates();
        }
        
        aq.id(R.id.textPhoto).clicked(this)
        .id(R.id.textText).clicked(this);
    }
    /**
     * The button matching the current paint colour shows as pressed; the eraser label is white
     * while erasing is off and uses the pressed colour while it is on.
     */
    private void setActivateStates() {
        aq.id(R.id.toolColorWhite).getView().setPressed(drawView.getPaint().getColor() == Color.WHITE);
        aq.id(R.id.toolColorBlack).getView().setPressed(drawView.getPaint().getColor() == Color.BLACK);
        aq.id(R.id.toolColorRed).getView().setPressed(drawView.getPaint().getColor() == Color.RED);
        aq.id(R.id.toolEraser).getTextView().setTextColor(!drawView.getEraser() ? Color.WHITE : getContentView().getResources().getColor(R.color.textview_background_pressed));
    }
    private void setActivateStatesDelayed() {
        // Only closes the popup.
        dismiss();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.toolColorWhite:
            // Choosing a colour also turns the eraser off.
            drawView.setEraser(false);
            drawView.setColor(Color.WHITE);
            setActivateStatesDelayed();
            break;
        case R.id.toolColorRed:
            drawView.setEraser(false);
            drawView.setColor(Color.RED);
            setActivateStatesDelayed();
            break;
        case R.id.toolColorBlack:
            drawView.setEraser(false);
            drawView.setColor(Color.BLACK);
            setActivateStatesDelayed();
            break;
        case R.id.toolEraser:
            drawView.setEraser(true);
            dismiss();
            break;
            
        // textPhoto, textText and any other id go to the outside listener, if one is set; the
        // popup stays open for them.
        default:
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            break;
        }
    }
    /**
     * Replaces any earlier listener; passing null stops clicks from being forwarded.
     */
    public void setOnClickedListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

}
