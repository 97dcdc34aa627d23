package com.i2c.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's logging library, which can't be had here. It hands every entry on to
 * java.util.logging.
 */
public class I2cLogger {

    public static final Logger logger = Logger.getLogger("com.i2c");

    public static final Level SEVERE = Level.SEVERE;
    public static final Level WARNING = Level.WARNING;
    public static final Level INFO = Level.INFO;
    public static final Level FINE = Level.FINE;
}
