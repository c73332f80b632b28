/*
 * Tests how ConfirmedUnbindCoordinator orders its work, using a fake store and two list-backed
 * executors. The journal executor only collects tasks, so nothing is journaled or queued until
 * drainJournal runs them. The worker executor collects operations or, when workerRefuses is set,
 * throws RejectedExecutionException. The switches journalFails and workerRefuses are flipped
 * between calls to drive each reported Status.
 */
package com.torrarex.tv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;

public class ConfirmedUnbindCoordinatorTest {
    /**
     * Journal-executor queue: a task submitted by the coordinator waits here until drainJournal
     * runs it.
     */
    private final List<Runnable> journal = new ArrayList<>();
    /**
     * Operations handed to the worker, in submission order; the first test checks them by
     * identity.
     */
    private final List<Runnable> worker = new ArrayList<>();
    private final List<ConfirmedUnbindCoordinator.Status> results = new ArrayList<>();
    /**
     * Single slot of the fake store: saveIfAbsent keeps the first intent written and returns it on
     * later calls.
     */
    private ConfirmedUnbindIntent saved;
    private boolean journalFails;
    private boolean workerRefuses;

    private final ConfirmedUnbindStore store = new ConfirmedUnbindStore() {
        @Override public ConfirmedUnbindIntent read() { return saved; }
        // Returns the intent already held when there is one, so a second confirm sees the first
        // intent; journalFails makes every save throw StoreException instead.
        @Override public ConfirmedUnbindIntent saveIfAbsent(ConfirmedUnbindIntent value) throws StoreException {
            if (journalFails) throw new StoreException();
            if (saved == null) saved = value;
            return saved;
        }
        // Confirmation and clearing are no-ops, so saved stays set across the confirms of one
        // test.
        @Override public void markServerConfirmed(String operationId) {}
        @Override public void clearConfirmed(String operationId) {}
    };
    /**
     * Throwing RejectedExecutionException stands for an executor that refuses work; otherwise the
     * task is only recorded and never run.
     */
    private final Executor workerExecutor = task -> {
        if (workerRefuses) throw new RejectedExecutionException();
        worker.add(task);
    };
    private final ConfirmedUnbindCoordinator coordinator =
            new ConfirmedUnbindCoordinator(store, journal::add, workerExecutor);

    /**
     * Takes from the head so that a task added while draining also runs, after the ones queued
     * before it.
     */
    private void drainJournal() {
        while (!journal.isEmpty()) journal.remove(0).run();
    }

    @Test
    public void journalsBeforeQueueingAndReportsEachOutcome() {
        Runnable operation = () -> {};
        // confirm only schedules work on the journal executor and returns; the checks below show
        // neither the store nor the worker touched yet.
        coordinator.confirm(new ConfirmedUnbindIntent.Target("device-1", 3), operation, results::add);
        // Nothing is journaled or queued until the journal thread runs.
        assertNull(saved);
        // The intent is saved before the operation reaches the worker, and only then is
        // ACCEPTED_QUEUED reported.
        assertEquals(0, worker.size());
        drainJournal();
        assertEquals("device-1", saved.deviceId);
        assertEquals(3, saved.credentialVersion);
        assertEquals(false, saved.serverConfirmed);
        assertEquals(operation, worker.get(0));
        assertEquals(ConfirmedUnbindCoordinator.Status.ACCEPTED_QUEUED, results.get(0));

        // The store still holds the first intent; with the worker refusing, the outcome is
        // ACCEPTED_DEFERRED instead of a failure.
        workerRefuses = true;
        coordinator.confirm(new ConfirmedUnbindIntent.Target("device-1", 3), operation, results::add);
        drainJournal();
        assertEquals(ConfirmedUnbindCoordinator.Status.ACCEPTED_DEFERRED, results.get(1));

        workerRefuses = false;
        journalFails = true;
        // A failing journal and a null target each report NOT_ACCEPTED, and neither operation
        // reaches the worker, so it still holds one task.
        coordinator.confirm(new ConfirmedUnbindIntent.Target("device-2", 1), operation, results::add);
        coordinator.confirm(null, operation, results::add);
        drainJournal();
        assertEquals(ConfirmedUnbindCoordinator.Status.NOT_ACCEPTED, results.get(2));
        journalFails = false;
        assertEquals(ConfirmedUnbindCoordinator.Status.NOT_ACCEPTED, results.get(3));
        assertEquals(1, worker.size());
    }

    @Test
    public void laterTasksQueueBehindThePendingCommit() {
        List<String> order = new ArrayList<>();
        coordinator.confirm(new ConfirmedUnbindIntent.Target("device-1", 1),
                () -> order.add("revoke"), results::add);
        // The second task passes through the journal executor behind the pending commit, so the
        // worker receives "revoke" before "poll"; null means no rejection handler.
        coordinator.enqueueAfterJournal(() -> order.add("poll"), null);
        drainJournal();
        for (Runnable task : worker) task.run();
        assertEquals(List.of("revoke", "poll"), order);

        workerRefuses = true;
        // When the worker refuses, the second argument runs instead, so "rejected" is recorded and
        // "late" never runs.
        coordinator.enqueueAfterJournal(() -> order.add("late"), () -> order.add("rejected"));
        drainJournal();
        assertEquals(List.of("revoke", "poll", "rejected"), order);
    }
}
