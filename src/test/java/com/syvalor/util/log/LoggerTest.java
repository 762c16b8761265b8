package com.syvalor.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void consoleOrFileLoggerLevelsConsoleFileAndRolling() throws Exception {
        File logFile = new File(tmp.getRoot(), "logs/app.log");
        ConsoleOrFileLogger logger = new ConsoleOrFileLogger(AbstractLogger.LOGLEVEL_INFO);
        logger.setCharsetName("UTF-8");
        logger.setLogFilePath(logFile.getPath());
        logger.setLogToFile(true);

        PrintStream oldOut = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            logger.debug("dbg-msg");
            logger.info("info-msg");
            logger.warn("warn-msg");
            logger.error("error-msg", new IllegalStateException("boom"));
        } finally {
            System.setOut(oldOut);
        }
        logger.getOut().flush();
        String out = console.toString("UTF-8");
        String file = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
        for (String text : new String[] { out, file }) {
            assertFalse(text.contains("dbg-msg"));
            assertTrue(text.contains("[INFO] info-msg"));
            assertTrue(text.contains("[WARN] warn-msg"));
            assertTrue(text.contains("[ERROR] error-msg"));
            assertTrue(text.contains("IllegalStateException: boom"));
        }

        // rolling by size: the current file moves to .1, .1 to .2, and at most logFileCnt are kept
        logger.setLogToConsole(false);
        logger.setLogFileCnt(2);
        logger.setOneLogFileSize(10);
        for (int i = 0; i < 4; i++) {
            logger.warn("roll-" + i);
        }
        logger.closeFileStream();
        assertTrue(new File(logFile.getPath() + ".1").isFile());
        assertTrue(new File(logFile.getPath() + ".2").isFile());
        assertFalse(new File(logFile.getPath() + ".3").exists());
        assertTrue(new String(Files.readAllBytes(logFile.toPath()), "UTF-8").contains("roll-3"));
    }

    @Test
    public void log4jLoggerFollowsLog4jLevel() {
        AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
        assertSame(Log4jLogger.getInstance(), logger);

        Logger log4j = Logger.getLogger(Log4jLogger.class);
        StringWriter sw = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), sw);
        log4j.addAppender(appender);
        Level oldLevel = log4j.getLevel();
        log4j.setLevel(Level.INFO);
        try {
            assertEquals(AbstractLogger.LOGLEVEL_INFO, logger.getLogLevel());
            assertFalse(logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG));
            logger.debug("l4j-debug");
            logger.info("l4j-info");
            AbstractLogger.errorMsg(logger, "l4j-error");
        } finally {
            log4j.removeAppender(appender);
            log4j.setLevel(oldLevel);
        }
        String text = sw.toString();
        assertFalse(text.contains("l4j-debug"));
        assertTrue(text.contains("INFO - l4j-info"));
        assertTrue(text.contains("ERROR - l4j-error"));
    }
}
