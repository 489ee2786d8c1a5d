/*
 * Counts mask calls down from init's number and calls stop() on the shared tool when the count
 * reaches zero, returning each value unchanged.
 */
package com.hh.frame.dbmg.exp.data;

/**
 * A masking plugin (BuzType.others) that stops the export under test after init's number of values.
 */
public class StopPlugin {
    static AbsExpData tool;
    private int left;

    public void init(String param) {
        left = Integer.parseInt(param);
    }

    public String mask(String value) {
        if (--left == 0) {
            tool.stop();
        }
        return value;
    }
}
