/*
 * Builds a pool from a log path and INI file, borrows one connection, encrypts then decrypts a
 * sample string with it, and hands the connection back.
 */
package com.i2c.pool.connection.hsm;

import com.i2c.api.hsm.HSMConnection;

public class TestPoolMain {

	public TestPoolMain() {
		super();
	}

	public static void main(String[] args) {
		try	{

			// The constructor throws when INI-based initialization fails, sending control straight
			// to the catch block.
			HSMPool pool = new HSMPool("hsm-pool", "hsm-pool-1.ini");
			
				HSMConnection conn = pool.getConnection();
				
				String data = "ALEX MORGAN IS GOOD BOY.";
				System.out.println("Data to encrypt is: " + data);
				data = conn.doEncrypt(data);
				System.out.println("Encrypted data is: " + data);
				data = conn.doDecrypt(data);
				System.out.println("Decrypted data is: " + data);
				pool.releaseConnection(conn);
		}
		catch (Exception e)	{
			e.printStackTrace();
		}
	}
}
