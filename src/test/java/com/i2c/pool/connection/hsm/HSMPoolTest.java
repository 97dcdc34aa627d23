/*
 * Tests HSMPool end to end against an HSMServer bound to a free loopback port before each test and
 * closed after it. Pools are built either from ini files, which ini() derives from the project's
 * hsm-pool-1.ini, or from values. The tests then check lending, growth and release counts,
 * settings that are rejected or adjusted, error mail, and fault marking and re-initialization. The
 * temporary folder is per test, so the log file and ini copies never carry over between tests.
 */
package com.i2c.pool.connection.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.i2c.api.hsm.HSMConnection;
import com.i2c.api.hsm.HSMServer;
import com.i2c.utils.emailing.I2cEmailer;
import com.i2c.utils.logging.I2cLogger;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs HSMPool as TestPoolMain does, against the HSM stand-in on a free loopback port.
 */
public class HSMPoolTest {

    @Rule
    public TemporaryFolder folder_ = new TemporaryFolder();

    private HSMServer hsm_;
    /**
     * HSMConnection appends to this file on each connect and request, so its absence shows that no
     * connection was opened.
     */
    private String logFile_;

    @Before
    public void startHSM() throws Exception {
        // Port 0 binds a free port; getPort() gives the real one to the configurations.
        this.hsm_ = new HSMServer(0);
        this.hsm_.start();
        this.logFile_ = new File(this.folder_.getRoot(), "hsm-pool").getPath();
    }

    @After
    public void stopHSM() throws IOException {
        this.hsm_.close();
    }

    /**
     * Writes the project's hsm-pool-1.ini, pointed at the stand-in and with auto re-initialization
     * off, after the changes: "key=value" sets a key and "key" drops it.
     * @return Path of the file written.
     */
    private String ini(String... changes) throws IOException {
        Properties prop = new Properties();
        // The path is relative, so the tests must run with the project root as working directory.
        try (Reader reader = new FileReader("hsm-pool-1.ini")) {
            prop.load(reader);
        }
        prop.setProperty(HSMConf.HSM_PORT, String.valueOf(this.hsm_.getPort()));
        prop.setProperty(HSMConf.AUTO_REINIT, "0");
        for (String change : changes) {
            // A limit of 2 keeps any later '=' in the value: "init_pool_size=7" gives
            // ["init_pool_size", "7"], while "hsm_ip" gives one element and its key is removed.
            String[] pair = change.split("=", 2);
            if (pair.length == 1) {
                prop.remove(pair[0]);
            } else {
                prop.setProperty(pair[0], pair[1]);
            }
        }
        // newFile() picks a unique name, so several ini() calls in one test don't overwrite each
        // other.
        File file = this.folder_.newFile();
        try (Writer writer = new FileWriter(file)) {
            prop.store(writer, null);
        }
        return file.getPath();
    }

    @Test
    public void encryptsAndDecryptsThroughAPoolFromAnIniFile() throws Exception {
        HSMPool pool = new HSMPool(this.logFile_, this.ini());
        HSMConnection conn = pool.getConnection();

        String data = "ALEX MORGAN IS GOOD BOY.";
        String encrypted = conn.doEncrypt(data);
        assertNotEquals(data, encrypted);
        assertEquals(data, conn.doDecrypt(encrypted));

        assertTrue(pool.releaseConnection(conn));
        assertEquals(0, pool.countBusy());
    }

