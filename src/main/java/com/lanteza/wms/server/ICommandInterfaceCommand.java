package com.lanteza.wms.server;

// a command of the command interface (a line protocol on a local port)
public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage request);

	/**
	 * The command answers by filling the response it is given.
	 */
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
}
