package com.i2c.pool.connection.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.i2c.api.hsm.HSMConnection;
import com.i2c.api.hsm.HSMServer;
import com.i2c.utils.emailing.I2cEmailer;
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
import java.util.Properties;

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
    private String logFile_;

    @Before
    public void startHSM() throws Exception {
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
        try (Reader reader = new FileReader("hsm-pool-1.ini")) {
            prop.load(reader);
        }
        prop.setProperty(HSMConf.HSM_PORT, String.valueOf(this.hsm_.getPort()));
        prop.setProperty(HSMConf.AUTO_REINIT, "0");
        for (String change : changes) {
            String[] pair = change.split("=", 2);
            if (pair.length == 1) {
                prop.remove(pair[0]);
            } else {
                prop.setProperty(pair[0], pair[1]);
            }
        }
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
        System.setProperty("mail.smtp.host", smtp.getSmtp().getBindTo());
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        System.setProperty("mail.from", "pool@localhost");
        System.setProperty("mail.to", "ops@localhost");
        try {
            String conf = this.ini(HSMConf.HSM_IP);
            assertThrows(Exception.class, () -> new HSMPool(this.logFile_, conf));

            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals(I2cEmailer.a.ERROR_SUBJECT, mail.getSubject());
            assertEquals("ERROR: Key 'hsm_ip' is not defined.", GreenMailUtil.getBody(mail).trim());
        } finally {
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            System.clearProperty("mail.from");
            System.clearProperty("mail.to");
            smtp.stop();
        }
    }
}
