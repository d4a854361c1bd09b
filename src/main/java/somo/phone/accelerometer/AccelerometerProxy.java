/*
 * Abstract 3-axis accelerometer layer; the static getInstance hands out one shared instance held
 * in a private field, or throws while that field is null.
 */
package somo.phone.accelerometer;

import java.util.Vector;

/**
 * The class provides abstraction layer for 3-axis accelerometer.
 *
 */
public abstract class AccelerometerProxy {

    /**
     * While this stays null, every getInstance call throws AccelerometerNotAvailableException.
     */
    private static AccelerometerProxy concreteProxy = null;

    public static Vector problemList = new Vector();

    static AccelerometerProxy getInstance(AccelerometerProxyListener listener)
            throws AccelerometerNotAvailableException {
        if (concreteProxy != null) {
            return concreteProxy;
        }
        throw new AccelerometerNotAvailableException();
    }

    abstract void start();

    abstract void pause();

    abstract void close();

    /**
     * Empty by default, so subclasses need not override it.
     */
    void setCadenceRange() {
    }
}
