/*
 * Holds one hardware profile name, set once at construction and not exposed.
 */
package somo.phone.core;

/**
 * Names the hardware the application runs on.
 */
public class HardwareProfile {

    private final String profile;

    public HardwareProfile(String profile) {
        this.profile = profile;
    }
}
