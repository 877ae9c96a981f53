/*
 * Checks how ColumnQueue orders work around a centre. Single changed columns are served before
 * columns that come from whole chunks, and chunk columns come out nearest first. It also checks
 * how retry, chunk removal and a new pass change what is served next.
 */
package dev.melrenex.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ColumnQueueTest {
    @Test
    void changedColumnsComeBeforeWholeChunksAndNearestFirst() {
        var queue = new ColumnQueue();
        queue.setCenter(0, 0);
        queue.enqueueChunk(0, 0);
        queue.enqueueChunk(5, 5);
        queue.enqueueChunk(-2, 0);
        // Column (100, 3) is farther from the centre than chunk (-2, 0), yet it is polled first
        // because it was queued as a single column.
        queue.enqueueColumn(100, 3);
        assertEquals(new ColumnQueue.Column(100, 3), queue.poll());
        queue.complete(new ColumnQueue.Column(100, 3));
        assertEquals(new ColumnQueue.Column(0, 0), queue.poll());

        queue.retry(queue.poll());
        // The chunk columns show that chunk coordinates scale by 16: chunk (-2, 0) yields column
        // (-32, 0) and chunk (5, 5) yields (80, 80). The retried column is not served again ahead
        // of (-32, 0).
        assertEquals(new ColumnQueue.Column(-32, 0), queue.poll());
        queue.removeChunk(-2, 0);
        assertEquals(new ColumnQueue.Column(80, 80), queue.poll());
        queue.beginPass();
        assertEquals(new ColumnQueue.Column(0, 0), queue.poll());
        // After chunk (-2, 0) is removed, chunks (0, 0) and (5, 5) remain, and 2 × 16 × 16 = 512
        // columns.
        assertEquals(512, queue.size());
        assertEquals(2, queue.pendingCount());
    }
}
