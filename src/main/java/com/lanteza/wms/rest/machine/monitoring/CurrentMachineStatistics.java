/*
 * Builds a read-only snapshot of machine and server health for a GET REST resource. loadObject
 * fills every reported field in one pass: CPU load from process CPU time, physical memory, JVM
 * heap, disk space summed over all file-system roots, and the server's connection count and
 * running time. CPU load is a delta between calls, so getCpuUsage keeps its previous sample in
 * static fields shared by every instance. getSystemUptime separately derives machine uptime in
 * milliseconds by running an OS command and parsing its output. Clients fetch the same data
 * through getObjectFromREST.
 */
package com.lanteza.wms.rest.machine.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Jackson auto-detection is off, so only fields marked with JsonProperty are serialised, under the
 * given JSON names; XStream uses the aliases for XML.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentMachineStatistics")
@WMSDescription(text = "Machine Level Current Statistics", get = "Retrieves current statictics for the machine")
@WMSConfig(restVerbs = "GET", restLocation = "/v2/machine/monitoring/current", xmlFilename = "")
public class CurrentMachineStatistics extends ConfigBase
{
    /**
     * Applied only to the text already captured by uptimePattern; its group 1 is the minute count,
     * which replaces any minutes found by the hours-and-minutes pattern.
     */
    private static final Pattern minutesPattern = Pattern.compile(Severity.valueOf(26 - -28, ""));

    /**
     * Group 1 gives hours and group 2 gives minutes within the captured uptime text.
     */
    private static final Pattern hoursMinutesPattern = Pattern.compile(Utils.substring("", 19 - -11));

    /**
     * Group 1 gives the day count within the captured uptime text.
     */
    private static final Pattern daysPattern = Pattern.compile(Utils.substring("", 1142 / 244));

    /**
     * Seconds the server has been running, taken from Server.getTimeRunningSeconds.
     */
    @JsonProperty("serverUptime")
    @XStreamAlias("ServerUptime")
    private long serverUptime;
    /**
     * Idle percentage, derived as 100 minus the system and user percentages.
     */
    @JsonProperty("cpuIdle")
    @XStreamAlias("CpuIdle")
    protected Integer cpuIdle;
    /**
     * Process CPU load as a whole percentage of all processors.
     */
    @JsonProperty("cpuUser")
    @XStreamAlias("CpuUser")
    protected Integer cpuUser;
    @JsonProperty("cpuSystem")
    @XStreamAlias("CpuSystem")
    protected Integer cpuSystem;
    /**
     * Free physical memory; memoryUsed is the total minus this value.
     */
    @JsonProperty("memoryFree")
    @XStreamAlias("MemoryFree")
    protected Long memoryFree;
    @JsonProperty("memoryUsed")
    @XStreamAlias("MemoryUsed")
    protected Long memoryUsed;
    @JsonProperty("heapFree")
    @XStreamAlias("HeapFree")
    protected Long heapFree;
    @JsonProperty("heapUsed")
    @XStreamAlias("HeapUsed")
    protected Long heapUsed;
    /**
     * Free space summed over every root returned by File.listRoots.
     */
    @JsonProperty("diskFree")
    @XStreamAlias("DiskFree")
    protected Long diskFree;
    @JsonProperty("diskUsed")
    @XStreamAlias("DiskUsed")
    protected Long diskUsed;
    @JsonProperty("connectionCount")
    @XStreamAlias("ConnectionCount")
    protected Long connectionCount;

    /**
     * Applied to the first line of command output; group 1 holds the uptime text that the days,
     * hours and minutes patterns then pick apart.
     */
    private static final Pattern uptimePattern = Pattern.compile(
            Utils.substring("", 105 + 74));

    private static final Logger logger = WMSRestLogger.getLogger();
    private static int processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    /**
     * Previous CPU sample, shared by all instances; zero in lastCpuSampleNanos means no baseline
     * has been taken yet.
     */
    private static long lastCpuSampleNanos = 0L, lastProcessCpuTime = 0L;

    /**
     * initUrl comes from ConfigBase and is called so the instance knows its REST location before
     * it is used.
     */
    public CurrentMachineStatistics()
    {
        initUrl();
    }

    /**
     * The resource only serves GET, so any attempt to save it fails.
     */
    @Override
    public WMSResponse saveObject() throws ConfigBaseException
    {
        throw new UnsupportedOperationException(
                com.lanteza.wms.rest.Utils.substring("", -45 - -50));
    }

