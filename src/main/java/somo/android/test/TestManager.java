/*
 * Holds one shared mutable static value, starting at zero.
 */
package somo.android.test;

public class TestManager {
	public static long maxCadenceDelay = 0;
}
