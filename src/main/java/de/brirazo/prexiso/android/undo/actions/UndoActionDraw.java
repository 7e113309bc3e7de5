package de.brirazo.prexiso.android.undo.actions;

import de.brirazo.prexiso.android.undo.UndoAction;

/**
 * Undo action for drawings; there is nothing to revert here, so undoing always succeeds.
 */
public class UndoActionDraw extends UndoAction {
    /**
     * Pushed once per finished stroke by DrawingView.touch_up.
     */
    public UndoActionDraw(int sketchId) {
        associatedSketchId = sketchId;
    }

    @Override
    public boolean undo() {
        return true;
    }
}
