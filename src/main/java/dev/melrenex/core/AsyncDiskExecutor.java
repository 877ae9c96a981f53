/*
 * Runs callables one at a time on a single daemon worker thread and returns each result through a
 * CompletableFuture. At most 256 tasks can wait in the bounded queue, and a submission beyond that
 * is rejected at once instead of blocking the caller. Every failure, whether thrown by the task or
 * caused by rejection, is handled in the same order: it is recorded in lastError, passed to
 * onError, and then used to complete the future exceptionally. close stops new submissions and
 * waits up to ten seconds for queued work to finish.
 */
package dev.melrenex.core;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class AsyncDiskExecutor implements AutoCloseable {
    /**
     * Task failures reach this callback on the worker thread, but rejections reach it on the
     * submitting thread, so it must tolerate being called from either.
     */
    private final Consumer<Throwable> onError;

    public AsyncDiskExecutor() {
        this(throwable -> {});
    }

    public AsyncDiskExecutor(Consumer<Throwable> onError) {
        this.onError = onError;
    }

    /**
     * One core thread and one maximum thread make queued tasks run strictly in submission order.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256), runnable -> {
        Thread thread = new Thread(runnable, "Atlas disk");
        thread.setDaemon(true);
        return thread;
    });
    public volatile String lastError = "";

    public <T> CompletableFuture<T> submit(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    future.complete(task.call());
                } catch (Exception exception) {
                    lastError = exception.getMessage() == null
                            ? exception.getClass().getSimpleName()
                            : exception.getMessage();
                    onError.accept(exception);
                    future.completeExceptionally(exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            lastError = "Storage queue full";
            onError.accept(exception);
            future.completeExceptionally(exception);
        }
        return future;
    }

    public int queueSize() { return executor.getQueue().size(); }

    @Override
    public void close() {
        executor.shutdown(); // Already queued tasks still run before termination.
        try {
            if (!executor.awaitTermination(10L, TimeUnit.SECONDS)) {
                lastError = "Storage is still finishing; check disk permissions";
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
