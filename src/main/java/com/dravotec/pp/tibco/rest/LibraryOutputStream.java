package com.dravotec.pp.tibco.rest;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Collects the bytes written to it into chunks that a task sends to a Spotfire Server library; the
 * upload finishes with the chunk written last, once the stream is closed.
 */
public class LibraryOutputStream extends OutputStream {

    /**
     * A sentinel compared by identity. Only close queues it, and it ends the sending loop.
     */
    private static final byte[] END = new byte[0];

    private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private final byte[] buffer;
    private int count;
    private boolean closed;

    public LibraryOutputStream(int chunkSize) {
        // chunkSize must be at least 1, or the first write overflows the buffer.
        buffer = new byte[chunkSize];
    }

    @Override
    public void write(int b) {
        buffer[count++] = (byte) b;
        if (count == buffer.length) {
            // A full buffer is copied out so the same buffer can be reused at once.
            chunks.add(Arrays.copyOf(buffer, count));
            count = 0;
        }
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            if (count > 0) {
                chunks.add(Arrays.copyOf(buffer, count));
            }
            chunks.add(END);
        }
    }

    /**
     * Starts sending the chunks to the library on the executor.
     * 
     * @return the upload, done when the last chunk is sent
     */
    public Future<Void> asyncSendToOutputStream(ExecutorService executor, Library library) {
        return executor.submit(() -> {
            String jobId = library.startUpload();
            byte[] chunk = chunks.take();
            // Reads one chunk ahead so the last one is sent with finish=true. For example, 250
            // bytes at size 100 go as chunks 1, 2 and 3, and only 3 finishes.
            for (int number = 1; chunk != END; number++) {
                byte[] next = chunks.take();
                library.sendChunk(jobId, number, chunk, next == END);
                chunk = next;
            }
            return null;
        });
    }
}
