/*
 * Contract for appending LOB values to a data file, so that callers can note each value's length
 * and end position; close ends a writer's use of the file.
 */
package com.hh.frame.common.util.db.lob;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Writes LOB values into a data file and tells where the next one starts.
 */
public interface LobDbRead
{
    /** Writes the text and returns its byte count, -1 for a null reader. */
    int reader2File(Reader reader) throws IOException;

    /** Writes the bytes and returns their count, -1 for a null stream. */
    long writeStream2File(InputStream in) throws IOException;

    /** The position after the last write. */
    long getCurPos();

    void close() throws IOException;
}
