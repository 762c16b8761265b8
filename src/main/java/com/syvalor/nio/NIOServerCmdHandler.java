/*
 * Runs one console command line against a server: dumping its state or the threads, setting the
 * log level, evaluating a one-line expression, reloading, recreating a named selector, or
 * stopping. Output goes to the server's logger, or to standard output when there is none.
 * doWithCmd returns false only after quit or reload, and true for everything else, including
 * unknown and malformed commands. Subclasses add commands through customDoWithCmd and list them by
 * overriding getSupportedCmds.
 */
package com.syvalor.nio;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.VMUtil;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

public class NIOServerCmdHandler
{
	/**
	 * forceLog is used so that the output appears at any log level; without a logger the line is
	 * prefixed with a timestamp and the thread name.
	 */
	private void printMsg(NIOSelectorsServer server,Object msg)
	{
		if (server.logger != null)
		   server.logger.forceLog(msg);
		else
		{
		    String tmp = CommonUtil.getDateTimeString(Calendar.getInstance(),true)+":"+
		    Thread.currentThread().getName()+"->"+String.valueOf(msg);
		    System.out.println(tmp);
		}
	}
	/**
	 * Hook for extra commands: return true when the line was handled, otherwise doWithCmd prints
	 * it as unsupported together with the supported list.
	 */
	protected boolean customDoWithCmd(NIOSelectorsServer server,String cmdLine) throws IOException
	{
		return false;
	}
	protected String getSupportedCmds()
	{
		return "dumpServer|dumpServerVerbose|dumpThread|setLogLevel:***"+
		       "|exeScript:***|reload|quit";
	}
	
	public boolean doWithCmd(NIOSelectorsServer server,String cmdLine) throws IOException
	{
		if (cmdLine.equals("dumpServer"))
		{
		   StringBuffer sbf = new StringBuffer(4096);
		   // The false argument asks for the short dump; 4096 is only the buffer's starting
		   // capacity.
		   server.toString(sbf,false);
		   printMsg(server,sbf);                            
		} else if (cmdLine.equals("dumpServerVerbose"))
	    {
		    String msg = server.toString();   
		    printMsg(server,msg);
	    } else if (cmdLine.equals("dumpThread"))
	    {
	    	StringWriter sbf = new StringWriter(4096);  
	    	VMUtil.getDumpAllThreads(sbf);
	    	printMsg(server,sbf.toString());
	    } else if (cmdLine.equals("quit"))
        {
        	printMsg(server,"the server is stopping.....");     
        	server.stop();
        	printMsg(server,"the server is stopped");  
        	return(false);        	
        } else if (cmdLine.equals("reload"))
        {
        	printMsg(server,"the server is reloading.....");     
        	server.reload();
        	printMsg(server,"the server is reloaded");  
        	return(false);        	
        } else if (cmdLine.startsWith("setLogLevel:"))
        {
        	String level = cmdLine.substring("setLogLevel:".length());
        	if (server.logger != null)
        	{
        		// Level names are matched exactly and in lower case; an unknown name logs the
        		// allowed set and returns true without changing the level.
        		if (level.equals("debug"))
        			server.logger.setLogLevel(AbstractLogger.LOGLEVEL_DEBUG);
        		else if (level.equals("info"))
            		server.logger.setLogLevel(AbstractLogger.LOGLEVEL_INFO);
        		else if (level.equals("warn"))
            		server.logger.setLogLevel(AbstractLogger.LOGLEVEL_WARN);
        		else if (level.equals("error"))
            		server.logger.setLogLevel(AbstractLogger.LOGLEVEL_ERROR);
        		else  {
        			server.logger.forceLog("setLogLevel parameter error,support:debug|info|warn|error");
        			return(true);
        		}  
        		server.logger.forceLog("setLogLevel ok,now logLevel:"+server.logger.getLogLevel());            		
        	}else {
        	   printMsg(server,"server.logger is null!");
        	}        	
        } else if (cmdLine.startsWith("exeScript:"))
        {
        	// Everything after the prefix is taken as the script, so it must fit on one line.
        	String script = cmdLine.substring("exeScript:".length());
        	doExeScript(server,script);
        }else if (cmdLine.startsWith("recreateSelector:"))
        {
        	String selectorName = cmdLine.substring("recreateSelector:".length());
        	server.recreateSelector(selectorName);
        } else if (cmdLine.equals(""))
        {
        	
        } else
        {  
          // Reached only when no built-in command matched and the subclass did not claim the line;
          // an empty line is ignored before this point.
          if (!customDoWithCmd(server,cmdLine))
          {	  
            String msg = "unsupported cmd:"+cmdLine+";supported cmd:"+
                         System.getProperty("line.separator")+getSupportedCmds();
            printMsg(server,msg);
          }
        }
		return(true);
	}
    /**
     * Evaluates the script with the server bound to the variable named server. An Exception from
     * parsing or evaluation is caught and printed with its stack trace and a usage example, so it
     * does not reach doWithCmd's caller.
     */
    private void doExeScript(NIOSelectorsServer server,String script)
    {
    	String result = "";
    	try
    	{	    	
    		ExpContext ec = new ExpContext();
            ec.setVarValue("server",server);
            Expression exp = Parser.parseExp(script);
            result = String.valueOf(exp.getResult(ec));            
    	}catch(Exception e)
    	{
    		result = "Execute Script Error:"+CommonUtil.getExceptionStackTrace(e);   
    		result += "\r\nexeScript:***(script only one line,'server' is global var);eg:exeScript:server.getClass().toString()";
    	}
    	printMsg(server,result);    	
    }

}
