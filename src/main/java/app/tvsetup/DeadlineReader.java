/*
 * Reads a whole stream into memory under one 7-second deadline counted from construction, and
 * fails once more than 16384 bytes arrive.
 */
package app.tvsetup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class DeadlineReader {
    public final long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(7_000);

    public final byte[] readWithProgress(InputStream input, ReadTimeoutSetter timeout) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            while (true) {
                // Each read's timeout is the lesser of 3500 ms and the time left, so a stalled
                // read cannot outlast the overall deadline. With 2 s left, for example, the
                // timeout is 2000 ms.
                timeout.accept(Math.min(3_500, remainingMillis()));
                int read = input.read(buffer);
                // Rechecks the deadline after the read returns, throwing if it expired while
                // blocked.
                remainingMillis();
                if (read == -1) return output.toByteArray();
                output.write(buffer, 0, read);
                // The check runs after appending, so up to one extra buffer is buffered before the
                // failure.
                if (output.size() > 16_384) throw new IOException("Update policy too large");
            }
        }
    }

    public final int remainingMillis() throws IOException {
        long remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0) throw new IOException("Update policy deadline exceeded");
        // A remainder under 1 ms rounds up to 1, so a positive remaining time never becomes a zero
        // timeout.
        return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining));
    }
}
