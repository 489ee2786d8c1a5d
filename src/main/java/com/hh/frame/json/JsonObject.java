package com.hh.frame.json;

import com.eclipsesource.json.WriterConfig;

/**
 * A JSON object (minimal-json's) with getters that take only the member's name.
 */
public class JsonObject extends com.eclipsesource.json.JsonObject
{
    public boolean contains(String name)
    {
        return get(name) != null;
    }
    public String getString(String name)
    {
        return get(name).asString();
    }
    public int getInt(String name)
    {
        return get(name).asInt();
    }
    public boolean getBoolean(String name)
    {
        return get(name).asBoolean();
    }
    public String toPrettyString()
    {
        return toString(WriterConfig.PRETTY_PRINT);
    }
}
