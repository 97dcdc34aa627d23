package com.i2c.pool.connection.hsm;

import com.i2c.api.hsm.HSMConnection;
import com.i2c.utils.emailing.I2cEmailer;
import com.i2c.utils.logging.I2cLogger;

import java.util.Vector;

/**
 * This is the pool for HSMConnection objects. The idea to use the pool is the
 * connection establishing, closing and re-establishing is a costly operation.
 * When a single connection object is shared and access to it is synchronized,
 * a second thread that wants the connection is blocked until the first thread
 * releases it. This will make all the threads in blocking mode while accessing
 * the HSM object. So using the pool will work smoothly than waiting for the one
 * connection for which other threads need to be blocked.
 * 
 * Following parameters must be passed to this pool:
 * -> HSM Alias
 * -> HSM IP
 * -> HSM Port
 * -> Initial Pool Size
 * -> Increase Pool Size - by how much the pool size must be incremented in case
 * the pool is fully utilized but request is still there.
 * -> Maximum Pool Size
 * -> Max retry to mark the HSM as faulty
 * -> Auto re-initilize the pool
 * -> Re-initialization interval in case autoReinit is true. It is in minutes.
 * -> Faulty - boolean as true/false to force pool to ignore this object.
 * 
 * Or alternatively, all the above parameters can be passed in the INI file.
 * If this is the case, then the above parameters will not be used. The
 * variation of the constructor is available for it.
 * 
 * In order to get the connection from the pool, the getConnetion() is the main
 * function. This is to be called for getting the connection from the pool. This
 * function will check into number of Busy Connections (who are busy) and free
 * connections (who are free). Pool must be maintained to check whether the Busy
 * connection is already available or not. In this case, it will be returned to
 * the user. If there is no free connection in the pool, then depends on the
 * pool usage, pool will either increase the pool size or return NULL without
 * any connection.
 * 
 * In order to free the connection usage and make it free, the
 * releaseConnection() function is available.
 *
 */
public class HSMPool {
	/* HSM Configuration is kept in this variable */
	private HSMConf hsmConf_ = new HSMConf();
	
	/**
	 * Passed to every HSMConnection this pool creates, including the probe connections made by
	 * checkForFaulty.
	 */
	private String logFilePath_;
	
	/**
	 * Contains the complete path to the configuration file.
	 */
	private String confFile_;
	
	/* This vector contains the free connections */
	private Vector freeConn_;
		
	/* This vector contains the busy connections */
	private Vector busyConn_;
	
	/**
	 * Default constructor is made privately so it cannot be used to 
	 * instantiate the object for this 
	 * @throws java.lang.Exception
	 */
	private HSMPool() throws Exception {
	
	}
    
