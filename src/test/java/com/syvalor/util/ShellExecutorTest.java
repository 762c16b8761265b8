package com.syvalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ShellExecutorTest {

    @Test
    public void outputErrorAndEndReachCallback() throws Exception {
        final List<String> out = new ArrayList<String>();
        final List<String> err = new ArrayList<String>();
        final List<String> events = new ArrayList<String>();
        ShellExecutor.ShellInfoCallBack cb = new ShellExecutor.ShellInfoCallBack() {
            public void begin() { events.add("begin"); }
            public void write(String text) { out.add(text); }
            public void writeError(String text) { err.add(text); }
            public void stdInOver() { events.add("stdInOver"); }
            public void stdErrorOver() { events.add("stdErrorOver"); }
            public void complete() { events.add("complete"); }
            public boolean isWaitProcess() { return true; }
        };
        String cmd = VMUtil.isWindowsOS() ? "echo line1& echo line2& echo oops 1>&2"
                : "echo line1; echo line2; echo oops 1>&2";
        ShellExecutor.executeShell(cmd, cb, System.getProperty("java.io.tmpdir"));

        assertEquals(2, out.size());
        assertEquals("line1", out.get(0).trim());
        assertEquals("line2", out.get(1).trim());
        assertEquals("oops", err.get(0).trim());
        assertEquals("begin", events.get(0));
        assertTrue(events.contains("stdErrorOver"));
        assertTrue(events.indexOf("stdInOver") < events.indexOf("complete"));
        assertFalse(cb.isRunning());
        assertEquals(0, cb.getProcess().waitFor());
    }
}
