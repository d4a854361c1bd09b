/*
 * A single callback that carries the new smoothing buffer size.
 */
package somo.phone.lbs;

/**
 * Told when the speed smoothing buffer size changes.
 */
public interface SmoothBufferSizeListener {

    void bufferSizeChanged(int size);

}
