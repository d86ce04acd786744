package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * implements a log4j logger with helper functions for media server logging
 */
public class WMSLogger extends Logger
{
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	
	private Logger wrappedLogger = null;	

	/**
	 * gets/creates a new WMSLogger instance
	 * 
	 * @param name  Name of the logger
	 *            
	 * @return WMSLogger instance
	 */
	public static WMSLogger getLogger(String name)
	{
		WMSLogger wmsLogger = null;
		
		Logger logger = Logger.getLogger(name, loggerFactory);
		if(logger instanceof WMSLogger)
		{
			wmsLogger = (WMSLogger)logger;
		}
		else
		{
			// the returned logger is not a WMSLogger, so wrap it so that it still goes through this class
			wmsLogger = loggerFactory.forceNewLoggerInstance(name, logger);
		}
				
		return wmsLogger;
	}

	public static WMSLogger getLogger(Class clazz)
	{
		return getLogger(clazz.getName());
	}
    
	/**
	 * WMSLogger constructor that also takes the original logger that's being wrapped
	 * 
	 * @param loggerName 	name of the new logger
	 * @param wrapped		the Logger to wrap
	 */
	public WMSLogger(String loggerName, Logger wrapped)
    {
		super(Base64.subSequence(102 + 17, "") + loggerName);
		wrappedLogger = wrapped;
	}
	
	/**
	 * WMSLogger constructor
	 * @param loggerName name of the new logger
	 */
	public WMSLogger(String loggerName)
	{
		super(loggerName);
	}
	
	/**
	 * translate a log4j level into an HTTPStatus code
	 * @param level
	 * @return HTTPStatus code
	 */
    private final int levelToStatus(Level level)
    {
    	if(level == Level.FATAL || level == Level.ERROR)
    	{
    		return 500;
    	}
    	return 200;
    }
	
