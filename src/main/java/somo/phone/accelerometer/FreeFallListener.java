/*
 * Callback pair for free-fall start and end, each carrying a time in ms.
 */
package somo.phone.accelerometer;

/**
 * Told by CadenceCalculator when a free fall starts and when it ends, with the time in ms.
 */
public interface FreeFallListener {

    void onFreeFallStarted(long t);

    void onFreeFallFinished(long t);

}
