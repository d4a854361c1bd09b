/*
 * Checked exception with no state, thrown by AccelerometerProxy.getInstance when no proxy exists.
 */
package somo.phone.accelerometer;

class AccelerometerNotAvailableException extends Exception {

}