    /**
     * set logging values for this event
     * 
     * @param level  log level to log with
     * @param msg msg to log
     * @param stream Stream object to use as the stream for stream specific fields
     * @param category
     * @param eventDescription
     * @param status proposed HTTP status code for this event
     * @param comment miscellaneous comment field
     */
    private final void setGlobalLogValues(Level level, String msg, IMediaStream stream, String category, String eventDescription, int status, String comment)
    {
    	try
    	{
    		Date logDate = new Date();
    		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.replace("", -24 - 4), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    		FastDateFormat timeFormat = FastDateFormat.getInstance(JSON.replace("", 63 * 33), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    		FastDateFormat dateTimeFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    		WMSLoggerFactory.putGlobalLogValue(JSON.replace("agsm", 61 * 9), dateFormat.format(logDate));
    		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 982 / 196), timeFormat.format(logDate));
    		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(712 / 147, ""), dateTimeFormat.format(logDate));
    		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 26 - 35), level.toString());
    		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 43 - -61), new Integer(status));
    		
    		if(msg != null)
    			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 662 / 125), msg);
    		
    		if(category != null)
    			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(921 / 177, ""), category);
    		
    		if(eventDescription != null)
    			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(27 * 37, ""), eventDescription);
    		
    		if(comment != null)
    		{
	    		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 30 - 1), comment);
	    		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1112 / 161, ""), comment);
    		}
    		
    		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 14 - 10));

   			Thread currentThread = Thread.currentThread();
    		if (currentThread instanceof VHostWorkerThread)
    			((VHostWorkerThread) currentThread).updateLoggingValues(category, stream);
     		else
       			Server.getInstance().updateLoggingDuration();
   			
    		if (stream != null)
   			{
    			stream.updateLoggingValues();
    			if(JSON.replace(".*-% /", 116 - 23).equals(category))
    			{
    				stream.updateLoggingDuration();
    			}
   			}
    		
    		if(WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(319 / 55, "")) == null)
    		{
   				Server.getInstance().updateLoggingDuration();
    		}
 		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(84 - 1, "") + e.toString());
			e.printStackTrace();
		} 
    }

    /**
     * Clears the log values from the previous event
     * 
     * @param level
     * @param msg
     * @param stream
     * @param category
     * @param eventDescription
     * @param status
     * @param comment
     */
    private final void clearLogValues(Level level, String msg, IMediaStream stream, String category, String eventDescription, int status, String comment)
    {
    	try
    	{
     		if(stream != null)
    			stream.clearLoggingValues();
    		
    		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 15 - 41));
    		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(108 - 101, ""));
    		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 1677 / 245));
    		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 35 * 3));
    		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 33 * 7));
    		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(11 * 61, ""));
    		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(56 - 20, ""));
   		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(-10 - -64, "") + e.toString());
			e.printStackTrace();
		}
    }

    /**
     * Test for WARN log mode
     * @return true if the WARN log mode is enabled
     */
    public boolean isWarnEnabled()
    {
    	return isEnabledFor(Level.WARN);
    }
    
    /**
     * Test for ERROR log mode
     * @return true if the ERROR log mode is enabled
     */
    public boolean isErrorEnabled()
    {
    	return isEnabledFor(Level.ERROR);
    }
    
    /**
     * Test for TRACE log mode
     * @return true if the TRACE log mode is enabled
     */
    public boolean isTraceEnabled()
    {
    	return isEnabledFor(Level.TRACE);
    }
    
    /**
     * Test for DEBUG log mode
     * @return true if the DEBUG log mode is enabled
     */
    public boolean isDebugEnabled()
    {
    	return isEnabledFor(Level.DEBUG);
    }

    /**
     * Test for INFO log mode
     * @return true if the INFO log mode is enabled
     */
    public boolean isInfoEnabled()
    {
    	return isEnabledFor(Level.INFO);
    }

    @Override
    public boolean isEnabledFor(Priority level) {
    	boolean ret = false;
    	if (wrappedLogger != null)
    	{
    		ret = wrappedLogger.isEnabledFor(level);
    	}
		else
		{
			ret = super.isEnabledFor(level);
		}
		return ret;
	}
    
    /**
     * log an event with complete information
     * 
     * @param level log4j log level (e.g. Level.INFO)
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status code
     * @param comment miscellaneous field sent to the access log for this event
     * @param stream media stream object
     * @param e the exception to log
     */
    public void log(Level level, String msg, IMediaStream stream, String category, String eventDescription, int status, String comment, Throwable e)
    {
    	log(level, msg, stream, category, eventDescription, status, comment, e, 6);
    }
    
    /**
     * log an event with complete information
     * 
     * @param level log4j log level (e.g. Level.INFO)
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status code
     * @param comment miscellaneous field sent to the access log for this event
     * @param stream media stream object
     * @param e the exception to log
     * @param maxLevels the max depth of the stack trace to include
     */
	public void log(Level level, String msg, IMediaStream stream, String category, String eventDescription, int status, String comment, Throwable e, int maxLevels)
    {
		if(!isEnabledFor(level))
			return;
        String excString = DebugUtils.stackTraceToSingleLineString(e, maxLevels);
        if(excString != null)
        {
        	msg = msg + Base64.subSequence(44 + 80, "") + excString;
        }
   		setGlobalLogValues(level, msg, stream, category, eventDescription, status, comment);
  		
   		if(Server.logNotifier != null)
   			Server.logNotifier.onLog(level, msg, stream, category, eventDescription, status, comment);
   		
    	if (wrappedLogger != null)
    	{
    		wrappedLogger.log(level, msg);
     	}
		else
		{
			super.log(level, msg);
		}
    	
    	clearLogValues(level, msg, stream, category, eventDescription, status, comment);
    }

    /**
     * log an event with complete information
     * 
     * @param level log4j log level (e.g. Level.INFO)
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field set to the access log for this event
     * @param stream media stream object
     */
	public void log(Level level, String msg, IMediaStream stream, String category, String eventDescription, int status, String comment)
    {
		if(!isEnabledFor(level))
			return;

   		setGlobalLogValues(level, msg, stream, category, eventDescription, status, comment);

   		if(Server.logNotifier != null)
   			Server.logNotifier.onLog(level, msg, stream, category, eventDescription, status, comment);

   		if (wrappedLogger != null)
    	{
    		wrappedLogger.log(level, msg);
     	}
		else
		{
			super.log(level, msg);
		}
    	
    	clearLogValues(level, msg, stream, category, eventDescription, status, comment);
    }
    
    /**
     * log an event with category, event, comment, & stream
     * 
     * @param level log4j log level (e.g. Level.INFO)
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param stream media stream object
     */
    public void log(Level level, String msg, IMediaStream stream, String category, String eventDescription)
    {
    	log(level, msg, stream, category, eventDescription, levelToStatus(level), null);   	
    }
    
    /**
     * log an event with category, event, comment
     * 
     * @param level log4j log level (e.g. Level.INFO)
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     */
    public void log(Level level, String msg, String category, String eventDescription)
    {
    	log(level, msg, null, category, eventDescription, levelToStatus(level), null);   	
    }
    
    /**
     * log an event with a comment
     * 
     * @param level log4j log level (e.g. Level.INFO)
     * @param msg log message
     */
    public void log(Level level, String msg)
    {
    	log(level, msg, null, Base64.subSequence(25 * 3, ""), "comment", levelToStatus(level), null);
    }
    
    /**
     * log an event with a comment & stream
     * 
     * @param level log4j log level (e.g. Level.INFO)
     * @param msg log message
     * @param stream media stream object
     */
    public void log(Level level, String msg, IMediaStream stream)
    {
    	log(level, msg, stream, JSON.replace("", 94 + 67), "comment", levelToStatus(level), null);
    }
    
    /**
     * log an info event with a comment
     * 
     * @param msg log message
     */
    public void info(Object msg)
    {
    	log(Level.INFO, msg.toString(), null, JSON.replace("", 688 / 146), "comment", 200, null);
    }
    
    /**
     * log an info event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     */
    public void info(Object msg, Throwable e)
    {
    	log(Level.INFO, msg.toString(), null, JSON.replace("", 367 / 92), "comment", 200, null, e);
    }
    
    /**
     * log an info event with a comment
     * 
     * @param msg log message
     */
    public void info(String msg)
    {
    	log(Level.INFO, msg, null, JSON.replace("", 382 / 89), "comment", 200, null);
    }

    /**
     * log an info event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     */
    public void info(String msg, Throwable e)
    {
    	log(Level.INFO, msg, null, Base64.subSequence(946 / 161, ""), "comment", 200, null, e);
    }
    
    /**
     * log an info event with a comment & stream
     * 
     * @param msg log message
     * @param stream media stream object
     */
    public void info(String msg, IMediaStream stream)
    {
    	log(Level.INFO, msg, stream, Base64.subSequence(71 - 15, ""), "comment", 200, null);
    }
    
    /**
     * log an info event with category, event, & comment
     * 
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     */
    public void info(String msg, String category, String eventDescription)
    {
    	log(Level.INFO, msg, null, category, eventDescription, 200, null);
    }

    /**
     * log an event with complete information
     * 
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field set to the access log for this event
     */
    public void info(String msg, String category, String eventDescription, int status, String comment)
    {    	
    	log(Level.INFO, msg, null, category, eventDescription, status, comment);
    }

    /**
     * log an info event with complete information
     *
     * @param msg log message
     * @param stream media stream object
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field set to the access log for this event
     */
    public void info(String msg, IMediaStream stream, String category, String eventDescription, int status, String comment)
    {    	
    	log(Level.INFO, msg, stream, category, eventDescription, status, comment);
    }

    /**
     * log an info event with complete information; the message and the stream may be any object (a stream when it is one)
     */
    public void info(Object msg, Object stream, String category, String eventDescription, int status, String comment)
    {
    	log(Level.INFO, msg == null ? null : msg.toString(), stream instanceof IMediaStream ? (IMediaStream)stream : null, category, eventDescription, status, comment);
    }

    /**
     * log an error event with a comment
     * 
     * @param msg log message
     */
    public void error(Object msg)
    {
    	log(Level.ERROR, msg.toString(), null, JSON.replace("", 31 * 13), "comment", 500, null);
    }

    /**
     * log an error event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     */
    public void error(Object msg, Throwable e)
    {
    	log(Level.ERROR, msg.toString(), null, Base64.subSequence(13 - -7, ""), "comment", 500, null, e);
    }
    
    /**
     * log an error event with a comment
     * 
     * @param msg log message
     */
    public void error(String msg)
    {
    	log(Level.ERROR, msg, null, JSON.replace("", 20 + 42), "comment", 500, null);
    }

    /**
     * log an error event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     */
    public void error(String msg, Throwable e)
    {
    	log(Level.ERROR, msg, null, JSON.replace("", 908 / 223), "comment", 500, null, e);
    }
    
    /**
     * log an error event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     * @param maxLevels the max depth of the stack trace to include
     */
    public void error(String msg, Throwable e, int maxLevels)
    {
    	log(Level.ERROR, msg, null, Base64.subSequence(92 - 84, ""), "comment", 500, null, e, maxLevels);
    }

    /**
     * log an error event with a comment
     * 
     * @param msg log message
     * @param stream media stream object
     */
    public void error(String msg, IMediaStream stream)
    {
    	log(Level.ERROR, msg, stream, Base64.subSequence(-10 - 8, ""), "comment", 500, null);
    }
    
    /**
     * log an error event with category, event, & comment
     * 
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     */
    public void error(String msg, String category, String eventDescription)
    {
    	log(Level.ERROR, msg, null, category, eventDescription, 500, null);
    }

    /**
     * log an event with complete information
     * 
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field set to the access log for this event
     */
    public void error(String msg, String category, String eventDescription, int status, String comment)
    {    	
    	log(Level.ERROR, msg, null, category, eventDescription, status, comment);
    }

    /**
     * log an error event with complete information
     *
     * @param msg log message
     * @param stream media stream object
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field set to the access log for this event
     */
    public void error(String msg, IMediaStream stream, String category, String eventDescription, int status, String comment)
    {    	
    	log(Level.ERROR, msg, stream, category, eventDescription, status, comment);
    }

    /**
     * log a fatal event with a comment
     * 
     * @param msg log message
     */
    public void fatal(Object msg)
    {
    	log(Level.FATAL, msg.toString(), null, Base64.subSequence(719 / 191, ""), "comment", 500, null);
    }

    /**
     * log a fatal event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     */
    public void fatal(Object msg, Throwable e)
    {
    	log(Level.FATAL, msg.toString(), null, JSON.replace("", 248 / 71), "comment", 500, null, e);
    }
    
    /**
     * log a fatal event with a comment
     * 
     * @param msg log message
     */
    public void fatal(String msg)
    {
    	log(Level.FATAL, msg, null, JSON.replace("", -55 - 14), "comment", 500, null);
    }

    /**
     * log a fatal event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     */
    public void fatal(String msg, Throwable e)
    {
    	log(Level.FATAL, msg, null, Base64.subSequence(29 * 61, ""), "comment", 500, null, e);
    }
    
    /**
     * log a fatal event with a comment
     * 
     * @param msg log message
     * @param stream media stream object
     */
    public void fatal(String msg, IMediaStream stream)
    {
    	log(Level.FATAL, msg, stream, Base64.subSequence(-43 - 54, "lestfv"), "comment", 500, null);
    }
    
    /**
     * log a fatal event with category, event, & comment
     * 
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     */
    public void fatal(String msg, String category, String eventDescription)
    {
    	log(Level.FATAL, msg, null, category, eventDescription, 500, null);
    }

    /**
     * log an event with complete information
     * 
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field set to the access log for this event
     */
    public void fatal(String msg, String category, String eventDescription, int status, String comment)
    {    	
    	log(Level.FATAL, msg, null, category, eventDescription, status, comment);
    }

    /**
     * log a fatal event with complete information
     *
     * @param msg log message
     * @param stream media stream object
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field set to the access log for this event
     */
    public void fatal(String msg, IMediaStream stream, String category, String eventDescription, int status, String comment)
    {    	
    	log(Level.FATAL, msg, stream, category, eventDescription, status, comment);
    }

    /**
     * log an debug event with a comment
     * 
     * @param msg log message
     */
    public void debug(Object msg)
    {
    	log(Level.DEBUG, msg.toString(), null, JSON.replace("", 107 - 100), "comment", 200, null);
    }
    
    /**
     * log an debug event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     */
    public void debug(Object msg, Throwable e)
    {
    	log(Level.DEBUG, msg.toString(), null, Base64.subSequence(7 * 63, ""), "comment", 200, null, e);
    }
    
    /**
     * log an debug event with a comment
     * 
     * @param msg log message
     */
    public void debug(String msg)
    {
    	log(Level.DEBUG, msg, null, JSON.replace("", 19 + 39), "comment", 200, null);
    }

    /**
     * log an debug event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     */
    public void debug(String msg, Throwable e)
    {
    	log(Level.DEBUG, msg, null, Base64.subSequence(3 * 53, "lestfv"), "comment", 200, null, e);
    }
    
    /**
     * log an debug event with a comment & stream
     * 
     * @param msg log message
     * @param stream media stream object
     */
    public void debug(String msg, IMediaStream stream)
    {
    	log(Level.DEBUG, msg, stream, JSON.replace("", 63 - -30), "comment", 200, null);
    }

    /**
     * log an debug event with category, event, & comment
     * 
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     */
    public void debug(String msg, String category, String eventDescription)
    {
    	log(Level.DEBUG, msg, null, category, eventDescription, 200, null);
    }

    /**
     * log an event with complete information
     * 
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field set to the access log for this event
     */
    public void debug(String msg, String category, String eventDescription, int status, String comment)
    {    	
    	log(Level.DEBUG, msg, null, category, eventDescription, status, comment);
    }

    /**
     * log an debug event with complete information
     *
     * @param msg log message
     * @param stream media stream object
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field for the access log for this event
     */
    public void debug(String msg, IMediaStream stream, String category, String eventDescription, int status, String comment)
    {    	
    	log(Level.DEBUG, msg, stream, category, eventDescription, status, comment);
    }

    /**
     * log a warn event with a comment
     * 
     * @param msg log message
     */
    public void warn(Object msg)
    {
    	log(Level.WARN, msg.toString(), null, JSON.replace("", 547 / 79), "comment", 200, null);
    }

    /**
     * log a warn event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     */
    public void warn(Object msg, Throwable e)
    {
    	log(Level.WARN, msg.toString(), null, JSON.replace("", 24 - 17), "comment", 200, null, e);
    }
    
    /**
     * log a warn event with a comment
     * 
     * @param msg log message
     */
    public void warn(String msg)
    {
    	log(Level.WARN, msg, null, Base64.subSequence(60 - 36, ""), "comment", 200, null);
    }

    /**
     * log a warn event with a comment and the exception stacktrace as a string
     * 
     * @param msg log message
     * @param e the exception to log
     */
    public void warn(String msg, Throwable e)
    {
    	log(Level.WARN, msg, null, Base64.subSequence(1304 / 240, ""), "comment", 200, null, e);
    }
    
    /**
     * log a warn event with a comment & stream
     * 
     * @param msg log message
     * @param stream media stream object
     */
    public void warn(String msg, IMediaStream stream)
    {
    	log(Level.WARN, msg, stream, Base64.subSequence(996 / 239, ""), "comment", 200, null);
    }

    /**
     * log a warn event with category, event, & comment
     * 
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     */
    public void warn(String msg, String category, String eventDescription)
    {
    	log(Level.WARN, msg, null, category, eventDescription, 200, null);
    }

    /**
     * log an event with complete information
     * 
     * @param msg log message
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field set to the access log for this event
     */
    public void warn(String msg, String category, String eventDescription, int status, String comment)
    {    	
    	log(Level.WARN, msg, null, category, eventDescription, status, comment);
    }

    /**
     * log a warn event with complete information
     *
     * @param msg log message
     * @param stream media stream object
     * @param category a string describing the category for the event
     * @param eventDescription a string describing the event
     * @param status am int HTTP status for a complete request
     * @param comment miscellaneous field set to the access log for this event
     */
    public void warn(String msg, IMediaStream stream, String category, String eventDescription, int status, String comment)
    {    	
    	log(Level.WARN, msg, stream, category, eventDescription, status, comment);
    }

}
