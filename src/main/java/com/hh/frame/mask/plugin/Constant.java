package com.hh.frame.mask.plugin;

/**
 * 常量脱敏: every value becomes the text given to init. A plugin class for HHMaskTool follows the
 * same contract: init(String) once, then mask(String) for each value.
 */
public class Constant
{
    private String param;

    public void init(String param)
    {
        this.param = param;
    }
    public String mask(String value)
    {
        return param;
    }
}
