/*
 * Holds the shared request counter and policy outcome behind one monitor, with two small helpers:
 * Presentation pairs a window generation with a request id, and Settlement lets exactly one
 * completion path through. begin must come before settle, and only the latest id may settle.
 */
package com.galvaro.tv;

import com.galvaro.core.ReleasePolicy;

import java.util.concurrent.atomic.AtomicBoolean;

/** Tracks the latest update-policy request and whether it blocks this version. */
final class UpdateCheckState {
    private int latest;
    private boolean checking;
    private boolean blocked;

    synchronized int begin() {
        // A newer launch supersedes older network work; its result must not gate
        // or dismiss UI owned by this later Activity generation.
        checking = true;
        // Ids start at 1, which leaves 0 free for UpdateCheck's no-backend case. Example: two
        // begins return 1 and 2, and settle(1, ...) then returns false and leaves checking true.
        return ++latest;
    }

    synchronized boolean settle(int id, ReleasePolicy policy, int installedVersion) {
        if (id != latest) return false;
        checking = false;
        // A null policy never blocks.
        blocked = policy != null && policy.blocks(installedVersion);
        return true;
    }

    synchronized boolean current(int id) {
        return id == latest;
    }

    synchronized boolean blocked() {
        // Treated as blocked until the current policy has been decided.
        return checking || blocked;
    }

    synchronized boolean checking() { return checking; }

    /** Ties a presentation to the window lifecycle and the latest policy request. */
    static final class Presentation {
        private final ReceiverStartOwner owner = new ReceiverStartOwner();
        private int request;

        long resume() { return owner.resume(); }
        void pause() { owner.pause(); }
        long generation() { return owner.generation(); }
        void attach(int value) { request = value; }
        boolean current(long generation, int value, boolean finishing, boolean destroyed) {
            // Both the request id and the owner's generation and lifecycle state must match.
            return request == value && owner.current(generation, finishing, destroyed);
        }
    }

    /** One-shot completion guard shared by timeout, rejection, success and error. */
    static final class Settlement {
        private final AtomicBoolean done = new AtomicBoolean();
        /**
         * compareAndSet lets the first caller win across threads, and every later claim returns
         * false.
         */
        boolean claim() { return done.compareAndSet(false, true); }
    }
}
