package com.sincetimes.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.brabetix.billing.midp.MasUrl;

/**
 * Stand-in for the billing SDK's launch trial, which can't be had. It counts the MIDlet's launches
 * in a record store: launches up to MasUrl.MAS_EXPIRATION_LAUNCHES are the trial. A later launch
 * would ask the billing service for the purchase; this stand-in makes no network call and answers
 * unpaid, so the launch is refused.
 */
public class TrialOnLaunches
{
	public static boolean checkOnLaunchesBilling(MIDlet midlet)
	{
		int launches = 1;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("TrialOnLaunches", true);
			byte[] count = new byte[] { 1 };
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(count, 0, 1);
			}
			else
			{
				launches = rs.getRecord(1)[0] + 1;
				// The count stops at 127 launches; every one of them is past the trial.
				count[0] = (byte) Math.min(launches, 127);
				rs.setRecord(1, count, 0, 1);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// A launch that can't be counted is not let through.
			return false;
		}
		return launches <= MasUrl.MAS_EXPIRATION_LAUNCHES;
	}
}
