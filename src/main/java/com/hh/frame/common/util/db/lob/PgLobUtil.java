/*
 * Copies a bytea value or a large object into a file at an offset the caller chooses, overwriting
 * rather than appending. It returns the length so the caller can move its own offset on; NULL and
 * empty values write nothing.
 */
package com.hh.frame.common.util.db.lob;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes PostgreSQL bytea values and large objects into a data file.
 */
public class PgLobUtil
{
    /** Writes the bytea at seek and returns the byte count, 0 for NULL. */
    public static long getBytea2File(ResultSet rs, int index, File file, long seek) throws SQLException, IOException
    {
        return write(rs.getBytes(index), file, seek);
    }

    /** Writes the large object oid at seek and returns the byte count, 0 for none (oid 0, as a NULL reads). */
    public static long getPGOid2File(Connection conn, long oid, File file, long seek) throws SQLException, IOException
    {
        // Oid 0 never names a large object, so no query runs.
        if (oid == 0)
        {
            return 0;
        }
        // lo_get returns the whole object as one bytea, which is held in memory here.
        try (PreparedStatement ps = conn.prepareStatement("select lo_get(?)"))
        {
            ps.setLong(1, oid);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? write(rs.getBytes(1), file, seek) : 0;
            }
        }
    }

    private static long write(byte[] bytes, File file, long seek) throws IOException
    {
        if (bytes == null || bytes.length == 0)
        {
            return 0;
        }
        // "rw" creates the file if it is missing, and writing past its end lengthens it.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
        {
            raf.seek(seek);
            raf.write(bytes);
        }
        return bytes.length;
    }
}
