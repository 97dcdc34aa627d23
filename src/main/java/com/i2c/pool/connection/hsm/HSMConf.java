/*
 * Holds the settings for an HSM connection pool and fills them either from direct arguments or
 * from a properties file. Both loadConf overloads write the public fields in a fixed order and
 * stop at the first hard error, so a failed load can leave earlier fields updated and later ones
 * at their previous values. On success both routes end in validateConf, which may clamp the pool
 * sizes. Problems are reported by email, and some are also logged; a false result means the
 * settings are unusable.
 */
package com.i2c.pool.connection.hsm;

import com.i2c.utils.emailing.I2cEmailer;
import com.i2c.utils.logging.I2cLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HSMConf {

    /**
     * Prefixes that getMessage puts in front of missing-key messages.
     */
    public static final String ERROR = "ERROR: ";
    public static final String WARNING = "WARNING: ";
    /**
     * Set only by the file-based loadConf, before parsing, so it holds the path even when parsing
     * fails; it stays null after an argument-based load.
     */
    private String confPath_;

    public String getConfPath() {
        return confPath_;
    }
    /**
     * Property keys that parseConf looks up, one per field below.
     */
    public static final String HSM_ALIAS = "hsm_alias";
    public static final String HSM_IP = "hsm_ip";
    public static final String HSM_PORT = "hsm_port";
    public static final String INITIAL_POOL_SIZE = "init_pool_size";
    public static final String INC_POOL_SIZE = "inc_pool_size";
    public static final String MAX_POOL_SIZE = "max_pool_size";
    public static final String MAX_FAULTY_TRIES = "max_tries_to_verify_faulty_hsm";
    public static final String AUTO_REINIT = "auto_reinit";
    public static final String RE_INIT_TIME = "auto_reinit_interval";
    public static final String HSM_STATUS = "hsm_faulty_status";
    /**
     * These defaults survive only until a load assigns the field.
     */
    public String hsmAlias = "";
    public String hsmIp = "";
    public int hsmPort;
    public int initPoolSize = 1;
    public int incPoolSize = 0;
    public int maxPoolSize = 1;
    public int maxRetryToMarkFaulty = 0;
    public boolean autoReinit = true;
    public int reInitInterval = 5;
    public boolean hsmFaulty = false;

    /**
     * A null alias only triggers a warning email. A negative port returns false after hsmIp and
     * hsmPort are written, and port 0 is accepted. A reInitInterval of zero or less fails after
     * the pool fields are written but before hsmFaulty is. Otherwise the result comes from
     * validateConf, which may change initPoolSize and incPoolSize.
     */
    public boolean loadConf(String hsmAlias, String hsmIp, int hsmPort, int initPoolSize,
            int incPoolSize, int maxPoolSize, int maxRetryToMarkFaulty, boolean autoReinit,
            int reInitInterval, boolean hsmFaulty){
        
        this.hsmAlias = hsmAlias;
        if(hsmAlias == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.WARNING_SUBJECT, getMessage(HSM_ALIAS, WARNING));
        }
       
        this.hsmIp = hsmIp;
        this.hsmPort = hsmPort;
        if(hsmPort < 0){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, HSM_PORT+" is set as negative");
            return false;
        }
        
        this.initPoolSize = initPoolSize;
        this.incPoolSize = incPoolSize;
        this.maxPoolSize = maxPoolSize;
        this.maxRetryToMarkFaulty = maxRetryToMarkFaulty;
        this.autoReinit = autoReinit;
        this.reInitInterval = reInitInterval;
        if(reInitInterval <= 0){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, RE_INIT_TIME+" is set either as zero or -ve.");
            return false;
        }

        this.hsmFaulty = hsmFaulty;

        return validateConf();
    }
    

    /**
     * The path must name an existing regular file; otherwise the problem is logged at INFO,
     * emailed, and false is returned. A read error is thrown as IOException, and the finally block
     * still closes the stream.
     */
    public boolean loadConf(String confPath) throws FileNotFoundException, IOException {

        boolean loaded = false;

        File confFile = new File(confPath);

        if (confFile.isFile() && confFile.exists()) {

            InputStream is = new FileInputStream(confPath);
            try {

                Properties prop = new Properties();

                prop.load(is);

                confPath_ = confPath;

                loaded = this.parseConf(prop);

                // Validation runs only when every required key parsed, so a missing key is never
                // followed by validation messages.
                if(loaded)
                    loaded = this.validateConf();

                prop.clear();

                prop = null;
            } finally {
                is.close();
            }
            is = null;

        } else {
            String msg = new StringBuilder("Configuration file '").append(confFile.getAbsolutePath()).append("' does not exist.").toString();
            I2cLogger.logger.log(I2cLogger.INFO, msg);
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);
            return false;
        }
        return loaded;
    }

    /**
     * Required keys are read in order, and the first missing one sends an error email and returns
     * false. Numbers go straight to Integer.parseInt, so a non-numeric value throws
     * NumberFormatException out of loadConf. The same happens with trailing whitespace, because
     * Properties keeps it in values.
     */
    private boolean parseConf(Properties prop) {

        String temp_value = "";

        hsmAlias = prop.getProperty(HSM_ALIAS);
        if(hsmAlias == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.WARNING_SUBJECT, getMessage(HSM_ALIAS, WARNING));
        }

        hsmIp = prop.getProperty(HSM_IP);
        if(hsmIp == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(HSM_IP, ERROR));
            return false;
        }

        temp_value = prop.getProperty(HSM_PORT);
        if(temp_value == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(HSM_PORT, ERROR));
            return false;
        }
        hsmPort = Integer.parseInt(temp_value);
        if(hsmPort < 0){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, HSM_PORT+" is set as negative");
            return false;
        }

        temp_value = prop.getProperty(INITIAL_POOL_SIZE);
        if(temp_value == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(INITIAL_POOL_SIZE, ERROR));
            return false;
        }
        initPoolSize = Integer.parseInt(temp_value);
        
        temp_value = prop.getProperty(INC_POOL_SIZE);
        if(temp_value == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(INC_POOL_SIZE, ERROR));
            return false;
        }
        incPoolSize = Integer.parseInt(temp_value);
        
        temp_value = prop.getProperty(MAX_POOL_SIZE);
        if(temp_value == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(MAX_POOL_SIZE, ERROR));
            return false;
        }
        maxPoolSize = Integer.parseInt(temp_value);

        temp_value = prop.getProperty(MAX_FAULTY_TRIES);
        if(temp_value == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(MAX_FAULTY_TRIES, ERROR));
            return false;
        }
        maxRetryToMarkFaulty = Integer.parseInt(temp_value);

        temp_value = prop.getProperty(AUTO_REINIT);
        if(temp_value == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(AUTO_REINIT, ERROR));
            return false;
        }
        // Any value other than "0" after trimming enables auto reinit. For example "1", "yes" and
        // "false" all give true, and " 0 " gives false.
        autoReinit = !temp_value.trim().equals("0");

        temp_value = prop.getProperty(RE_INIT_TIME);
        if(temp_value == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(RE_INIT_TIME, ERROR));
            return false;
        }
        reInitInterval = Integer.parseInt(temp_value);
        // Unlike the pool sizes, the interval is range-checked here, so zero or a negative value
        // fails before validateConf runs.
        if(reInitInterval <= 0){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, RE_INIT_TIME+" is set either as zero or -ve.");
            return false;
        }

        // a missing status key is reported but does not fail the load
        temp_value = prop.getProperty(HSM_STATUS);
        // A missing status key is emailed under the error subject but still counts as not faulty.
        if(temp_value == null){
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(HSM_STATUS, ERROR));
            hsmFaulty = false;
        }
        else
            hsmFaulty = !temp_value.trim().equals("0");

        return true;
    }

    /**
     * A non-positive maximum fails outright. After that, at most one of the following branches
     * runs, so the checks overlap. Example: init 3, inc 0, max 5 keeps init 3 and sets inc to 0.
     * Init 0 and inc 0 fails. Init -2 with inc 4 sets init to 0.
     */
    private boolean validateConf() {

        if(maxPoolSize <= 0){
            String message = "Maximum pool size is configured either as zero or -ve. So pool cannot be used.";
            I2cLogger.logger.log(I2cLogger.SEVERE, message);
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, message);
            return false;
        }

        // When init exceeds max it is clamped, for example 10 becomes 4 when max is 4. The
        // incremental branches are then skipped, so a negative incPoolSize stays as configured.
        if(initPoolSize > maxPoolSize){
            String message =
                        new StringBuilder("Initial pool size is configured as greater than available maximum pool size. ")
                        .append("Pool will be initialize with initial size '").append(maxPoolSize)
                        .append("' despite '").append(initPoolSize).append("'.")
                        .toString();
            initPoolSize = maxPoolSize;
            I2cLogger.logger.log(I2cLogger.WARNING, message);
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.WARNING_SUBJECT, message);
        }
        else if(initPoolSize <= 0 && incPoolSize <= 0){
            String message =
                        new StringBuilder("Both initial and incremental pool size are configured either as zero or -ve. ")
                        .append("So poolset cannot be used.")
                        .toString();
            I2cLogger.logger.log(I2cLogger.SEVERE, message);
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, message);
            return false;
        }
        else if(incPoolSize <= 0){
            String message =
                        new StringBuilder("Incremental pool size is configured either as zero or -ve. ")
                        .append("So poolset will always be of size '").append(initPoolSize).append("'.")
                        .toString();
            // This normalises a negative increment to 0, meaning the pool never grows. The case is
            // logged as a warning but emailed under the error subject.
            incPoolSize = 0;
            I2cLogger.logger.log(I2cLogger.WARNING, message);
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, message);
        }
        else if(initPoolSize <= 0){
            String message =
                        new StringBuilder("Initial pool size is configured either as zero or -ve. ")
                        .append("So continueing by making initial pool size as zero.")
                        .toString();
            // This case is reached only when incPoolSize is positive, so the pool can still start
            // empty and grow in increments.
            initPoolSize = 0;
            I2cLogger.logger.log(I2cLogger.WARNING, message);
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.WARNING_SUBJECT, message);
        }

        return true;
    }

    /**
     * For example, getMessage(HSM_IP, ERROR) returns "ERROR: Key 'hsm_ip' is not defined."
     */
    private String getMessage(String key, String level){
        return new StringBuilder(level).append("Key '").append(key)
                .append("' is not defined.").toString();
    }
}
