package com.torrarex.tv.core;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Journals an unbind before its operation runs. Every task passes through the journal executor
 * before it reaches the worker, so no task queued after a confirm overtakes its commit.
 */
public final class ConfirmedUnbindCoordinator {
    public enum Status { ACCEPTED_QUEUED, ACCEPTED_DEFERRED, NOT_ACCEPTED }

    public interface Callback {
        void onResult(Status status);
    }

    private final ConfirmedUnbindStore store;
    private final Executor journal;
    private final Executor worker;

    public ConfirmedUnbindCoordinator(ConfirmedUnbindStore store, Executor journal, Executor worker) {
        this.store = store;
        this.journal = journal;
        this.worker = worker;
    }

    /**
     * The callback runs on the journal thread: NOT_ACCEPTED without a target or when the journal
     * fails, ACCEPTED_DEFERRED when the intent is saved but the worker refuses the operation (the
     * next start resumes it), otherwise ACCEPTED_QUEUED.
     */
    public void confirm(ConfirmedUnbindIntent.Target target, Runnable operation, Callback callback) {
        try {
            journal.execute(() -> {
                Status status;
                try {
                    if (target == null) throw new StoreException();
                    store.saveIfAbsent(new ConfirmedUnbindIntent(target.deviceId,
                            target.credentialVersion, UUID.randomUUID().toString(), false));
                    status = queue(operation) ? Status.ACCEPTED_QUEUED : Status.ACCEPTED_DEFERRED;
                } catch (StoreException | RuntimeException e) {
                    status = Status.NOT_ACCEPTED;
                }
                callback.onResult(status);
            });
        } catch (RejectedExecutionException e) {
            callback.onResult(Status.NOT_ACCEPTED);
        }
    }

    /**
     * Queues the task on the worker behind any journal work; rejected runs when either executor
     * refuses it, and may be null.
     */
    public void enqueueAfterJournal(Runnable task, Runnable rejected) {
        try {
            journal.execute(() -> {
                if (!queue(task) && rejected != null) rejected.run();
            });
        } catch (RejectedExecutionException e) {
            if (rejected != null) rejected.run();
        }
    }

    private boolean queue(Runnable task) {
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }
}
