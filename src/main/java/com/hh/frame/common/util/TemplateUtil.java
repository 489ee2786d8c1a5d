/*
 * Renders a Velocity template string with a map of values, using one engine initialised when the
 * class loads.
 */
package com.hh.frame.common.util;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Renders Velocity templates, such as the insertVm of an INSERT export.
 */
public class TemplateUtil
{
    private static final VelocityEngine ENGINE = new VelocityEngine();
    static
    {
        ENGINE.init();
    }

    public static String strVm2str(Map<String, Object> map, String vm)
    {
        StringWriter out = new StringWriter();
        // "vm" is only the log tag Velocity uses when reporting errors in this template.
        ENGINE.evaluate(new VelocityContext(map), out, "vm", vm);
        return out.toString();
    }
}
