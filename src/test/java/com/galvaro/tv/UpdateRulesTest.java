/*
 * The rules that the update policy and the feature flags rest on, one group a class:
 * ReleasePolicy, UpdateReadBudget, UpdateCheckState and TvFlags.parse.
 */
package com.galvaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvaro.core.ReleasePolicy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * These tests run with no runner or Android host and call the rule classes directly.
 */
public class UpdateRulesTest {
    /**
     * This passes only when fromFields throws IllegalArgumentException. Any other exception
     * escapes and fails the test, and an accepted policy fails with its four values.
     */
    private static void refused(Object schema, Object minimum, Object latest, Object enabled) {
        try {
            ReleasePolicy.fromFields(schema, minimum, latest, enabled);
            fail("accepted " + schema + " " + minimum + " " + latest + " " + enabled);
        } catch (IllegalArgumentException expected) { }
    }

    @Test public void releasePolicy() {
        // A Long latestVersionCode is accepted here alongside int fields.
        ReleasePolicy policy = ReleasePolicy.fromFields(1, 30, 35L, true);
        // The policy blocks only below the minimum, so 32 passes and 29 is blocked. An update is
        // offered only below the latest: 34 gets one, 35 does not.
        assertFalse(policy.blocks(32));
        assertTrue(policy.blocks(29));
        assertTrue(policy.updateAvailable(34));
        assertFalse(policy.updateAvailable(35));
        // A disabled policy blocks even a version equal to its latest.
        assertTrue(ReleasePolicy.fromFields(1, 1, 35, false).blocks(35));
        // The cases refused, in order, are schema 2, a string minimum, a double minimum, a minimum
        // above latest, a zero minimum, a latest of 2^31 past int range, and a string enabled.
        refused(2, 1, 35, true);
        refused(1, "30", 35, true);
        refused(1, 30.0, 35, true);
        refused(1, 36, 35, true);
        refused(1, 0, 35, true);
        refused(1, 1, 2147483648L, true);
        refused(1, 1, 35, "true");
    }

    @Test public void readBudget() throws Exception {
        AtomicLong clock = new AtomicLong();
        UpdateReadBudget budget = new UpdateReadBudget(clock::get, 7_000);
        assertEquals(7_000, budget.remainingMillis());
        // At 6 999 600 000 ns, 6 999.6 ms have passed, leaving 0.4 ms, which is reported as 1.
        clock.set(6_999_600_000L);
        assertEquals(1, budget.remainingMillis());
        List<Integer> timeouts = new ArrayList<>();
        assertEquals(3, budget.read(new ByteArrayInputStream(new byte[3]), timeouts::add).length);
        // The timeout sink received 1 twice while the 3 bytes were read on the nearly spent
        // budget.
        assertEquals(List.of(1, 1), timeouts);
        // At exactly 7 000 ms spent, check() throws.
        clock.set(7_000_000_000L);
        try { budget.check(); fail("spent budget passed"); } catch (IOException expected) { }

        UpdateReadBudget fresh = new UpdateReadBudget(System::nanoTime, 7_000);
        List<Integer> capped = new ArrayList<>();
        assertEquals(16_384, fresh.read(new ByteArrayInputStream(new byte[16_384]), capped::add).length);
        // The first timeout is 3 500 even with nearly all 7 000 ms left.
        assertEquals(3_500, (int) capped.get(0));
        try {
            // 16 384 bytes are read but 16 385 throw, so the policy body limit is exactly 16 KiB.
            fresh.read(new ByteArrayInputStream(new byte[16_385]), unused -> { });
            fail("oversized policy read");
        } catch (IOException expected) { }
    }

    @Test public void checkState() {
        UpdateCheckState state = new UpdateCheckState();
        // Two begins leave first stale. The state counts as blocked while a check is running.
        int first = state.begin(), second = state.begin();
        assertTrue(state.blocked());
        // Settling the stale first is ignored and leaves the check running. Only second, the
        // latest, settles it.
        assertFalse(state.settle(first, null, 35));
        assertTrue(state.checking());
        // A null policy settles as not blocked.
        assertTrue(state.settle(second, null, 35));
        assertFalse(state.blocked());
        int third = state.begin();
        // A minimum of 36 against installed 35 blocks, and the newer begin makes second no longer
        // current.
        assertTrue(state.settle(third, new ReleasePolicy(36, 36, true), 35));
        assertTrue(state.blocked());
        assertFalse(state.current(second));

        UpdateCheckState.Presentation presentation = new UpdateCheckState.Presentation();
        long generation = presentation.resume();
        presentation.attach(4);
        // A presentation counts only for the generation from resume(), the attached id 4 and both
        // flags false. Id 3 fails, and pause() ends that generation.
        assertTrue(presentation.current(generation, 4, false, false));
        assertFalse(presentation.current(generation, 3, false, false));
        presentation.pause();
        assertFalse(presentation.current(generation, 4, false, false));

        UpdateCheckState.Settlement settlement = new UpdateCheckState.Settlement();
        // Only the first claim succeeds.
        assertTrue(settlement.claim());
        assertFalse(settlement.claim());
    }

    @Test public void flagsParse() {
        // Blank names are dropped and a missing off list means nothing is off. A non-200 status, a
        // string or unknown schema_version, a 4 096-character name or a non-object body all give
        // null.
        assertEquals(Set.of("a"), TvFlags.parse(200, "{\"schema_version\":1,\"off\":[\"a\",\"\"]}"));
        assertEquals(Set.of(), TvFlags.parse(200, "{\"schema_version\":1}"));
        assertNull(TvFlags.parse(500, "{\"schema_version\":1}"));
        assertNull(TvFlags.parse(200, "{\"schema_version\":\"1\"}"));
        assertNull(TvFlags.parse(200, "{\"schema_version\":2}"));
        assertNull(TvFlags.parse(200, "{\"schema_version\":1,\"off\":[\"" + "x".repeat(4_096) + "\"]}"));
        assertNull(TvFlags.parse(200, "[1]"));
    }
}
