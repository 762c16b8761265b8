/*
 * Scans chunked transfer-encoded body bytes in a ByteBuffer to find how much can be forwarded. It
 * keeps state between calls because a chunk can span several reads. scanChunkData walks chunk
 * blocks through parseChunked. On success it flips the buffer and limits it to respDataMove, so
 * only fully parsed pieces are exposed. After draining those bytes the caller must call
 * afteMoveChunk, which restores the saved limit and compacts leftover bytes to the front.
 * isRespDataOk turns true once the zero-size chunk and its closing CRLF are seen, and reset
 * prepares for the next body.
 */
package com.syvalor.nio.http;

import java.nio.ByteBuffer;

//扫描分块数据
public class ChunkScan {
    private int chunkBlockCnt = 0;//分块数量

    /*
     * 每次传输时可以并不是能传输一个分块内容，
     * 所以要记录在当前的数据中扫描到的最后一个分块大小与已移动了的长度
     */
    private int bufferSize = 0;//移动前的bb的数据大小 - 在有分块时需要进行数据移动，这里记录的是移动前数据的结束位置，在移动后更新为0
    private int lastChunkSize = -1;//最后一块分块的大小，-1为没有进行过扫描，0为已完成扫描
    private int allChunkSize = 0;//所有分块的大小
    private int lastChunkMove = 0;//最后一块分块已移动了多少字节
    private int allChunkMove = 0;//整个分块中已移动了多少字节
    private int respDataMove = 0;//响应数据已移动了多少字节

    /*
     * 一次真正的分块扫描时，可能扫了多个分块区域所以需要将本次真正扫描到的数据进行记录
     */
    private int scanChunkMove = 0;

    /**
     * Set only by scanChunkData after the terminating chunk; reset clears it.
     */
    private boolean respDataOk = false;

    public ChunkScan() {

    }

    public void reset() {
        chunkBlockCnt = 0;
        bufferSize = 0;
        lastChunkSize = -1;
        allChunkSize = 0;
        lastChunkMove = 0;
        allChunkMove = 0;
        respDataMove = 0;
        scanChunkMove = 0;
        respDataOk = false;
    }

