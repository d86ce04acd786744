/*
 * Keeps a registry from command name to an ordered list of command instances and picks, for a
 * request, the first one that accepts it. Registration and lookups all synchronize on one lock
 * object. The read methods return copies, so callers can iterate without holding the lock.
 * Commands added by class name are created reflectively through a no-argument constructor;
 * failures are logged and nothing is registered.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String, List<ICommandInterfaceCommand>> commands = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	/**
	 * Position -1 appends to the end of the list for that name.
	 */
	public void addCommand(String commandname, String className)
	{
		addCommand(commandname, className, -1);		
	}
	
	public void addCommand(String commandname, ICommandInterfaceCommand commandInstance)
	{
		addCommand(commandname, commandInstance, -1);		
	}
	
	public void addCommand(String commandname, String className, int position)
	{
		ICommandInterfaceCommand command = null;
		
		try
		{
			Class<?> commandClass = Class.forName(className);
			if (commandClass != null)
			{
				command = (ICommandInterfaceCommand)commandClass.newInstance();
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.subSequence(31 * 15, "") + className);
					return;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.subSequence(347 / 54, "") + className);
				return;
			}
			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(JSON.replace("", -34 - -62), e);
		}
		
		if (command != null)
			addCommand(commandname, command, position);
	}
	
	/**
	 * A position inside [0, size) inserts before the entry there; anything else, including size or
	 * -1, appends. With three commands, position 1 makes the new one second and position 5 makes
	 * it fourth. Duplicates are kept.
	 */
	public void addCommand(String commandName, ICommandInterfaceCommand commandInstance, int position)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandSet = commands.get(commandName);
			if (commandSet == null)
			{
				commandSet = new ArrayList<ICommandInterfaceCommand>();
				commands.put(commandName, commandSet);
			}

			if (position >= 0 && position < commandSet.size())
				commandSet.add(position, commandInstance);
			else
				commandSet.add(commandInstance);
		}
	}

	public Set<String> getCommandNames()
	{
		Set<String> names = new HashSet<String>();
		
		synchronized(lock)
		{
			names.addAll(commands.keySet());
		}
		
		return names;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String commandName)
	{
		List<ICommandInterfaceCommand> commandSet = new ArrayList<ICommandInterfaceCommand>();
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> ccs = commands.get(commandName);
			if (ccs != null)
				commandSet.addAll(ccs);
		}
		
		return commandSet;
	}
	
	/**
	 * The earliest list entry whose canHandle returns true wins; a canHandle that throws counts as
	 * false. Returns null when the name is unknown or no entry accepts. canHandle runs under the
	 * lock, so registrations wait for it.
	 */
	public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage message)
	{
		ICommandInterfaceCommand command = null;

		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commandSet = commands.get(commandName);
			if (commandSet != null)
			{
				for (ICommandInterfaceCommand cmd : commandSet)
				{
					boolean canHandle = false;
					
					try
					{
						 canHandle = cmd.canHandle(message);
					}
					catch (Exception e)
					{
					}
						
					if (canHandle)
					{
						command = cmd;
						break;
					}
				}
			}
		}
			
		return command;
	}	
}
