package com.hh.frame.mask;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.mask.plugin.Constant;

import java.util.Random;

/**
 * 脱敏工具 for plain values. A constant rule gives the constant; a clob or blob rule replaces each
 * letter and digit with one drawn from Random(seed), so the same seed gives the same output, and
 * keeps other characters and the length.
 */
public class MaskTool
{
    private BuzType type;
    private int seed;
    private Constant constant;

    public MaskTool(BuzType type, int seed, String param)
    {
        this.type = type;
        this.seed = seed;
        if (type == BuzType.constant)
        {
            constant = new Constant();
            constant.init(param);
        }
    }
    public String mask(String value)
    {
        if (type == BuzType.constant)
        {
            return constant.mask(value);
        }
        if (value == null)
        {
            return null;
        }
        Random random = new Random(seed);
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = maskChar(chars[i], random);
        }
        return new String(chars);
    }
    static char maskChar(char c, Random random)
    {
        if (Character.isDigit(c))
        {
            return (char) ('0' + random.nextInt(10));
        }
        if (Character.isUpperCase(c))
        {
            return (char) ('A' + random.nextInt(26));
        }
        if (Character.isLetter(c))
        {
            return (char) ('a' + random.nextInt(26));
        }
        return c;
    }
}
