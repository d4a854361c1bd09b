/*
 * Holds the column names of the lap history rows as one shared constant array.
 */
package somo.android.file.trips;

/**
 * Columns of the lap history rows: the row id (SimpleCursorAdapter needs "_id"), the lap text
 * shown in the list, two spare columns and the trip file name.
 */
public class TripListContentProvider {

	public static final String[] COLUMN_NAMES = {"_id", "lap", "time", "distance", "file_name"};

}
