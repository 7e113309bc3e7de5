/*
 * Undo step for moving a text note: it stores the note's ContentValues before the move. Undo
 * writes each stored snapshot back with updateRecord, which addresses the row by the saved _id and
 * restores x and y.
 */
package de.brirazo.prexiso.android.undo.actions;

import android.content.ContentValues;
import android.content.Context;

import de.brirazo.prexiso.android.classes.JQuery;
import de.brirazo.prexiso.android.database.Text;
import de.brirazo.prexiso.android.undo.UndoAction;

import java.util.ArrayList;

public class UndoActionMoveText extends UndoAction {
	private ArrayList<ContentValues> values;
	private Context context;
	public UndoActionMoveText(Context context, int associatedSketchId, Text text) {
		values = new ArrayList<>();
		this.associatedSketchId = associatedSketchId;
		this.context = context;
		values.add(text.getContentValues());
	}

	@Override
	public boolean undo() {
		for(ContentValues val: values) {
			Text text = new Text(val);
			JQuery.d("REVERT MOVING: " + text._id);
			text.updateRecord(context);
		}
		return true;
	}
}
