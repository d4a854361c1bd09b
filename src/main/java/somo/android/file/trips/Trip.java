/*
 * Declares an empty class with no fields or methods.
 */
package somo.android.file.trips;

public class Trip {	
}
