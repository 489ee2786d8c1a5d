/*
 * Checks how DirNameUtil maps object names to folder names and back. A name stays unchanged when
 * it already matches the default case and has no special characters. Any other name is followed by
 * a bracketed encoded form, and toObjName reads the full name back from that form.
 */
package com.hh.frame.dbmg.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.dbmg.exp.obj.base.DefaultCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DirNameUtilTest {
    @Test
    void namesBecomeDirNamesAndBack() {
        assertEquals("EMP", DirNameUtil.toDirName("EMP", DefaultCase.UPPER));
        assertEquals("emp [ZW1w]", DirNameUtil.toDirName("emp", DefaultCase.UPPER));
        assertEquals("Emp [RW1w]", DirNameUtil.toDirName("Emp", DefaultCase.LOWER));
        assertEquals("Emp", DirNameUtil.toDirName("Emp", DefaultCase.NONE));
        // Under NONE the case never forces a suffix, but the slash does; it is dropped from the
        // visible part, and the suffix keeps the full name.
        assertEquals("ab [YS9i]", DirNameUtil.toDirName("a/b", DefaultCase.NONE));
        for (String name : new String[]{"a/b", "x.y*z", "T\\1"}) {
            assertEquals(name, DirNameUtil.toObjName(DirNameUtil.force2DirName(name)));
        }
        assertEquals("plain", DirNameUtil.toObjName("plain"));
        assertTrue(DirNameUtil.isContainSpecialChar("a:b"));
        assertFalse(DirNameUtil.isContainSpecialChar(" "));
        // Matches do not overlap: "aa" is found twice in "aaaa", not three times.
        assertEquals(2, DirNameUtil.getCount("aaaa", "aa"));
    }

    @Test
    void mainPrintsSamples() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main prints to System.out, so its output is captured here, and the finally block
        // restores the stream even if main throws.
        System.setOut(new PrintStream(buf));
        try {
            DirNameUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString().split("\\R");
        assertEquals("aa [YWE=]", lines[0]);
        assertEquals("A/aA*aaA//a", lines[lines.length - 1]);
    }
}
