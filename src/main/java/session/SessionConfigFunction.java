/*
 * Three single-argument callbacks, chosen by kind. Kind 0 edits session preferences: each
 * set-valued entry keeps only today's formatted date if it holds it, and is deleted otherwise. The
 * number of kept sets is then stored under countKey, or countKey is removed. Kind 1 logs a
 * corruption error from the session configs DataStore and returns SessionDefaults.EMPTY. Any other
 * kind picks a job element out of a coroutine context element.
 */
package session;

import android.util.Log;

import coroutines.ContextElement;

import datastore.CorruptionException;

import defaults.SessionDefaults;

import functions.UnaryFunction;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jobs.JobElement;

import prefs.MutablePrefs;
import prefs.PrefKey;

import runtime.Checks;

public final class SessionConfigFunction implements UnaryFunction {
    /**
     * 0 prunes preferences, 1 handles corruption, and any other value extracts a job element; the
     * SessionConfigs constructor always uses 0.
     */
    public final int kind;

    public SessionConfigFunction(int i) {
        this.kind = i;
    }

    public SessionConfigFunction(SessionConfigs configs) {
        this.kind = 0;
    }

    @Override // functions.UnaryFunction
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                MutablePrefs prefs = (MutablePrefs) obj;
                PrefKey countKey = SessionConfigs.countKey;
                Map map = prefs.asMap();
                Iterator it = map.entrySet().iterator();
                long count = 0;
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Only set-valued entries are treated as date sets; scalar entries, such as a
                    // long stored under countKey, are left alone here.
                    if (entry.getValue() instanceof Set) {
                        PrefKey key = (PrefKey) entry.getKey();
                        Set set = (Set) entry.getValue();
                        long currentTimeMillis = System.currentTimeMillis();
                        String currentDate = SessionConfigs.formatDate(currentTimeMillis);
                        // Example: a set {yesterday, today} becomes {today} and adds 1 to the
                        // count; a set holding only past dates is removed.
                        if (set.contains(currentDate)) {
                            // Keep only today's date in the stored set.
                            Object[] elements = {currentDate};
                            HashSet todaySet = new HashSet<>(1);
                            Object element = elements[0];
                            Objects.requireNonNull(element);
                            if (!todaySet.add(element)) {
                                throw new IllegalArgumentException("duplicate element: " + element);
                            }
                            // Stores the result as an unmodifiable one-element set.
                            prefs.set(key, Collections.unmodifiableSet(todaySet));
                            count++;
                        } else {
                            prefs.remove(key);
                        }
                    }
                }
                // With no set kept, the counter key is deleted rather than stored as 0; for
                // example, three stale sets remove countKey.
                if (count == 0) {
                    prefs.remove(countKey);
                } else {
                    prefs.set(countKey, count);
                }
                return null;
            case 1:
                CorruptionException exception = (CorruptionException) obj;
                Checks.checkParam(exception, "ex");
                Log.w("FirebaseSessions", "CorruptionException in session configs DataStore", exception);
                // Returns SessionDefaults.EMPTY as the replacement value once the exception is
                // logged.
                return SessionDefaults.EMPTY;
            default:
                ContextElement contextElement = (ContextElement) obj;
                // Returns the element only when it is a JobElement, and null for any other
                // element.
                if (contextElement instanceof JobElement) {
                    return (JobElement) contextElement;
                }
                return null;
        }
    }
}
