/*
 * Preference edit callback that writes the timestamp fixed at construction under
 * SessionConfigs.timestampKey.
 */
package session;

import functions.UnaryFunction;

import prefs.MutablePrefs;

public final class TimestampUpdater implements UnaryFunction {
    public final long timestamp;

    public TimestampUpdater(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override // functions.UnaryFunction
    public final Object invoke(Object obj) {
        ((MutablePrefs) obj).set(SessionConfigs.timestampKey, this.timestamp);
        return null;
    }
}
