/*
 * Defines the polling call that sound sources share: check returns a sound index, or SILENCIO (-1)
 * when nothing should play.
 */
package somo.common.sound;

/**
 * Common inteface to check variuos sound events
 * 
 */
public interface SoundChecker {
    byte SILENCIO = -1;

    /**
     * Check whether sound should be played and return sound index number
     * when sound should be played or <code>SILENCIO</code> when not
     * @return if sound should be played returns sound index number
     * otherwise returns <code>SILENCIO</code>
     */
    byte check();
}
