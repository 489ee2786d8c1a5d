/*
 * Opens the file in append mode for each LOB and measures its length before and after the write.
 * The count is therefore what that write added, even if another writer changed the file between
 * writes, and curPos becomes the file's new length. The position given to the constructor only
 * holds until the first write.
 */
package com.hh.frame.common.util.db.lob;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Appends each LOB at the current end of the .dat file, text as UTF-8. Other writers (PgLobUtil)
 * write into the same file, so no position is cached between writes and nothing stays open.
 */
public class OraLobRead implements LobDbRead
{
    private File datFile;
    private long curPos;

    public OraLobRead(File datFile, long pos)
    {
        this.datFile = datFile;
        this.curPos = pos;
    }

    @Override
    public int reader2File(Reader reader) throws IOException
    {
        if (reader == null)
        {
            return -1;
        }
        // The count is in bytes, not chars: the UTF-8 text "a中b" adds 5.
        long start = datFile.length();
        // The given reader is closed here along with the file writer, so callers must not reuse
        // it.
        try (Reader r = reader; Writer w = new OutputStreamWriter(new FileOutputStream(datFile, true), StandardCharsets.UTF_8))
        {
            IOUtils.copy(r, w);
        }
        curPos = datFile.length();
        return (int) (curPos - start);
    }

    @Override
    public long writeStream2File(InputStream in) throws IOException
    {
        if (in == null)
        {
            return -1;
        }
        long start = datFile.length();
        try (InputStream is = in; OutputStream os = new FileOutputStream(datFile, true))
        {
            IOUtils.copy(is, os);
        }
        curPos = datFile.length();
        return curPos - start;
    }

    @Override
    public long getCurPos()
    {
        return curPos;
    }

    @Override
    public void close()
    {
        // Every write closes its own stream.
    }
}
