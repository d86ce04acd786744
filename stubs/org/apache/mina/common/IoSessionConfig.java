// Stand-in for MINA's org.apache.mina.common.IoSessionConfig: the settings of a session (kinds below).
package org.apache.mina.common;

public interface IoSessionConfig
{
}