    @Test
    public void emailsAProblemToTheSmtpServer() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // I2cEmailer reads these properties on each send; the finally block clears them so later
        // tests send no mail.
        System.setProperty("mail.smtp.host", smtp.getSmtp().getBindTo());
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        System.setProperty("mail.from", "pool@localhost");
        System.setProperty("mail.to", "ops@localhost");
        try {
            String conf = this.ini(HSMConf.HSM_IP);
            assertThrows(Exception.class, () -> new HSMPool(this.logFile_, conf));

            // Waits up to 5000 ms for exactly one message.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals(I2cEmailer.emailer.ERROR_SUBJECT, mail.getSubject());
            assertEquals("ERROR: Key 'hsm_ip' is not defined.", GreenMailUtil.getBody(mail).trim());
        } finally {
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            System.clearProperty("mail.from");
            System.clearProperty("mail.to");
            smtp.stop();
        }
    }

    @Test
    public void rejectsOrAdjustsTheSettingsOfAnIniFile() throws Exception {
        // Each row is the change list for one ini file; the init and inc sizes are rejected only
        // when both are 0 in the same file.
        String[][] rejected = {{HSMConf.MAX_POOL_SIZE}, {"hsm_port=-1"}, {"auto_reinit_interval=0"},
            {"max_pool_size=0"}, {"init_pool_size=0", "inc_pool_size=0"}, {"hsm_faulty_status=1"}};
        for (String[] changes : rejected) {
            String conf = this.ini(changes);
            // The joined changes name the failing row in the assertion message.
            assertThrows(String.join(",", changes), Exception.class, () -> new HSMPool(this.logFile_, conf));
        }

        // An init size of 7 above a max of 5 is lowered to 5, and 5 connections are opened.
        HSMPool pool = new HSMPool(this.logFile_, this.ini("init_pool_size=7", "max_pool_size=5"));
        assertEquals(5, pool.getHSMConfiguration().initPoolSize);
        assertEquals(5, pool.countFree());

        pool = new HSMPool(this.logFile_, this.ini("inc_pool_size=-2"));
        assertEquals(0, pool.getHSMConfiguration().incPoolSize);
    }

    @Test
    public void opensTheInitialConnectionsOfAPoolFromValues() throws Exception {
        int port = this.hsm_.getPort();
        // The call with 0 and 0 in place of 3 and 1 must throw, as the ini file with both pool
        // sizes 0 does.
        HSMPool pool = new HSMPool(this.logFile_, "hsm-1", "127.0.0.1", port, 3, 1, 5, 2, false, 5, false);
        assertEquals(3, pool.countFree());
        assertThrows(Exception.class,
                () -> new HSMPool(this.logFile_, "hsm-1", "127.0.0.1", port, 0, 0, 5, 2, false, 5, false));

        // With 0 in place of 5, initPool returns false instead of throwing; the later call
        // rebuilds the pool with 2 free connections.
        assertFalse(pool.initPool("hsm-1", "127.0.0.1", port, 2, 1, 0, 2, false, 5, false));
        assertTrue(pool.initPool("hsm-1", "127.0.0.1", port, 2, 1, 5, 2, false, 5, false));
        assertEquals(2, pool.countFree());
    }

    @Test
    public void lazyPoolConnectsOnDemandOneAtATime() throws Exception {
        // This constructor opens nothing up front, which the missing log file confirms.
        HSMPool pool = new HSMPool(this.logFile_, "hsm-1", "127.0.0.1", this.hsm_.getPort(), 3, 2, false, 5, false);
        assertFalse("no connection is opened", new File(this.logFile_).exists());

        // Each get opens one connection straight to busy: free stays 0 and available falls from 2
        // to 0, then the fourth get returns null.
        for (int busy = 1; busy <= 3; busy++) {
            assertNotNull(pool.getConnection());
            assertCounts(pool, 0, busy, 3 - busy);
        }
        assertNull(pool.getConnection());
    }

    @Test
    public void lendsGrowsAndTakesBackConnections() throws Exception {
        // Trace: 2 free; two gets give 0 free, 2 busy, 3 available (5 - 2). The third get grows by
        // 2, lends one and leaves 1 free, 3 busy, 1 available. The next gets take the free one,
        // then open the last one.
        HSMPool pool = new HSMPool(this.logFile_, "hsm-1", "127.0.0.1", this.hsm_.getPort(), 2, 2, 5, 2, false, 5, false);
        HSMConnection first = pool.getConnection();
        assertNotNull(pool.getConnection());
        assertCounts(pool, 0, 2, 3);

        assertNotNull(pool.getConnection());
        assertCounts(pool, 1, 3, 1);

        assertNotNull(pool.getConnection());
        assertNotNull(pool.getConnection());
        assertCounts(pool, 0, 5, 0);
        assertNull(pool.getConnection());

        assertTrue(pool.releaseConnection(first));
        assertCounts(pool, 1, 4, 0);
        // A connection that is no longer busy is refused, and the counts stay unchanged.
        assertFalse("released twice", pool.releaseConnection(first));
        assertCounts(pool, 1, 4, 0);

        // All connections end neither free nor busy, so all 5 become available again.
        pool.releaseAllConnection();
        assertCounts(pool, 0, 0, 5);
    }

    @Test
    public void marksTheHSMFaultyWhenItHasGoneAway() throws Exception {
        List<String> severe = new ArrayList<>();
        // The logger is static and shared, so this handler is removed in finally to keep it from
        // seeing other tests' records.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == I2cLogger.SEVERE) {
                    severe.add(record.getMessage());
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        I2cLogger.logger.addHandler(handler);
        try {
            HSMPool pool = this.faultyPool();
            assertTrue(pool.getHSMConfiguration().hsmFaulty);
            assertEquals(0, pool.countFree());
            // One ConnectException is logged for each of the pool's two verification attempts.
            assertEquals(2, severe.stream().filter(m -> m.startsWith("java.net.ConnectException")).count());
        } finally {
            I2cLogger.logger.removeHandler(handler);
        }
        // ini() still writes the closed server's port, so building a pool from it fails.
        String conf = this.ini();
        assertThrows(Exception.class, () -> new HSMPool(this.logFile_, conf));
    }

    @Test
    public void reInitializesWhenTheHSMIsBack() throws Exception {
        HSMPool pool = this.faultyPool();
        // With no server listening, no connection is made and the HSM stays faulty.
        assertEquals(0, pool.reInitialize(1));
        assertTrue(pool.getHSMConfiguration().hsmFaulty);

        // The same port can be bound again because close() waited for the accept thread to let it
        // go.
        this.hsm_ = new HSMServer(pool.getHSMConfiguration().hsmPort);
        this.hsm_.start();
        assertEquals(2, pool.reInitialize(2));
        assertFalse(pool.getHSMConfiguration().hsmFaulty);
        assertNotNull(pool.getConnection().doEncrypt("data"));
    }

    /**
     * Lends the only connection of a pool that tries twice to verify a faulty HSM, stops the HSM
     * and asks for one more connection, which the pool can't make.
     */
    private HSMPool faultyPool() throws Exception {
        HSMPool pool = new HSMPool(this.logFile_, "hsm-1", "127.0.0.1", this.hsm_.getPort(), 1, 1, 3, 2, false, 5, false);
        assertNotNull(pool.getConnection());
        // Closing drops the lent connection and refuses new ones, so the next get fails.
        this.hsm_.close();
        assertNull(pool.getConnection());
        return pool;
    }

    private static void assertCounts(HSMPool pool, int free, int busy, int available) {
        // The message names the count that differs.
        assertEquals("free", free, pool.countFree());
        assertEquals("busy", busy, pool.countBusy());
        assertEquals("available", available, pool.countAvailable());
    }
}
