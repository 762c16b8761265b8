package com.syvalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

    @Test
    public void completeComesAfterLaterErrorOutput() throws Exception {
        assumeFalse(VMUtil.isWindowsOS());
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        ShellExecutor.ShellInfoCallBack cb = new ShellExecutor.ShellInfoCallBack() {
            public void writeError(String text) { events.add(text); }
            public void stdErrorOver() { events.add("stdErrorOver"); }
            public void complete() { events.add("complete"); }
            public boolean isWaitProcess() { return true; }
        };
        ShellExecutor.executeShell("echo out; exec 1>&-; sleep 1; echo late 1>&2", cb, System.getProperty("java.io.tmpdir"));
        assertEquals("[late, stdErrorOver, complete]", events.toString());
    }

    @Test
    public void nullCallbackDoesNotBlockProcessWithLargeOutput() throws Exception {
        assumeFalse(VMUtil.isWindowsOS());
        Process p = ShellExecutor.getProcessByCmd(new String[] { "sh", "-c", "yes | head -n 100000; yes | head -n 100000 1>&2" },
                null, System.getProperty("java.io.tmpdir"));
        ShellExecutor.processOutAutoFlush(p, null);
        try {
            assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        } finally {
            p.destroy();
        }
    }
}
