package com.hh.frame.mask;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Random;

/**
 * 大字段脱敏: streams a LOB through the masking. Text gets MaskTool's substitution, and each byte of
 * a blob is drawn from Random(seed); the length is kept.
 */
public class LobMaskTool
{
    private boolean isBlob;
    private int seed;

    public LobMaskTool(String param, boolean isBlob, int seed)
    {
        this.isBlob = isBlob;
        this.seed = seed;
    }
    public Reader expReaderMask(Reader value)
    {
        if (value == null)
        {
            return null;
        }
        final Random random = new Random(seed);
        return new FilterReader(value)
        {
            @Override
            public int read() throws IOException
            {
                int c = super.read();
                return c < 0 ? c : MaskTool.maskChar((char) c, random);
            }
            @Override
            public int read(char[] buf, int off, int len) throws IOException
            {
                int n = super.read(buf, off, len);
                for (int i = off; i < off + n; i++)
                {
                    buf[i] = MaskTool.maskChar(buf[i], random);
                }
                return n;
            }
        };
    }
    public InputStream expInputStreamMask(InputStream value)
    {
        if (value == null)
        {
            return null;
        }
        final Random random = new Random(seed);
        return new FilterInputStream(value)
        {
            @Override
            public int read() throws IOException
            {
                int b = super.read();
                return b < 0 ? b : random.nextInt(256);
            }
            @Override
            public int read(byte[] buf, int off, int len) throws IOException
            {
                int n = super.read(buf, off, len);
                for (int i = off; i < off + n; i++)
                {
                    buf[i] = (byte) random.nextInt(256);
                }
                return n;
            }
        };
    }
}
