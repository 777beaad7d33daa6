package android.device;

/**
 * Stand-in for the terminal's device manager firmware service (not the real one), with only the
 * members the SDK calls.
 */
public class DeviceManager {
}
