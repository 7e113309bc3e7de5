/*
 * Undo step for creating a text note: it keeps the created Text and, when undone, deletes that row
 * by its _id, returning true whatever the delete reports.
 */
package de.brirazo.prexiso.android.undo.actions;

import android.content.Context;

import de.brirazo.prexiso.android.database.Text;
import de.brirazo.prexiso.android.undo.UndoAction;

public class UndoActionCreateText extends UndoAction {
	private final Text text;
	private final Context context;

	public UndoActionCreateText(Context context, int sketchToUse, Text text) {
		this.context = context;
		this.associatedSketchId = sketchToUse;
		this.text = text;
	}

	@Override
	public boolean undo() {
		text.deleteRecord(context);
		return true;
	}
}
