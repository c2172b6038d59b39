/*
 * Timer task that logs a timestamped "Certificates" header, then calls the manager's
 * getCertificates, which adds new keystore keys to its validated-certificate cache.
 */
package com.solritec.dropnsign.agent.manager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class CertificateListLog extends TimerTask 
{

	@Override
	public void run() 
	{
		try 
		{		
			
			String date = new SimpleDateFormat("yyyy-MM-dd : HH:mm:ss").format(new Date(System.currentTimeMillis()));
			
			DropNSignManager.getManager().getLogger().info("Certificates ("+date+"):");
			
			//	Refresh the certificate list and cache
			DropNSignManager.getManager().getCertificates();
			
			
		} 
		catch (Exception e) 
		{
			// Failures are printed and swallowed, because an exception escaping run would kill the
			// Timer thread and stop later refreshes.
			e.printStackTrace();
		}
		
	}

}
