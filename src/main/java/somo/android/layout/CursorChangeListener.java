/*
 * Callbacks for a lap list: one cursor replaces another, or the current cursor gains rows.
 */
package somo.android.layout;

import android.database.Cursor;

/**
 * Told when the lap history cursor is replaced, or when rows are added to the current one.
 */
public interface CursorChangeListener {

	void onCursorChanged(Cursor newCursor);

	void onCursorUpdated();

}
