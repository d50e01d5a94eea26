/*
 * Signals schedule failures with a numeric message code; each constructor passes its code,
 * parameters and optional cause unchanged to the matching TException constructor. DsDailySchedule
 * raises code 1000 for a duplicate event time and 1001 for a full list.
 */
package tridium.apps.schedule;

import tridium.foundation.TException;

public class ScheduleException extends TException
{
	public ScheduleException(int msgCode)                                   { super(msgCode); }
	public ScheduleException(int msgCode, Object[] msgParms)                { super(msgCode, msgParms); }
	public ScheduleException(int msgCode, Object parm)                      { super(msgCode, parm); }
	public ScheduleException(int msgCode, int parm1)                        { super(msgCode, parm1); }
	public ScheduleException(int msgCode, Throwable cause)                  { super(msgCode, cause); }
	public ScheduleException(int msgCode, Object[] msgParms, Throwable e)   { super(msgCode, msgParms, e); }	
}
