package somo.phone.accelerometer;

/**
 * Handed to AccelerometerProxy.getInstance by whoever asks for the accelerometer.
 */
public interface AccelerometerProxyListener {
}
