package com.i2c.pool.connection.hsm;

import com.i2c.utils.logging.I2cLogger;

/**
 * This thread runs when auto re-initialization of the HSM pool is configured.
 * It gets the HSM pool object instance and the time interval which will be used to sleep the thread
 * for the specific time and then, if the HSM is faulty, it will try to re-initialize the pool.
 *
 */
public class ReinitPoolThread extends Thread {
	private HSMPool hsmPool_;
	private int sleepTime_;
	private int sleepTimeInMinutes_;
	
	public ReinitPoolThread(HSMPool hsmPool, int sleepTimeInMinutes)	{
        I2cLogger.logger.log(I2cLogger.FINE, "------> Thread to re-initialize the pool");
        
        this.hsmPool_ = hsmPool;
        this.sleepTimeInMinutes_ = sleepTimeInMinutes;
        // Converts minutes to the milliseconds that sleep() takes, e.g. 5 gives 300000. The int
        // product holds up to 35791 minutes.
        this.sleepTime_ = this.sleepTimeInMinutes_ * 60 * 1000;
	}
	
	public void run()	{
		// Every exception is caught, so the thread never stops. The first check comes only after
		// one full interval.
		while (true)	{
			try {
		        I2cLogger.logger.log(I2cLogger.INFO, 
					"Waiting for '" + this.sleepTimeInMinutes_ + "' minutes.");		        
				sleep(this.sleepTime_);
				if (this.hsmPool_.getHSMConfiguration().hsmFaulty)	{
					this.hsmPool_.reInitialize(1);
				}
				else	{
					I2cLogger.logger.log(I2cLogger.INFO, 
						"HSM IP '" + this.hsmPool_.getHSMConfiguration().hsmIp + "' Port '" + this.hsmPool_.getHSMConfiguration().hsmPort
						+ "' is not faulty so no need to re-initialize the pool.");
				}
			} catch (Exception e) {
		        I2cLogger.logger.log(I2cLogger.SEVERE, e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