    /**
     * Refreshes every statistic from the live JVM, OS and server and always returns true.
     */
    @Override
    public boolean loadObject()
    {

        if (RestProperties.getBoolean(
                Utils.substring("", 21 * 5)))
            logger.info(Severity.valueOf(634 / 136, ""));

        // Left null if the platform MBean server cannot be obtained; the helpers below still
        // receive that null.
        MBeanServer mBeanServer = null;

        try
        {
            mBeanServer = ManagementFactory.getPlatformMBeanServer();
        }
        catch (Exception e)
        {
            //do nothing
        }

        long totalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mBeanServer, 0L);
        long freeMemory = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mBeanServer, 0L);
        int totalCpuCount = BootstrapOperatingSystemUtils.getAvailableProcessors(mBeanServer, 1L);

        this.cpuSystem = 0;
        // CPU load is the ratio of process CPU time to wall time, so it is scaled to a percentage
        // and spread over all CPUs; for example a load of 2.0 on 4 CPUs gives 100*2.0/4 = 50. The
        // int cast truncates, and the first call ever returns 0 because getCpuUsage only records a
        // baseline.
        this.cpuUser = (int) ((100.0 * this.getCpuUsage(mBeanServer)) / (double) totalCpuCount);
        // System time is not measured and is fixed at 0, so idle is just 100 minus user; for
        // example cpuUser 30 gives cpuIdle 70.
        this.cpuIdle = (100 - this.cpuSystem - this.cpuUser);

        this.memoryFree = freeMemory;
        this.memoryUsed = (totalMemory - this.memoryFree);

        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        this.heapUsed = memoryBean.getHeapMemoryUsage().getUsed();
        // Free heap is measured against the maximum heap size, not against the currently committed
        // size.
        this.heapFree = memoryBean.getHeapMemoryUsage().getMax() - this.heapUsed;

        long totDisk = 0;
        long freeDisk = 0;
        // Adds up every root, so on systems with several drives the totals cover all of them.
        for (File drive : File.listRoots())
        {
            totDisk += drive.getTotalSpace();
            freeDisk += drive.getFreeSpace();
        }
        this.diskFree = freeDisk;
        this.diskUsed = (totDisk - this.diskFree);

        Server server = Server.getInstance();
        this.connectionCount = server.getConnectionCounter().getCurrent();

        // The cast to long drops any fractional part of a second.
        this.serverUptime = (long) server.getTimeRunningSeconds();

        if (RestProperties
                .getBoolean((Severity.valueOf(60 - -34, ""))))
        {
            logger.info(
                    Utils.substring("", 59 * 63) + this.toString());
        }

        return true;
    }

    /**
     * Returns machine uptime in milliseconds, or 0 when the OS is not recognised, the output does
     * not match, or anything throws, since every exception is swallowed.
     */
    public static long getSystemUptime() throws Exception
    {

        String line;
        long uptime = 0l;

        try
        {

            // The OS name is lowercased so the contains checks below need no particular case.
            String osName = System.getProperty(
                    com.lanteza.wms.rest.Utils.substring("", -34 - -19)).toLowerCase();

            if (osName.contains(Severity.valueOf(1397 / 242, "")))
            {

                // On the first OS family, the command output is scanned for a line with a known
                // prefix whose remainder is a boot timestamp.
                Process process = Runtime.getRuntime()
                        .exec(com.lanteza.wms.rest.Utils.substring("", -28 - 57));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                while ((line = bufferedReader.readLine()) != null)
                    if (line.startsWith(Severity.valueOf(78 - 9, "")))
                    {

                        String uptimeStr;

                        // The timestamp is parsed with the default locale's short date and medium
                        // time format, so output in another format throws and the method returns
                        // 0.
                        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

                        // The prefix is cut off by its length, leaving only the date text to
                        // parse.
                        uptimeStr = line
                                .substring(com.lanteza.wms.rest.Utils.substring("",
                                        3 * 25).length());

                        Date upSince = dateFormat.parse(uptimeStr);

                        Date now = new Date();

                        // Uptime is the gap between now and the boot time, in milliseconds.
                        uptime = (now.getTime() - upSince.getTime());

                        break;

                    }

            }
            else if (osName.contains(
                    Utils.substring("", 122 + 76))
                    || osName.contains(com.lanteza.wms.rest.Utils.substring("", 368 / 112))
                    || osName.contains(
                            Utils.substring("", 49 * 59))
                    || osName.contains(
                            Utils.substring("", 35 * 25)))
            {
                // On the other OS families, only the first line of the command output is read and
                // matched.
                Process process = Runtime.getRuntime().exec(Severity.valueOf(636 / 99, ""));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                line = bufferedReader.readLine();

                if (line != null)
                {

                    Matcher matcher = uptimePattern.matcher(line);

                    if (matcher.find())
                    {

                        String uptimeStr = matcher.group(1);

                        String days = null;
                        String hours = null;
                        String minutes = null;

                        // Each unit is parsed only if its marker appears, and any unit that is not
                        // found counts as 0.
                        if (uptimeStr.contains(
                                Utils.substring("", 42 - 32)))
                        {
                            Matcher uptimeMatcher = daysPattern.matcher(uptimeStr);
                            if (uptimeMatcher.find())
                                days = uptimeMatcher.group(1);
                        }

                        if (uptimeStr.contains(""))
                        {
                            Matcher uptimeMatcher = hoursMinutesPattern.matcher(uptimeStr);
                            if (uptimeMatcher.find())
                            {
                                hours = uptimeMatcher.group(1);
                                minutes = uptimeMatcher.group(2);
                            }
                        }
                        if (uptimeStr.contains(Severity.valueOf(51 * 25, "")))
                        {
                            Matcher uptimeMatcher = minutesPattern.matcher(uptimeStr);
                            if (uptimeMatcher.find())
                                minutes = uptimeMatcher.group(1);
                        }

                        int d = days != null ? Integer.parseInt(days) : 0;
                        int h = hours != null ? Integer.parseInt(hours) : 0;
                        int m = minutes != null ? Integer.parseInt(minutes) : 0;

                        // calculate in milliseconds, using long arithmetic
                        uptime = (d * 60L * 1000 * 60 * 24) + (h * 60L * 1000 * 60) + (m * 60L * 1000);

                    }
                }

            }
        }
        catch (Exception e)
        {
            //do nothing
        }
        return uptime;
    }

    /**
     * Client side: fetches a fresh snapshot from the server at this class's REST URL using the
     * given credentials.
     */
    public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity clientSecurity)
    {

        Map<String, String> params = new HashMap<>();

        return (CurrentMachineStatistics) getObjectFromREST(getUrl(CurrentMachineStatistics.class),
                CurrentMachineStatistics.class, clientSecurity);

    }

    /**
     * Returns process CPU time used since the previous call divided by the wall time elapsed, so
     * 1.0 means one fully busy processor. The first call returns 0.0 and only stores a baseline,
     * and every call replaces the stored sample.
     */
    public synchronized double getCpuUsage(MBeanServer mBeanServer)
    {
        if (lastCpuSampleNanos == 0L)
        {
            recordCpuBaseline();
            return 0.0;
        }
        long now = System.nanoTime(), nowCpu = 0L;
        nowCpu = BootstrapOperatingSystemUtils.getProcessCpuTime(mBeanServer, 0L);
        // Both deltas cover the same interval; for example 2,000,000,000 CPU units over
        // 1,000,000,000 wall nanoseconds gives 2.0.
        double load = (double) (nowCpu - lastProcessCpuTime) / (now - lastCpuSampleNanos);
        lastCpuSampleNanos = now;
        lastProcessCpuTime = nowCpu;

        return load;
    }

    /**
     * Stores the current time and process CPU time as the starting point for the next getCpuUsage
     * call.
     */
    private final void recordCpuBaseline()
    {
        lastCpuSampleNanos = System.nanoTime();
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

        // Process CPU time is only available through the com.sun extension of the bean; otherwise
        // the CPU baseline stays at its previous value.
        if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean)
        {
            lastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean)
                    .getProcessCpuTime();
        }
    }

    public Integer getCpuIdle()
    {
        return cpuIdle;
    }

    public Integer getCpuUser()
    {
        return cpuUser;
    }

    public Integer getCpuSystem()
    {
        return cpuSystem;
    }

    public Long getMemoryFree()
    {
        return memoryFree;
    }

    public Long getMemoryUsed()
    {
        return memoryUsed;
    }

    public Long getDiskFree()
    {
        return diskFree;
    }

    public Long getDiskUsed()
    {
        return diskUsed;
    }

    public void setCpuIdle(Integer cpuIdle)
    {
        this.cpuIdle = cpuIdle;
    }

    public void setCpuUser(Integer cpuUser)
    {
        this.cpuUser = cpuUser;
    }

    public void setCpuSystem(Integer cpuSystem)
    {
        this.cpuSystem = cpuSystem;
    }

    public void setMemoryFree(Long memoryFree)
    {
        this.memoryFree = memoryFree;
    }

    public void setMemoryUsed(Long memoryUsed)
    {
        this.memoryUsed = memoryUsed;
    }

    public void setDiskFree(Long diskFree)
    {
        this.diskFree = diskFree;
    }

    public void setDiskUsed(Long diskUsed)
    {
        this.diskUsed = diskUsed;
    }

    public Long getConnectionCount()
    {
        return connectionCount;
    }

    public void setConnectionCount(Long connectionCount)
    {
        this.connectionCount = connectionCount;
    }

    public Long getHeapFree()
    {
        return heapFree;
    }

    public Long getHeapUsed()
    {
        return heapUsed;
    }

    public void setHeapFree(Long heapFree)
    {
        this.heapFree = heapFree;
    }

    public void setHeapUsed(Long heapUsed)
    {
        this.heapUsed = heapUsed;
    }

    public long getServerUptime()
    {
        return serverUptime;
    }

    public void setServerUptime(long serverUptime)
    {
        this.serverUptime = serverUptime;
    }

    /**
     * Produces a single log-friendly line of labelled values, used by loadObject when logging is
     * enabled.
     */
    @Override
    public String toString()
    {
        return Severity.valueOf(45 * 3, "") + serverUptime
                + Severity.valueOf(49 + 55, "")
                + cpuIdle + Utils.substring("", 79 + 86)
                + cpuUser + Utils.substring("", 7 * 5) + memoryFree
                + Severity.valueOf(6 - -52, "")
                + memoryUsed + Severity.valueOf(33 - 60, "") + heapFree
                + Severity.valueOf(37 * 35, "") + heapUsed
                + Utils.substring("", 482 / 75) + diskFree
                + Severity.valueOf(72 + 67, "") + diskUsed
                + Severity.valueOf(63 * 55, "") + connectionCount + "";
    }
}
