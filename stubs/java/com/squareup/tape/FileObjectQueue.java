// Stand-in for com.squareup.tape.FileObjectQueue of tape 1.2.3, which has no asList(). This
// same-named class (with its nested Converter) replaces the jar's at compile and run time; it is
// built on the jar's public QueueFile and keeps the 1.2.3 behaviour, plus asList().
package com.squareup.tape;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base queue class, implements common functionality for a QueueFile-backed queue manager. This
 * class is not thread safe; instances should be kept thread-confined.
 */
public class FileObjectQueue<T> implements ObjectQueue<T> {
    /** Backing storage implementation. */
    private final QueueFile queueFile;
    /** Reusable byte output buffer. */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final File file;
    private final Converter<T> converter;
    private Listener<T> listener;

    public FileObjectQueue(File file, Converter<T> converter) throws IOException {
        this.file = file;
        this.converter = converter;
        this.queueFile = new QueueFile(file);
    }

    @Override
    public int size() {
        return queueFile.size();
    }

    @Override
    public final void add(T entry) {
        try {
            bytes.reset();
            converter.toStream(entry, bytes);
            queueFile.add(bytes.toByteArray());
            if (listener != null) {
                listener.onAdd(this, entry);
            }
        } catch (IOException e) {
            throw new FileException("Failed to add entry.", e, file);
        }
    }

    @Override
    public T peek() {
        try {
            byte[] data = queueFile.peek();
            if (data == null) {
                return null;
            }
            return converter.from(data);
        } catch (IOException e) {
            throw new FileException("Failed to peek.", e, file);
        }
    }

    /**
     * Every entry from head to tail, read back through the converter. The list is a copy: later
     * queue changes do not show in it.
     */
    public final List<T> asList() {
        final List<T> entries = new ArrayList<T>(size());
        try {
            queueFile.forEach(new QueueFile.ElementReader() {
                @Override
                public void read(InputStream in, int length) throws IOException {
                    byte[] data = new byte[length];
                    int off = 0;
                    while (off < length) {
                        int n = in.read(data, off, length - off);
                        if (n < 0) {
                            throw new IOException("short element: " + off + " of " + length);
                        }
                        off += n;
                    }
                    entries.add(converter.from(data));
                }
            });
        } catch (IOException e) {
            throw new FileException("Failed to read entries.", e, file);
        }
        return Collections.unmodifiableList(entries);
    }

    @Override
    public final void remove() {
        try {
            queueFile.remove();
            if (listener != null) {
                listener.onRemove(this);
            }
        } catch (IOException e) {
            throw new FileException("Failed to remove.", e, file);
        }
    }

    public final void close() {
        try {
            queueFile.close();
        } catch (IOException e) {
            throw new FileException("Failed to close.", e, file);
        }
    }

    /**
     * A new listener is told of every entry already in the queue, head first.
     */
    @Override
    public void setListener(final Listener<T> listener) {
        if (listener != null) {
            for (T entry : asList()) {
                listener.onAdd(this, entry);
            }
        }
        this.listener = listener;
    }

    /**
     * Convert a byte stream to and from a concrete type.
     *
     * @param <T> Object type.
     */
    public interface Converter<T> {
        /** Converts bytes to an object. */
        T from(byte[] bytes) throws IOException;

        /** Converts o to bytes written to the specified stream. */
        void toStream(T o, OutputStream bytes) throws IOException;
    }
}
