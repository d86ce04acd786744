package com.lanteza.wms.admin;

/** JMX management interface of the licence limit notifier; it only sends notifications. */
public interface AdminServerNotifierMBean
{
}
