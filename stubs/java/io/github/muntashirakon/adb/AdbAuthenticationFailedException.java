// Stand-in for libadb-android's AdbAuthenticationFailedException (not served here).
package io.github.muntashirakon.adb;

import java.io.IOException;

public class AdbAuthenticationFailedException extends IOException {
    public AdbAuthenticationFailedException(String message) { super(message); }
}
