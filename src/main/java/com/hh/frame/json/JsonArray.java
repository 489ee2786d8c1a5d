package com.hh.frame.json;

/**
 * A JSON array (minimal-json's).
 */
public class JsonArray extends com.eclipsesource.json.JsonArray
{
}
