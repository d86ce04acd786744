// Stand-in for MINA's org.apache.mina.transport.socket.nio.DatagramConnectorConfig.
package org.apache.mina.transport.socket.nio;

public class DatagramConnectorConfig extends DatagramServiceConfig
{
}
