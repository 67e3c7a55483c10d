/*
 * Shares one deadline, fixed at construction and 45 seconds by default, across several network
 * waits so each timeout shrinks as time passes.
 */
package app.weltevio.installer;

import java.net.SocketTimeoutException;
import java.util.function.LongSupplier;

final class CheckDeadline {
    private final LongSupplier clock;
    private final long deadline;

    CheckDeadline() {
        this(System::nanoTime, 45_000_000_000L);
    }

    CheckDeadline(LongSupplier clock, long timeoutNanos) {
        this.clock = clock;
        this.deadline = clock.getAsLong() + timeoutNanos;
    }

    int limitMillis(int requestedMillis) throws SocketTimeoutException {
        long remainingNanos = deadline - clock.getAsLong();
        if (remainingNanos <= 0) {
            throw new SocketTimeoutException("本次更新检查等待过久，请重试。");
        }
        // Remaining time rounds up, so 1.5 ms left with 5000 requested gives 2; the result is
        // never below 1.
        long remainingMillis = (remainingNanos + 999_999L) / 1_000_000L;
        return (int) Math.max(1L, Math.min(requestedMillis, remainingMillis));
    }
}
