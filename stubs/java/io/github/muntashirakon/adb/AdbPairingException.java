// Stand-in for libadb-android's AdbPairingException (not served here).
package io.github.muntashirakon.adb;

import java.io.IOException;

public class AdbPairingException extends IOException {
    public AdbPairingException(String message) { super(message); }
}
