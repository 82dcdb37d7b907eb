/*
 * Measures one 7000 ms window from construction with a monotonic clock and throws IOException once
 * it has run out. read uses the window to bound each socket read, and it also caps the body size.
 */
package com.galvaro.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

/** One deadline for the entire handshake-through-body policy exchange. */
final class UpdateReadBudget {
    static final int TOTAL_TIMEOUT_MS = 7000;
    private final LongSupplier clock;
    private final long deadline;

    UpdateReadBudget() {
        this(System::nanoTime, TOTAL_TIMEOUT_MS);
    }

    /**
     * Any LongSupplier of nanoseconds can serve as the clock, and the deadline is fixed here.
     */
    UpdateReadBudget(LongSupplier clock, int totalTimeoutMs) {
        this.clock = clock;
        deadline = clock.getAsLong()
                + TimeUnit.MILLISECONDS.toNanos(totalTimeoutMs);
    }

    void check() throws IOException {
        remainingMillis();
    }

    int remainingMillis() throws IOException {
        long left = deadline - clock.getAsLong();
        if (left <= 0) throw new IOException("Update policy deadline exceeded");
        // Rounds down but never returns 0, which setReadTimeout treats as no timeout: with 0.4 ms
        // left this returns 1.
        return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(left));
    }

    /** Every socket read gets only the remaining whole-request time. */
    byte[] read(InputStream input, IntConsumer setReadTimeout) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            while (true) {
                setReadTimeout.accept(Math.min(3500, remainingMillis()));
                int n = input.read(buffer);
                // Checked after every read, so a read that returns late still fails.
                check();
                if (n == -1) break;
                out.write(buffer, 0, n);
                // The limit is tested after writing, so up to 16384 plus one 2048-byte buffer may
                // be held before the throw.
                if (out.size() > 16384) throw new IOException("Update policy too large");
            }
            return out.toByteArray();
        }
    }
}
