package com.syvalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

public class VMUtilTest {

    @Test
    public void versionAndReports() throws Exception {
        assertEquals(Runtime.version().feature(), VMUtil.getJdkVersion());
        assertTrue(VMUtil.isJdk6AndAbove());

        StringWriter w = new StringWriter();
        VMUtil.getOperateSysInfo(w);
        VMUtil.getClassLoadingInfo(w);
        VMUtil.getMemoryUsage(w);
        VMUtil.getGCInfo(w);
        VMUtil.getThreadBriefInfo(w);
        String s = w.toString();
        assertTrue(s.contains("Name:" + System.getProperty("os.name")));
        assertTrue(s.contains("ClassLoader:LoadedClassCount:"));
        assertTrue(s.contains("HeapMemoryUsage:init"));
        assertTrue(s.contains("CollectionCount:"));
        assertTrue(s.contains("threads"));

        final Object lock = new Object();
        Thread holder = new Thread("util-vm-holder") {
            public void run() {
                synchronized (lock) {
                    try {
                        lock.wait(10000);
                    } catch (InterruptedException e) {
                        // ends
                    }
                }
            }
        };
        holder.start();
        Thread.sleep(100);
        StringWriter dump = new StringWriter();
        VMUtil.getDumpAllThreads(dump);
        holder.interrupt();
        String d = dump.toString();
        assertTrue(d.contains("\"util-vm-holder\""));
        assertTrue(d.contains("waiting on java.lang.Object@"));
        assertTrue(d.contains(VMUtilTest.class.getName() + "$1.run("));
        assertTrue(d.contains("Thread.toString:[Thread[util-vm-holder"));
    }
}