	/**
	 * In some cases, where HSM configuration parameters are passed with the 
	 * parameters in the pool like alias, ip, port etc, then in that case, 
	 * this constructor can be used without passing the configuration file.
	 * 
	 * 
	 * @param hsmAlias HSM' Alias which will be user to initialize the pool.
	 * @param hsmIp	HSM' IP which will be user to initialize the pool.
	 * @param hsmPort HSM' Port which will be user to initialize the pool.
	 * @param maxPoolSize Maximum pool size or the total number of connections in the pool.
	 * @param maxRetryToMarkFaulty Maximum number of time to test the HSM for faulty check. 
	 * @param autoReinit Boolean value to reinitialize the pool. If true, then it will continously
	 * try to reinitialize the pool if HSM is marked or found as faulty.
	 * @param reInitInterval Reinitialization interval in minutes. Even if auto reinit is true, but it will
	 * be used only when autoReinit is true and pool is found faulty.
	 * @param hsmFaulty Boolean value to tell whether the HSM entry should be active of not. It is false  
	 * by default.
	 * @throws java.lang.Exception
	 */
	public HSMPool(
			String logFilePath,
			String hsmAlias, 
			String hsmIp, 
			int hsmPort, 
			int maxPoolSize,
			int maxRetryToMarkFaulty,
			boolean autoReinit,
			int reInitInterval,
			boolean hsmFaulty) throws Exception {
	
		// This constructor will call the HSMPool() constructor which is private 
		this();

		this.logFilePath_ = logFilePath;
		this.hsmConf_.hsmAlias = hsmAlias;
		this.hsmConf_.hsmIp = hsmIp;
		this.hsmConf_.hsmPort = hsmPort;
		// Fields are assigned before each check, but a failed check throws from the constructor,
		// so no half-filled pool reaches the caller. Port 0 passes; only negative values are
		// rejected.
		if (this.hsmConf_.hsmPort < 0) {
			I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, 
				"Port is passed as negative.\nNegative value for HSM port is not allowed");
			throw new Exception("Negative value for HSM port is not allowed");
		}
		/* Initial pool size and increase pool size is not used here and always equal one */
		this.hsmConf_.initPoolSize = 1;
		this.hsmConf_.incPoolSize = 1;
		this.hsmConf_.maxPoolSize = maxPoolSize;
		// A maximum of zero or less would leave getConnection no room to grow the pool, so it is
		// rejected with a log entry and an email.
		if (this.hsmConf_.maxPoolSize <= 0)	{
			String msg = "Maximum pool size is configured either as zero or -ve."
				+ " So pool cannot be used.";
			
			I2cLogger.logger.log(I2cLogger.SEVERE, msg);
			I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);
			throw new Exception(msg);
		}
		this.hsmConf_.maxRetryToMarkFaulty = maxRetryToMarkFaulty;
		this.hsmConf_.autoReinit = autoReinit;
		this.hsmConf_.reInitInterval = reInitInterval;
		// Checked even when autoReinit is false. reInitialize rebuilds a pool through this
		// constructor, so a non-positive interval makes every re-initialization fail.
		if (this.hsmConf_.reInitInterval <= 0) {
			I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, 
				"Reinit interval can neither be zero nor be -ve.");
				throw new Exception("Reinit interval can neither be zero nor be -ve.");
		}	
		this.hsmConf_.hsmFaulty = hsmFaulty;
		
		/* Setting up the pool and configuration is done so instantiate it and it will be 
		 * used through out in the pool.
		 */
		this.freeConn_ = new Vector();
		// No connection is opened here. Both lists start empty, so the first getConnection grows
		// the pool by one through increasePool. No ReinitPoolThread is started and confFile_ stays
		// null.
		this.busyConn_ = new Vector();
	}
	
    /**
     * It will instantiate the pool for the HSM. Some of the parameters are exclusive to pool like reinitalize etc
     * but other parameters are generic for the HSM to use.
     * 
     * @param hsmAlias HSM' Alias which will be user to initialize the pool.
     * @param hsmIp HSM' IP which will be user to initialize the pool.
     * @param hsmPort HSM' Port which will be user to initialize the pool.
     * @param initPoolSize Initial pool size. 
     * @param incPoolSize Increase pool size in case dynamic increment is required.
     * @param maxPoolSize Maximum pool size which is also restricted if dynamic increment is used. 
     * @param maxRetryToMarkFaulty Maximum number of time to test the HSM for faulty check.
     * @param autoReinit Boolean value to reinitialize the pool. If true, then it will continously 
     * try to reinitialize the pool if HSM is marked or found as faulty. 
     * @param reInitInterval Reinitialization interval in minutes. Even if auto reinit is true, but it will 
     * be used only when autoReinit is true and pool is found faulty.
     * @param hsmFaulty Boolean value to tell whether the HSM entry should be active of not. It is false  
     * by default. 
     * @throws java.lang.Exception if the pool cannot be initialized.
     */
    public HSMPool(
            String logFilePath,
            String hsmAlias, 
			String hsmIp, 
			int hsmPort, 
			int initPoolSize, 
			int incPoolSize, 
			int maxPoolSize,
			int maxRetryToMarkFaulty,
			boolean autoReinit,
			int reInitInterval,
			boolean hsmFaulty) throws Exception  {

    	// This constructor will call the HSMPool() constructor which is private 
    	this();

    	this.logFilePath_ = logFilePath;
        // On success the pool holds initPoolSize connections. No ReinitPoolThread is started here
        // even when autoReinit is true, and confFile_ stays null.
        if (initPool(
        		hsmAlias, 
        		hsmIp, 
        		hsmPort, 
        		initPoolSize,
        		incPoolSize,
        		maxPoolSize,
				  maxRetryToMarkFaulty,
				  autoReinit,
				  reInitInterval,
				  hsmFaulty))	{
        	return;
        }
        
        // Reached when loadConf rejects the values, or when the HSM is already marked faulty or is
        // found faulty while the first connections are made.
        throw new Exception("Error while initilizing the pool for HSM '" 
				+ this.hsmConf_.hsmIp + "'");
    }

    /**
     * Constructor to load the configuration before initilizing the HSM component.
     * @param confFilePath Configuration file path.
     * @throws java.lang.Exception
     */
    public HSMPool(String logFilePath, String confFilePath) throws Exception {
    	this.logFilePath_ = logFilePath;
		if (this.initPool(confFilePath))	{
			this.confFile_ = confFilePath;
			
			/* Creating thread to re-iniatilize the pool in case configuration say so */
			if (this.hsmConf_.autoReinit)	{
				// The thread wakes every reInitInterval minutes and only acts while hsmFaulty is
				// set.
				ReinitPoolThread thrd = new ReinitPoolThread(this, this.hsmConf_.reInitInterval);
				thrd.start();
			}
        }
        else	{
    		// Started before the throw, so the thread keeps trying to re-initialize this instance
    		// at every interval even though the caller receives an exception instead of the pool.
    		if (this.hsmConf_.autoReinit)	{
				ReinitPoolThread thrd = new ReinitPoolThread(this, this.hsmConf_.reInitInterval);
				thrd.start();
			}
        	
            throw new Exception("Error while initilizing the pool for HSM '" 
            		+ this.hsmConf_.hsmIp + "'");
        }
    }

    /**
     * It will be called to initialize the pool when constructor is not used to initialize the 
     * pool.
     * @param confFilePath Configuration file path.
     * @return boolean value showing the success or failure of the initialization.
     * @throws java.lang.Exception
     */
    public boolean initPool(String confFilePath) throws Exception {
        I2cLogger.logger.log(I2cLogger.INFO, 
			"---------Initializing the HSMPool----------");

        /* Firstly, deleting the busy connection if any */
        if (this.busyConn_ == null)	{
        	this.busyConn_ = new Vector();
        }
        else	{
        	// Connections handed out before this call are no longer tracked by the pool. The free
        	// list is rebuilt separately by initConnection.
        	this.busyConn_.removeAllElements();
        	this.busyConn_ = null;
        	this.busyConn_ = new Vector();
        }

        /* Firstly reading all the configuration */
        if (this.hsmConf_.loadConf(confFilePath))	{
        	// Returns false without opening connections when the HSM is marked faulty, or after
        	// dropping them when it is found faulty while connecting.
        	return initConnection();
        }

        return false;
    }

    /**
     * When re-initialization of the pool is to be done, this function can be used when pool is 
     * initialized with the configuration parameters passed in the argument rather than passing 
     * the configuration file. 
     * @param hsmAlias HSM' Alias which will be user to initialize the pool.
     * @param hsmIp HSM' IP which will be user to initialize the pool.
     * @param hsmPort HSM' Port which will be user to initialize the pool.
     * @param initPoolSize Initial pool size. 
     * @param incPoolSize Increase pool size in case dynamic increment is required.
     * @param maxPoolSize Maximum pool size which is also restricted if dynamic increment is used. 
     * @param maxRetryToMarkFaulty Maximum number of time to test the HSM for faulty check.
     * @param autoReinit Boolean value to reinitialize the pool. If true, then it will continously 
     * try to reinitialize the pool if HSM is marked or found as faulty. 
     * @param reInitInterval Reinatilization interval in minutes. Even if auto reinit is true, but it will 
     * be used only when autoReinit is true and pool is found faulty.
	 * @param hsmFaulty Boolean value to tell whether the HSM entry should be active of not. It is false 
	 * by default 
     * @return boolean value showing the success or failure of the initialization.
     */
 	public boolean initPool(
 			String hsmAlias, 
 			String hsmIp, 
 			int hsmPort,
 			int initPoolSize, 
 			int incPoolSize, 
 			int maxPoolSize,
 			int maxRetryToMarkFaulty,
 			boolean autoReinit,
 			int reInitInterval,
 			boolean hsmFaulty) throws Exception {
         I2cLogger.logger.log(I2cLogger.INFO, 
		"---------Initializing the HSMPool----------");
            
        /* Firstly, deleting the busy connection if any */
        if (this.busyConn_ == null)	{
        	this.busyConn_ = new Vector();
        }
        else	{
        	this.busyConn_.removeAllElements();
        	this.busyConn_ = null;
        	this.busyConn_ = new Vector();
        }

        /* Firstly reading all the configuration */
        if (this.hsmConf_.loadConf(
        		hsmAlias, 
        		hsmIp, 
        		hsmPort, 
				initPoolSize, 
				incPoolSize, 
				maxPoolSize,
				maxRetryToMarkFaulty,
				autoReinit,
				reInitInterval,
				hsmFaulty))	{
        	return initConnection();
        }

        return false;
    }
	
    /**
     * It will return the configuration file name only. If the pool was initialized with the values passed
     * rather than the configuration file, it will return null.
     * @return String which is the absolute path of the configuration file used to initialize the 
     * object.
     */
	public String getConfFile (){
		return this.confFile_;
	}

	/**
	 * It will return a connection which is usable.
	 *
	 * @return Return HSM object which can be used for all the supporting function supported by it,
	 * or null if no connection can be provided. 
	 */
    public synchronized HSMConnection getConnection() {
        // Synchronized so that taking a free connection, growing the pool and the recursive retry
        // happen as one step for the calling thread.
        I2cLogger.logger.log(I2cLogger.INFO, 
			"-----------Inside getConnection-----------");

        // This total is only used when doBusy found nothing, so both lists are unchanged by then.
        int currPoolSize = this.freeConn_.size() + this.busyConn_.size();
        /* If free connection is available */
        if (this.doBusy(this.freeConn_.size() - 1))	{
        	return (HSMConnection) this.busyConn_.lastElement();
        }
        
        /* If more connection can be made to increase the pool */
        if (currPoolSize < this.hsmConf_.maxPoolSize)	{
        	// increasePool returns true only when the free list is non-empty, so the recursive
        	// call succeeds in doBusy and recurses at most once.
        	if (this.increasePool())	{
        		return getConnection();
        	}
        	else	{
                String msg = "Problem during increase the pool size while configuration"
    				+ " says that more connections can be made to increase the pool."
    				+ " Please investigate it.";
                I2cLogger.logger.log(I2cLogger.SEVERE, msg);	
                I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);
        	}
        }
        
        // Null when every connection is busy at maxPoolSize, or when the HSM is faulty. Example:
        // max 4, free 0, busy 4 gives null without any attempt to connect.
        return null;
    }

    /**
     * It will return the connection back to the source so it can be used in future 
     * if required.
     * @param hsmConn HSM Connection object which was sent from the pool.
     * @return boolean value reflecting success or failure.
     */
    public synchronized boolean releaseConnection(HSMConnection hsmConn) {
        return this.doFree(hsmConn);
    }

    /**
     * Release all the connections means to assume all connections as free by removing
     * all its reference.
     */
    public synchronized void releaseAllConnection() {
    	// Only the references are dropped. Nothing is disconnected here, and afterwards
    	// countAvailable reports the full maximum again.
    	this.busyConn_.removeAllElements();
    	this.freeConn_.removeAllElements();
    }

    /**
     * It will re-initialize the pool again if it was not done before. 
     * @return Number of connections been made in the pool, or 0 on failure.
     */
    public synchronized int reInitialize(int initSize) {
    	try {
            I2cLogger.logger.log(I2cLogger.INFO, "----Trying to re-initialize the pool----");
            
            // This pool is never used. Its constructor only validates the stored port, maximum
            // size and interval, and it throws on a bad value, which lands in the catch below. It
            // opens no connection and starts no thread.
            new HSMPool(
            		this.logFilePath_,
            		this.hsmConf_.hsmAlias, 
            		this.hsmConf_.hsmIp, 
					this.hsmConf_.hsmPort,
					this.hsmConf_.maxPoolSize,
					this.hsmConf_.maxRetryToMarkFaulty,
					this.hsmConf_.autoReinit,
					this.hsmConf_.reInitInterval,
					false);
            
            // New connections are added to the current free list, which is not cleared first.
            int initDone = this.generateConnection(initSize);
            // generateConnection returns 0 whenever the HSM is found faulty, even after some
            // connections were made. So the faulty flag is cleared only when the HSM passed.
            if (initDone > 0)	{
            	this.hsmConf_.hsmFaulty = false;
            	
                String msg = "Pool has been re-initialized successfully for "
                	+ "HSM IP '" + this.hsmConf_.hsmIp + "' Port '" 
					+ this.hsmConf_.hsmPort + "'";
				I2cLogger.logger.log(I2cLogger.SEVERE, msg);
				I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.INFO_SUBJECT, msg);
                return initDone;
            }
            else	{
            	throw new Exception("Error while re-initilizing the pool for HSM '" 
					+ this.hsmConf_.hsmIp + "'");
            }
    	}
    	catch (Exception e)	{
    		e.printStackTrace();
    		
            String msg = "Re-initialization is failed for "
            	+ "HSM IP '" + this.hsmConf_.hsmIp + "' Port '" 
				+ this.hsmConf_.hsmPort + "'";
			I2cLogger.logger.log(I2cLogger.SEVERE, msg);
			I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);
    	}
    	
    	// Zero means an exception or a faulty HSM. The faulty flag stays as it was, so
    	// ReinitPoolThread tries again at the next interval.
    	return 0;
    }
    
    /**
     * It will return the system configuration in the object form to be used on any
     * environment.
     * @return HSMConf object containing various attributes of the HSM to be used.
     */
    public HSMConf getHSMConfiguration() {
    	return (this.hsmConf_);
    }

    /* ***********One can use the below functions to know more about the pool*** **/
   
    /**
     * This will tell the number of HSM connections that can still be created in the pool
     * before the maximum size is reached.
     * @return number of HSM objects available.
     */
    public int countAvailable()	{
    	// Example: max 5, free 1, busy 3 gives 1.
    	return (this.hsmConf_.maxPoolSize - this.freeConn_.size() - this.busyConn_.size());
    }
    
	/**
	 * This will tell the total number of free connections (which can be used based on demand)
	 * are available in the pool.
	 * @return number of HSM objects available.
	 */
	public int countFree() {
		return this.freeConn_.size();
	}
	
	/**
	 * This will tell the total number of busy connections (which can NOT be used based on demand)
	 * are being used in the system.
	 * @return number of HSM objects available.
	 */
	public int countBusy() {
		return this.busyConn_.size();
	}
	
	/**
	 * This will tell the maximum connections (which can be used based on demand)
	 * are available in the pool as its maximum size.
	 * @return number of HSM objects available.
	 */
	public int getMaxSize() {
		return this.hsmConf_.maxPoolSize;
	}
	
	/**
	 * It will be used to make connections.
	 * @param count Number of connections to make.
	 * @return Number of connections made, or 0 if the HSM is found faulty.
	 */
	public synchronized int generateConnection(int count)	{
		// freeConn_ is still null when a file-configured pool stopped before initConnection built
		// the free list, for example when the HSM was marked faulty at start-up.
		if (this.freeConn_ == null)	{
			this.freeConn_ = new Vector(count);
		}
		
        I2cLogger.logger.log(I2cLogger.INFO, "Generating new connections "
		+ "for HSM IP '" + this.hsmConf_.hsmIp + "' Port '" 
			+ this.hsmConf_.hsmPort + "'");

		int success = 0;
		for (int i = 0; i < count; i++)	{
	        try {
	            HSMConnection hsmConn = new HSMConnection(this.hsmConf_.hsmIp, this.hsmConf_.hsmPort, this.logFilePath_);
	            // A connection counts only if a dummy encryption returns a result. A null result
	            // goes through the same faulty check as a failed connection.
	            if (hsmConn.doEncrypt("FM007") == null)	{
	            	hsmConn.disconnect();
	            	/* Control will go in the catch block and the same procedure 
	            	 * will be followed as come in exception there. */
	            	throw new Exception("HSM couldn't pass the dummy encryption and seems to be faulty."); 
	            }
				// Index i never exceeds the list size because each earlier pass inserted exactly
				// one element. Connections already in the list shift behind the new ones.
				this.freeConn_.insertElementAt(hsmConn, i);
				success++;
	        }
	        catch (Exception e)	{
				e.printStackTrace();
				
	            // Once the HSM is judged faulty, all free connections are dropped and 0 is
	            // returned, including connections made earlier in this loop.
	            if (this.checkForFaulty(this.hsmConf_.hsmIp, this.hsmConf_.hsmPort))	{
	            	this.hsmConf_.hsmFaulty = true;
					this.freeConn_.removeAllElements();
					
					/* No need to continue it anymore */
					success = 0;
					break;
	            }
	            else	{
					String msg = "HSM IP '" + this.hsmConf_.hsmIp + "' Port '" + this.hsmConf_.hsmPort
						+ "' got some problem but faulty check is "
						+ "passed. \nPlease investigate why this problem occured. This "
						+ "might be due to network problem but please ensure.";
					I2cLogger.logger.log(I2cLogger.SEVERE, msg);	
					I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);
					// Repeats the same slot, so the loop ends only when every requested connection
					// is made or the HSM is marked faulty.
					i--;
				}
	        }
		}

		return success;
	}

	/**
     * This function will check the HSM object if it is not faulty. It will try
     * to create the connection and run a dummy encryption, up to the configured
     * number of retries. If any attempt succeeds, the HSM is not faulty. If the
     * machine is not reachable or the dummy encryption fails on every attempt,
     * the HSM is treated as faulty.
     * @param hsmIp HSM' IP which will be user to initialize the pool.
     * @param hsmPort HSM' Port which will be user to initialize the pool.
     * @return true means the HSM is found faulty and false means no problem with the HSM. 
     */
	private boolean checkForFaulty(String hsmIp, int hsmPort) {
		// With maxRetryToMarkFaulty at zero or below, no attempt is made and the HSM is marked
		// faulty straight away. Each attempt opens a fresh connection rather than using pool
		// members.
		for (int i = 0; i < this.hsmConf_.maxRetryToMarkFaulty; i++)	{
	        try {
				I2cLogger.logger.log(I2cLogger.INFO, "Checking the HSM as faulty " 
					+ "with IP '" + this.hsmConf_.hsmIp + "' Port '" 
						+ this.hsmConf_.hsmPort + "'");
	            
	            HSMConnection hsmConn = new HSMConnection(hsmIp, hsmPort, this.logFilePath_);
	            if (hsmConn.doEncrypt("FM007") == null)	{
	            	hsmConn.disconnect();
	            	throw new Exception("HSM couldn't pass the dummy encryption and seems to be faulty."); 
	            }
	            
	            // The probe connection is closed on success and is never added to the pool.
	            hsmConn.disconnect();
	            hsmConn = null;
	            return false;
			}
	        catch (Exception e) {
	        	I2cLogger.logger.log(I2cLogger.SEVERE, e.toString());
			}
		}

		String msg = "Following HSM is marked as faulty:\n" 
            + "\tHSM IP: " + hsmIp + "\n\tHSM Port: " + hsmPort;
        I2cLogger.logger.log(I2cLogger.SEVERE, msg);
        I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);

		return true;
	}

	
	/* *********************** PRIVATE FUNCTIONS **************************** */

	/**
     * This function will pool the HSMs as per the parameters passed in the
     * constructor.
     * @return true meaning successful pooling of all the HSMs included otherwise false.
     */
	private boolean initConnection() {
		/* If HSM is found/identified/marked as faulty, then pool must be initialized with the 
		 * available HSMs that are up and running. So simply it should be ignored. 
		 * This is used when HSM is found faulty during the pool initialization.
		 */
		if (this.hsmConf_.hsmFaulty)	{
			// The HSM is skipped without opening any connection. freeConn_ is left as it was,
			// which for a newly built pool is null.
			String msg = "Following HSM is found/marked as faulty:\n" 
                + "\tHSM IP: " + this.hsmConf_.hsmIp + "\n"
                + "\tHSM Port: " + this.hsmConf_.hsmPort + "\n"
                + "\tConfiguration file: " + this.hsmConf_.getConfPath() + "\n"
                + "So it is ignored from HSMService initialization.";
            I2cLogger.logger.log(I2cLogger.INFO, msg);
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.WARNING_SUBJECT, msg);
			return false;
		}

		/* If HSM is not faulty */
		this.freeConn_ = new Vector(this.hsmConf_.initPoolSize);
        I2cLogger.logger.log(I2cLogger.INFO, "Initializing pool "
		+ "for HSM IP '" + this.hsmConf_.hsmIp + "' Port '" 
			+ this.hsmConf_.hsmPort + "'");

        // Unlike generateConnection, only an exception from the connection constructor counts as a
        // failure here. No dummy encryption is run on these connections.
        for (int i = 0; i < this.hsmConf_.initPoolSize; i++)	{
	        try {
	            HSMConnection hsmConn = new HSMConnection(this.hsmConf_.hsmIp, this.hsmConf_.hsmPort, this.logFilePath_);
				this.freeConn_.insertElementAt(hsmConn, i);
	        }
	        catch (Exception e)	{
				e.printStackTrace();
				
				I2cLogger.logger.log(I2cLogger.INFO, "Checking the HSM as faulty " 
					+ "with IP '" + this.hsmConf_.hsmIp + "' Port '" 
						+ this.hsmConf_.hsmPort + "'");
	            
	            if (this.checkForFaulty(this.hsmConf_.hsmIp, this.hsmConf_.hsmPort))	{
	            	this.hsmConf_.hsmFaulty = true;
					this.freeConn_.removeAllElements();
					break;
	            }
	            else	{
					String msg = "HSM IP '" + this.hsmConf_.hsmIp + "' Port '" + this.hsmConf_.hsmPort
						+ "' got some problem but faulty check is "
						+ "passed. \nPlease investigate why this problem occured. This "
						+ "might be due to network problem but please ensure.";
					I2cLogger.logger.log(I2cLogger.SEVERE, msg);	
					I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);
					// Same rule as in generateConnection: the slot is retried until it is filled
					// or the HSM is marked faulty.
					i--;				}
	        }
        }
        
        if (this.hsmConf_.hsmFaulty)	{
        	/* HSMService is found faulty because of some problem while making connection */
        	return false;
        }
        
        /* HSMService is still not found faulty */
        return true;
	}

	/**
	 * It will make the HSM busy by passing the index at which free connection is 
	 * free and needs to be user in case it is true.
	 * @param freeIndex Index of the free connection which will be used. It must be 
	 * greater than -1 even if to access the first element.
	 * @return boolean value depending on the operation is successful or not. True means
	 * that free connection is found and used.
	 */
	private boolean doBusy(int freeIndex)	{
		// Guards the -1 index that getConnection passes when the free list is empty.
		if (this.freeConn_.isEmpty())	{
        	I2cLogger.logger.log(I2cLogger.WARNING, 
				"No free connection in the pool.");
			return false;
		}

		// Moves the connection between lists, so the pool total stays the same.
		this.busyConn_.addElement(this.freeConn_.elementAt(freeIndex));
		this.freeConn_.remove(freeIndex);

        I2cLogger.logger.log(I2cLogger.INFO, "Connection found and returning it");

		return true;
	}

	/**
	 * It will make the HSM free by using the object itself to make
	 * the busy connection to the free connection. One can pass the 
	 * object which is used here.
	 * @param hsmConn HSM Connection object to be used here to free the connection.
	 * @return boolean value depending on the operation is successful or not. True means
	 * that HSM connection can be freed up.
	 */
	private boolean doFree(Object hsmConn)	{
		// With no busy connection, the argument is not added to the free list.
		if (this.busyConn_.isEmpty())	{
	        I2cLogger.logger.log(I2cLogger.SEVERE, 
				"------>No busy connection to do free.");
			return false;
		}

		if (this.busyConn_.remove(hsmConn))	{
			this.freeConn_.addElement(hsmConn);
	        I2cLogger.logger.log(I2cLogger.INFO, 
				"Busy connection is free now.");
			return true;
		}
		
		String msg = "------>Busy connection cannot be free. Please investigate why.";
        I2cLogger.logger.log(I2cLogger.SEVERE, msg);	
        I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.WARNING_SUBJECT, msg);
		return false;
	}

	/**
	 * It will increase the pool by the configured increment of connections. The request is 
	 * executed immediately but if maximum pool size is reached, then it will not be increased 
	 * further.
	 * @return boolean value depending on the operation is successful or not. True means
	 * that pool is increased.
	 */
	private boolean increasePool()	{
		I2cLogger.logger.log(I2cLogger.WARNING, "------------Increasing Pool------------");
		
		if (this.hsmConf_.hsmFaulty)	{
	        String msg = "Faulty HSM '" + this.hsmConf_.hsmIp + "' Port '" 
				+ this.hsmConf_.hsmPort + "' was requested to increase the pool.";
	        I2cLogger.logger.log(I2cLogger.SEVERE, msg);	
	        I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.WARNING_SUBJECT, msg);
			return false;
		}
		
		/* Firstly calculating the remaining connections available and creating it according to 
		 * that only
		 */
        int availableSize = this.hsmConf_.maxPoolSize - this.freeConn_.size() - this.busyConn_.size();
		// Growth is capped by both the increment and the room left. Example: max 10, free 0, busy
		// 8, increment 5 gives 2 new connections. getConnection calls this only below the maximum,
		// so at least one connection is attempted.
		if (availableSize > this.hsmConf_.incPoolSize)	{
			availableSize = this.hsmConf_.incPoolSize;
		}
        I2cLogger.logger.log(I2cLogger.INFO, "Pool is fully busy "
		+ "so adding '" + availableSize + "' more connections in the pool to" 
		+ " use HSM IP '" + this.hsmConf_.hsmIp + "' Port '" 
			+ this.hsmConf_.hsmPort + "'");
        for (int i = 0; i < availableSize; i++)	{
	        try {
	            HSMConnection hsmConn = new HSMConnection(this.hsmConf_.hsmIp, this.hsmConf_.hsmPort, this.logFilePath_);
				this.freeConn_.addElement(hsmConn);
	        }
	        catch (Exception e)	{
				e.printStackTrace();

				I2cLogger.logger.log(I2cLogger.INFO, "Checking the HSM as faulty " 
					+ "with IP '" + this.hsmConf_.hsmIp + "' Port '" 
						+ this.hsmConf_.hsmPort + "'");

				// A faulty verdict also drops free connections created earlier in this call. Busy
				// ones are kept.
				if (this.checkForFaulty(this.hsmConf_.hsmIp, this.hsmConf_.hsmPort))	{
					this.hsmConf_.hsmFaulty = true;
					this.freeConn_.removeAllElements();
					break;
	            }
	            else	{
					String msg = "HSM IP '" + this.hsmConf_.hsmIp + "' Port '" + this.hsmConf_.hsmPort
						+ "' got some problem but faulty check is "
						+ "passed. \nPlease investigate why this problem occured. This "
						+ "might be due to network problem but please ensure.";
					I2cLogger.logger.log(I2cLogger.SEVERE, msg);	
					I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);
					i--;
				}
			}
        }
        
        /* Success only if the HSM is healthy and a free connection now exists */
        return (!this.hsmConf_.hsmFaulty && !this.freeConn_.isEmpty());
	}

}
