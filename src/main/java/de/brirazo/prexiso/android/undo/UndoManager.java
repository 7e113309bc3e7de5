package de.brirazo.prexiso.android.undo;

import android.content.Context;

import java.util.Stack;

/**
 * A static class that manages undo operations. It provides both an undo and a redo stack that can be used by actions
 * to undo a certain action.
 */
public class UndoManager {
    private static Stack<UndoAction> undoActions = new Stack<>();
    private static Stack<UndoAction> redoActions = new Stack<>();
    private static boolean undoWasMade = false;

    private static boolean canUndo() {
        return undoActions.size() > 0;
    }

    /**
     * Pops until an action succeeds. Failed actions are discarded, not moved to redo. Returns null
     * when none succeeds.
     */
    public static UndoAction undo() {
        UndoAction action = null;
        if(canUndo()) {
            action = undoActions.pop();
            if(action.undo()) {
                undoWasMade = true;
                redoActions.push(action);
            } else {
                action = UndoManager.undo();
            }
        }

        return action;
    }

    public static void add(UndoAction action) {
        undoActions.push(action);
        // A new action makes the redo history stale.
        redoActions.clear();
    }

    public static void clean(Context context) {
        redoActions.clear();
        undoActions.clear();
    }

    public static boolean wasUndoJustMade() {
        // Reading the flag also clears it, so only the first caller sees true.
        boolean wasUndone = UndoManager.undoWasMade;
        UndoManager.undoWasMade = false;
        return wasUndone;
    }

    public static void resetUndoJustMade() {
        UndoManager.undoWasMade = false;
    }
}
