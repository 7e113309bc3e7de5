package de.brirazo.prexiso.android.undo;

/**
 * A class that can undo a certain action.
 */
public abstract class UndoAction {
    public int associatedSketchId;

    public int getAssociatedSketchId() {
        return associatedSketchId;
    }

    /**
     * Returns true if reverted. False makes UndoManager skip to the next action.
     */
    public abstract boolean undo();
}
