package com.syvalor.util.mapfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjInMapFileQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** a 100 byte block: a record takes 106 bytes, so 9 fit in the 1024 byte file after the 16 byte header */
    private static byte[] block(int i) {
        byte[] b = new byte[100];
        Arrays.fill(b, (byte) ('a' + i));
        return b;
    }

    private static int idOf(byte[] b) {
        assertEquals(100, b.length);
        return b[0] - 'a';
    }

    @Test
    public void readInOrderAcrossReopenAndRewind() {
        String path = new File(tmp.getRoot(), "q/map.dat").getPath();
        ObjInMapFileQueue q = new ObjInMapFileQueue(path);
        for (int i = 0; i < 9; i++) {
            assertTrue(q.putBlock(block(i)));
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(i, idOf(q.getBlock()));
        }

        // opened again, reading goes on from the saved read position
        ObjInMapFileQueue q2 = new ObjInMapFileQueue(path);
        assertEquals(3, idOf(q2.getBlock()));

        // the file is full at its end: the writer wraps to the start, into the space already read
        assertTrue(q2.putBlock(block(9)));
        for (int i = 4; i <= 9; i++) {
            assertEquals(i, idOf(q2.getBlock()));
        }
        assertTrue(q2.putBlock(block(10)));
        assertEquals(10, idOf(q2.getBlock()));
    }
}
