/*
 * Undo step for deleting a text note: it re-inserts a snapshot of the deleted row.
 */
package de.brirazo.prexiso.android.undo.actions;

import android.content.ContentValues;
import android.content.Context;

import de.brirazo.prexiso.android.database.Text;
import de.brirazo.prexiso.android.undo.UndoAction;

public class UndoActionDeleteText extends UndoAction {
	private ContentValues values;
	private final Context context;

	public UndoActionDeleteText(Context context, int sketchToUse, Text text) {
		this.associatedSketchId = sketchToUse;
		this.context = context;
		// Taken before deletion, so _id is included and passed again to the insert; addRecord then
		// overwrites created and modified with the current time.
		values = text.getContentValues();
	}

	@Override
	public boolean undo() {
		Text text = new Text(values);
		text.addRecord(context);
		return true;
	}
}
