/*
 * Returns the whole seconds from now until the given date, negative for past dates.
 */
package com.lordanix.csso.agent.util;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	
	public static int diffNowSeconds(Date date){
		Date now = new Date();
		
		Calendar futureCal = Calendar.getInstance();
		Calendar nowCal = Calendar.getInstance();
		futureCal.setTime(date);
		nowCal.setTime(now);
		
		long futureMillis = futureCal.getTimeInMillis();
		long nowMillis = nowCal.getTimeInMillis();
		
		long diff = (futureMillis - nowMillis);
		// Integer division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
		return (int) (diff / 1000);
	}
}