    /**
     * Accepts only 0-9, a-f and A-F.
     */
    public static final boolean isHexChar(int value) {
        switch (value) {
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9': {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /*
     * 每次调用只扫描一个chunkBlock
     * CHUNKDATA: chunkBlocks \r\n \r\n
     * chunkBlock: chunkSize \r\n chunkData
     */
    private boolean parseChunked(ByteBuffer bb, int startIndex, int endIndex) {
        // Every false return happens before any field changes, so the same bytes can be scanned
        // again after more data arrives.
        int parseIndex = startIndex;
        if (lastChunkSize != -1) {
            // bb数据中的content-body部分不够，需要继续读取
            if (lastChunkMove < lastChunkSize) {
                if (endIndex < startIndex) {
                    return false;
                }
                // resetMove is what remains of the chunk. For example, with 10 bytes available,
                // chunk size 26 and 20 already moved, canMove = min(10, 6) = 6, which completes
                // the chunk.
                int moveTmp = endIndex + 1 - startIndex;
                int resetMove = lastChunkSize - lastChunkMove;
                int canMove = Math.min(moveTmp, resetMove);
                lastChunkMove += canMove;
                respDataMove += canMove;
                allChunkMove += canMove;
                // 当前数据已扫描完，分块可能仍未读完，需在方法外继续读取
                return true;
            } else {// chunkBlock的content-body已扫完，需要读取\r\n
                // Both bytes of the CRLF after the chunk data must be present; with only one byte
                // the method returns false.
                if (endIndex + 1 - startIndex < 2) {
                    return false;
                }
                if (bb.get(startIndex) != '\r' || bb.get(startIndex + 1) != '\n') {
                    int strLen = endIndex + 1 - startIndex;
                    // The error text carries at most 128 bytes of the offending content.
                    if (strLen > 128) {
                        strLen = 128;
                    }
                    byte[] bArr = new byte[strLen];
                    for (int i = 0; i < strLen; i++) {
                        bArr[i] = bb.get(startIndex + i);
                    }
                    String msg = new StringBuilder("startIndex:").append(startIndex)
                            .append(";endIndex:").append(endIndex).append(";Content:").append(new String(bArr))
                            .toString();
                    throw new RuntimeException(
                            new StringBuilder("the end of chunkdata must be \\r\\n;").append(msg).toString());
                }
                parseIndex = startIndex + 2;
            }
        }

        // 获取当前分块的大小
        StringBuffer sbf = new StringBuffer();
        byte j;
        boolean isSizeOk = false;
        int i = parseIndex;
        int sizeStart = parseIndex;
        // Characters that are not hex digits are skipped rather than rejected. A lone '\r' that is
        // not followed by '\n' is skipped too.
        for (; i <= endIndex; i++) {
            j = bb.get(i);
            if (j == '\r') {
                if (i + 1 > endIndex) {
                    return false;
                }
                j = bb.get(i + 1);
                if (j == '\n') {
                    isSizeOk = true;
                    break;
                }
            } else {
                char cc = (char) j;
                if (isHexChar(cc)) {
                    sbf.append(cc);
                }
            }
        }
        if (!isSizeOk) {
            return false;
        }
        if (sbf.length() == 0) {
            throw new RuntimeException("chunkSize is not exists!");
        }
        // Sizes above 7fffffff in hex make parseInt throw NumberFormatException.
        int sizeTmp = Integer.parseInt(sbf.toString(), 16);
        if (sizeTmp > 0) {
            // moveTmp is never negative, because finding the CRLF proved i + 1 <= endIndex.
            int moveTmp = endIndex + 1 - (parseIndex = i + 2);
            lastChunkMove = Math.min(moveTmp, sizeTmp);
            // respDataMove counts the size line, its CRLF and the data. For the first chunk it
            // adds startIndex, which makes it an absolute index in bb. For example, start 100,
            // "1a", 26 data bytes: 26+2+2+100 = 130.
            respDataMove += lastChunkMove + (i - sizeStart) + 2;
            // Adds 2 for the previous chunk's trailing CRLF, which the branch above stepped over
            // without counting.
            if (lastChunkSize != -1) {
                respDataMove += 2;
            } else {
                respDataMove += startIndex;
            }
            lastChunkSize = sizeTmp;
            allChunkMove += lastChunkMove;
            allChunkSize += lastChunkSize;
            chunkBlockCnt++;
            return true;
        } else {// sizeTmp == 0
            // The zero chunk must be followed directly by CRLF, and anything else, such as trailer
            // lines, throws. For example, "0\r\n\r\n" after an earlier chunk adds 1 + 2 + 2 + 2 =
            // 7 to respDataMove.
            int total = endIndex + 1 - (parseIndex = i + 2);
            if (total < 2) {
                return false;
            }
            if (bb.get(parseIndex) == '\r' && bb.get(parseIndex + 1) == '\n') {
                lastChunkMove = 0;
                respDataMove += lastChunkMove + (i - sizeStart) + 2 + 2;
                if (lastChunkSize != -1) {
                    respDataMove += 2;
                } else {
                    respDataMove += startIndex;
                }
                lastChunkSize = 0;
                chunkBlockCnt++;
                return true;
            } else {
                throw new RuntimeException("end sign expect \\r\\n");
            }
        }
    }

    // 读取分块大小，返回{分块大小, 分块数据起始索引}，数据不足时返回{-1, -1}
    public static int[] readChunkSize(ByteBuffer bb, int startIndex, int endIndex) {
        StringBuffer sbf = new StringBuffer(8);
        byte j;
        boolean isSizeOk = false;
        int i = startIndex;
        for (; i <= endIndex; i++) {
            j = bb.get(i);
            if (j == '\r') {
                if (i + 1 > endIndex) {
                    return new int[] { -1, -1 };
                }
                j = bb.get(i + 1);
                if (j == '\n') {
                    isSizeOk = true;
                    break;
                }
            } else {
                char cc = (char) j;
                if (isHexChar(cc)) {
                    sbf.append(cc);
                }
            }
        }
        if (!isSizeOk) {
            return new int[] { -1, -1 };
        }
        if (sbf.length() == 0) {
            throw new RuntimeException("chunkSize is not exists!");
        }
        int sizeTmp = Integer.parseInt(sbf.toString(), 16);
        return new int[] { sizeTmp, i + 2 };
    }

    /**
     * Call after a successful scanChunkData once the caller has drained up to the limit. Restoring
     * the limit to bufferSize and compacting moves the unread bytes, from position onward, to
     * index 0. respDataMove returns to 0 because indexes now start at the front.
     */
    public void afteMoveChunk(ByteBuffer bb) {
        if (bufferSize > 0) {
            bb.limit(bufferSize);
            bb.compact();
            bufferSize = 0;
        }
        respDataMove = 0;
    }

    // 扫描bb中的分块数据，in:startIndex - 要扫描的数据的起始索引,包括上次scan没扫完的chunkSize,endIndex - 要扫描的数据的最后一个索引
    public boolean scanChunkData(ByteBuffer bb, int startIndex, int endIndex) {
        // Expects bb in write mode with position just after the last data byte, since flip takes
        // that position as the end of data.
        scanChunkMove = 0;
        int allMoveBefore = allChunkMove;

        boolean b = parseChunked(bb, startIndex, endIndex);
        // The loop continues only while each parsed chunk was complete. It ends on a partial
        // chunk, on the terminal chunk, or when the next parse lacks data. In the last case b
        // stays true, so the blocks already parsed are still exposed.
        while (b) {
            // Counts chunk data only, not size lines or CRLFs. For example, chunks of 3 and 2
            // bytes that are fully present give 5.
            scanChunkMove = allChunkMove - allMoveBefore;
            if (lastChunkSize != 0) {
                if (lastChunkMove < lastChunkSize) {
                    break;
                } else {
                    boolean b0 = parseChunked(bb, respDataMove, endIndex);
                    if (b0) {
                        continue;
                    } else {
                        break;
                    }
                }
            } else {
                break;
            }
        }
        if (b) {
            if (lastChunkSize == 0) {
                this.respDataOk = true;
            }
            // flip makes the old position the limit, which is saved in bufferSize. Cutting the
            // limit to respDataMove hides bytes past the last parsed piece until afteMoveChunk.
            bb.flip();
            bufferSize = bb.limit();
            bb.limit(this.respDataMove);
        }
        // On false the buffer is left in write mode, so the caller can read more data and scan
        // again.
        return b;
    }

    public int getLastChunkSize() {
        return lastChunkSize;
    }

    public int getLastChunkMove() {
        return lastChunkMove;
    }

    public int getRespDataMove() {
        return respDataMove;
    }

    public String toString() {
        StringBuffer sbf = new StringBuffer(128);
        this.toString(sbf);
        return sbf.toString();
    }

    public void toString(StringBuffer sbf) {
        sbf.append("bufferSize:").append(bufferSize).append(";chunkBlockCnt:").append(chunkBlockCnt)
                .append(";lastChunkSize:").append(lastChunkSize).append(";allChunkSize:").append(allChunkSize)
                .append(";lastChunkMove:").append(lastChunkMove).append(";allChunkMove:").append(allChunkMove)
                .append(";respDataMove:").append(respDataMove).append(";respDataOk:").append(respDataOk);
    }

    public boolean isRespDataOk() {
        return respDataOk;
    }

    public int getScanChunkMove() {
        return scanChunkMove;
    }
}
