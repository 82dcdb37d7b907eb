/*
 * Adapts an int consumer to a connection by passing each value to setReadTimeout, in milliseconds.
 */
package app.tvsetup;

import java.net.HttpURLConnection;
import java.util.function.IntConsumer;

public final class ReadTimeoutSetter implements IntConsumer {
  public final HttpURLConnection connection;

  public ReadTimeoutSetter(HttpURLConnection connection) { this.connection = connection; }

  @Override public final void accept(int value) { connection.setReadTimeout(value); }
}
