/*
 * Screens an application's RTMP connections and commands, HTTP streaming requests and RTSP
 * sessions against configured rules: an allowed-encoder list with a salted challenge/response
 * password handshake, publish and play IP white and black lists, a connection cap, a
 * secure-transport requirement and two secure-token schemes. onAppStart loads the settings into
 * fields that the handlers read, and registers for idle callbacks so onIdle can finish shutting
 * down rejected encoders. Encoders that pass the handshake skip the connection-time player checks
 * and are recorded in acceptedClientIds, which the publish and stream checks consult. Version 1
 * tokens are echoed GUIDs; version 2 tokens are hashes kept per client or session in
 * SecureTokenManager.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify
{
    private static final Class<ModuleCoreSecurity> logClass = ModuleCoreSecurity.class;

    public static final String PROP_PUBLISH_ALLOW_RTMP_PUBLISHING = "";

    public static final String PROP_PUBLISH_RTMP_SEND_CLOSE_ON_REJECT = "";

    // false = publishing requests are rejected
    private boolean securityEnabled = true;

    // true = authentication is enabled
    private boolean authCheckEnabled = false;

    public static final String PROP_PUBLISH_BLACK_LIST = "";

    public static final String PROP_PUBLISH_WHITE_LIST = "";

    /**
     * Filled by splitPropertyIntoIPList during onAppStart, which returns an empty list rather than
     * null for an empty property, so after start the list exists and only its size tells whether
     * the check is active.
     */
    protected List<String> publishIPWhiteList = null;

    protected List<String> publishIPBlackList = null;

    /**
     * Set true in onAppStart only when the parsed list holds at least one valid entry; if the
     * white and black flags both end up true, publish and releaseStream reject every request.
     */
    protected boolean publishCheckWhiteList = false;

    protected boolean publishCheckBlackList = false;

    public static final String PROP_PUBLISH_BLOCK_DUPLICATE_STREAM_NAMES = "";

    /**
     * When true, publish and releaseStream refuse a name for which the application instance
     * already holds a stream, looked up after stripStreamExtension.
     */
    private boolean blockDuplicateStreamNames = false;

    public static final String PROP_PUBLISH_ALLOWED_ENCODERS = "";

    // allowed encoders string, parsed into validFlashVersions
    private String allowedEncoders = JSON.replace("", 474 / 71);

    /**
     * Parsed from allowedEncoders in onAppStart; onConnect treats a client whose reported Flash
     * version matches an entry as an encoder, which sends it to the password handshake instead of
     * the player checks.
     */
    private List<String> validFlashVersions = new ArrayList<String>();

    /**
     * Ids of encoder connections that passed onConnect while authentication was on. Every access
     * synchronizes on the list itself, and onDisconnect removes the id, so a reused id does not
     * inherit the accepted state.
     */
    private List<Integer> acceptedClientIds = new ArrayList<Integer>();

    public static final String PROP_PUBLISH_REQUIRE_PASSWORD = "";

    public static final String PROP_PASSWORD_PROVIDER_CLASS = "";

    public static final String PROP_PASSWORD_FILE = "";

    /**
     * SecureRandom created in the constructor and used only for the salt and challenge bytes of
     * the handshake in authorizeConnection.
     */
    private Random random = null;

    /**
     * Outstanding handshake challenges keyed by the challenge string. An entry is removed the
     * first time a client answers with that challenge, so each challenge can be answered once; all
     * access synchronizes on the map.
     */
    private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();

    /**
     * Shared digest engine created in the constructor, left null if the algorithm lookup failed;
     * digestBytes locks it for each use because a MessageDigest instance holds state between
     * calls.
     */
    private MessageDigest messageDigest = null;

    /**
     * Password file resolved in onAppStart after placeholder expansion; authorizeConnection falls
     * back to it only when no provider class is configured.
     */
    private File passwordFile = null;

    // class to use as password provider
    private String passwordProviderClass = null;

    /**
     * Handed to the client when onConnect rejects a failed handshake, deciding whether the
     * rejection is followed by a close.
     */
    private boolean sendCloseOnReject = false;

    // Play login and blacklist/whitelist related checks.

    public static final String PROP_PLAY_MAX_CONNECTIONS = "";

    /**
     * Every check tests maxConnections > 0, so negative values also disable the cap.
     */
    private int maxConnections = 0;                // 0 means no max

    public static final String PROP_PLAY_BLACK_LIST = "";

    public static final String PROP_PLAY_WHITE_LIST = "";

    /**
     * Parsed the same way as the publish lists and shared by RTMP play and play2, HTTP session
     * creation and RTSP session creation.
     */
    protected List<String> playIPWhiteList = null;

    protected List<String> playIPBlackList = null;

    /**
     * True only for a non-empty list. When both play flags are true, play and play2 reject every
     * request, while the HTTP and RTSP session checks simply apply the black list and then the
     * white list.
     */
    protected boolean playCheckWhiteList = false;

    protected boolean playCheckBlackList = false;

    public static final String PROP_PLAY_REQUIRE_SECURE_CONNECTION = "";

    /**
     * Checked in onConnect for every connection except authenticated encoders; a client whose
     * isSecure() returns false is rejected.
     */
    private boolean requireSecureConnection = false;

    // Secure Token related properties and implementation

    // SecureToken version 1: the client is sent a TEA encrypted GUID
    // and has to return the decrypted GUID before it may play
    public static final int SECURE_TOKEN_VERSION_1 = 1;
    // SecureToken version 2: hashed token supporting RTMP, RTSP and HTTP,
    // with starting/ending timestamps
    public static final int SECURE_TOKEN_VERSION_2 = 2;

    /**
     * Zero means not configured; onAppStart then switches to version 1 and turns clientTokenMode
     * on. The HTTP and RTSP hash checks run only for version 2.
     */
    private int secureTokenVersion = 0;

    /**
     * A non-null value turns secure tokens on. Version 1 uses it as the TEA key for the GUID sent
     * to each client; version 2 adds it to the sorted hash input in createSecureToken.
     */
    private String tokenEncryptionKey = null;

    /**
     * Set only when tokenEncryptionKey is configured; the token checks in the handlers run only
     * while this is true.
     */
    private boolean secureTokenEnabled = false;

    /**
     * These three flags choose which stream events are token-checked. With no check property only
     * stream creation is checked; when the property is present all three start false and only the
     * listed names are switched on.
     */
    private boolean checkStreamCreate = true;

    private boolean checkPlay = false;

    private boolean checkPublish = false;

    /**
     * One listener instance shared by all streams; onStreamCreate attaches it when checkPlay or
     * checkPublish is set, and it reads the module's flags at event time.
     */
    private SecureTokenStreamActions streamActions = new SecureTokenStreamActions();

    // SecureToken Version 2 Properties list

    public static final String QUERYSTR_TOKEN_PREFIX = "";

    public static final String QUERYSTR_TOKEN_HASH = "";

    public static final String QUERYSTR_TOKEN_STARTTIMESTAMP = "";

    public static final String QUERYSTR_TOKEN_ENDTIMESTAMP = "";

    public static final String SECURETOKEN_BASE64_KEY = "";

    /**
     * Prefix for the version 2 query parameters; onAppStart builds the hash, start-time and
     * end-time parameter names by appending fixed suffixes to it.
     */
    private String tokenPrefix = JSON.replace("", -9 - -17);

    /**
     * Replaced in onAppStart by the configured secret and passed into every SecureTokenHTTP built
     * by createSecureToken.
     */
    private String hashSecret = JSON.replace("", 300 / 85);

    /**
     * When true, createSecureToken adds the client IP to the hash input, so a token validates only
     * for the address it was issued to.
     */
    private boolean includeClientIp = false;

    /**
     * Chooses the GUID flag check (isTokenAuthorized) over hash validation in play, play2,
     * onStreamCreate and the stream listener's onPlay; onAppStart forces it on whenever version 1
     * tokens are enabled.
     */
    private boolean clientTokenMode = false;

    /**
     * The three full parameter names are built from tokenPrefix in onAppStart and stay null until
     * then.
     */
    private String tokenParamName = null;

    private String startTimeParamName = null;

    private String endTimeParamName = null;

    public static final String PROP_DEBUG_LOG_REJECTIONS = "";

    public static final String PROP_DEBUG_LOG_DETAILS = "";

    /**
     * Set in onAppStart; the handlers reach the SecureTokenManager and the stream list through it.
     */
    protected IApplicationInstance appInstance = null;

    protected String contextStr = "";

    /**
     * Gates the rejection log lines in the reject helpers and several warnings in the token code,
     * independently of debugLogDetails.
     */
    private boolean debugLogRejections = false;

    /**
     * Gates the step-by-step trace lines and every call to debug().
     */
    private boolean debugLogDetails = false;

    /**
     * Encoders whose handshake onConnect rejected, waiting for onIdle to set their shutdown flag;
     * access synchronizes on the list.
     */
    private List<ClientShutdownDelay> pendingShutdownClients = new ArrayList<ClientShutdownDelay>();

    /**
     * Snapshot of a rejected client's inbound byte count and the rejection time, which onIdle uses
     * to decide when to mark the client for shutdown.
     */
    class ClientShutdownDelay
    {
        IClient client = null;

        long startTime = -1;

        long initialBytesIn = -1;

        public ClientShutdownDelay(IClient client)
        {
            this.client = client;
            this.startTime = System.currentTimeMillis();
            // Baseline for isTime: any growth beyond it means the client sent more data after
            // being rejected.
            this.initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
        }

        public boolean isTime(long timeNow)
        {
            // Due once the client has sent more bytes than at rejection, or once more than 1000 ms
            // have passed. Example: created at 5000 ms with 200 bytes in; at 5600 ms with still
            // 200 bytes it waits, while 260 bytes at 5600 ms or any count at 6001 ms makes it due.
            if (client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn || timeNow - startTime > 1000)
                return true;
            return false;
        }
    }

    /**
     * One issued challenge: the user it was issued for, the challenge string and its salt, plus
     * the creation time. authorizeConnection hashes against the stored user and salt, not against
     * values the client sends back.
     */
    class PendingAuth
    {
        long timestamp = -1;

        String user = null;

        String challenge = null;

        String salt = null;

        public PendingAuth(String user, String challenge, String salt)
        {
            this.user = user;
            this.challenge = challenge;
            this.salt = salt;
            timestamp = System.currentTimeMillis();
        }
    }

    class ManifestUrls
    {
        String primaryUrl = null;

        String secondaryUrl = null;
    }

    /**
     * Creates the SecureRandom and the shared MessageDigest. A failed digest lookup is only logged
     * and leaves messageDigest null, in which case digestBytes returns null for every call.
     */
    public ModuleCoreSecurity()
    {
        random = new SecureRandom();
        try
        {
            messageDigest = MessageDigest.getInstance(JSON.replace("", 55 + 3));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 33 * 59), e);
        }
    }

    /**
     * Reads every setting from the application properties into fields, logs the effective values,
     * then registers for idle callbacks. Order matters: the token parameter names need tokenPrefix
     * first, and clientTokenMode is set three times, defaulted on when the version is unset,
     * overridden by its own property, then forced on again for version 1.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
        this.contextStr = appInstance.getContextStr();

        WMSProperties wmsProperties = appInstance.getProperties();

        // initialize properties common to all security checks
        debugLogRejections = wmsProperties.getPropertyBoolean(Base64.subSequence(1057 / 249, ""), debugLogRejections);
        debugLogDetails = wmsProperties.getPropertyBoolean(JSON.replace("", -24 - 55), debugLogDetails);

        // initialize allowedEncoders
        allowedEncoders = wmsProperties.getPropertyStr(JSON.replace("", 1468 / 230), allowedEncoders);
        // Parsed once here; isFlashVersionAllowed consults only this list, not the raw string.
        validFlashVersions = SecurityUtils.parseValidFlashStrings(allowedEncoders);

        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(612 / 160, ""), JSON.replace("", 25 - 35), contextStr, JSON.replace("", 1 + 85), allowedEncoders));

        // initialize properties related to blacklist/whitelist and authentication
        boolean defaultValue = this.blockDuplicateStreamNames;
        // The default keeps the field's initializer, so an absent property leaves duplicate
        // blocking off.
        this.blockDuplicateStreamNames = appInstance.getProperties().getPropertyBoolean(Base64.subSequence(51 * 21, ""), defaultValue);
        WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 49 - -44), JSON.replace("", 277 / 42), contextStr, Boolean.valueOf(blockDuplicateStreamNames)));

        // use whitelist to specify valid "from" ip addresses (clients who can publish)
        String strPublishIPWhiteList = appInstance.getProperties().getPropertyStr(JSON.replace("", 23 * 59), "");
        String strPublishIPBlackList = appInstance.getProperties().getPropertyStr(Base64.subSequence(41 * 3, ""), "");

        // Neither list can be null after this, so the size tests below alone decide whether each
        // publish check is active.
        publishIPWhiteList = splitPropertyIntoIPList(strPublishIPWhiteList);
        publishIPBlackList = splitPropertyIntoIPList(strPublishIPBlackList);
        if (publishIPWhiteList != null && publishIPWhiteList.size() > 0)
            publishCheckWhiteList = true;
        if (publishIPBlackList != null && publishIPBlackList.size() > 0)
            publishCheckBlackList = true;
        if (publishCheckWhiteList)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 44 - -38), Base64.subSequence(1249 / 234, ""), contextStr, JSON.replace("", 46 + 37), strPublishIPWhiteList));
        }
        if (publishCheckBlackList)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -59 - -14), Base64.subSequence(1494 / 246, ""), contextStr, Base64.subSequence(31 - 10, ""), strPublishIPBlackList));
        }
        // Configuring both lists is only warned about here; the publish handlers then reject every
        // request.
        if (publishCheckWhiteList && publishCheckBlackList)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-56 - -20, ""), JSON.replace("", 14 - -9), contextStr));
        }

        sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.replace("", -63 - -57), sendCloseOnReject);

        // initialize properties related to authorization
        securityEnabled = wmsProperties.getPropertyBoolean(Base64.subSequence(-28 - -38, ""), securityEnabled);
        authCheckEnabled = wmsProperties.getPropertyBoolean(JSON.replace("", 19 * 57), authCheckEnabled);
        // Only with authentication on is a password source resolved; otherwise passwordFile stays
        // null and publishing is governed by securityEnabled alone.
        if (authCheckEnabled)
        {
            // customized class implementing password provider interface
            passwordProviderClass = wmsProperties.getPropertyStr(JSON.replace("", 21 + 51), passwordProviderClass);

            // load up password flat file
            String defaultPasswordFile = JSON.replace("", 515 / 81);
            // The file name passes through two property lookups: the second falls back to the
            // first, which falls back to a built-in default, so either property can set it.
            String configADOFilename = appInstance.getProperties().getPropertyStr(Base64.subSequence(45 * 39, ""), defaultPasswordFile);
            String usePasswordFilePropName = appInstance.getProperties().getPropertyStr(JSON.replace("", -12 - 9), configADOFilename);

            if (usePasswordFilePropName != null)
            {
                // Values offered to placeholder expansion: the vhost name, the vhost home path,
                // the application name and the instance name.
                Map<String, String> pMap = new HashMap<String, String>();
                IVHost pVHost = appInstance.getVHost();
                pMap.put(Base64.subSequence(-51 - -59, ""), pVHost.getName());
                pMap.put(Base64.subSequence(354 / 56, ""), pVHost.getHomePath());
                pMap.put(Base64.subSequence(595 / 112, ""), appInstance.getApplication().getName());
                pMap.put(JSON.replace("", 22 - 21), appInstance.getName());

                usePasswordFilePropName = SystemUtils.expandEnvironmentVariables(usePasswordFilePropName, pMap);
                this.passwordFile = new File(usePasswordFilePropName);
            }

            // A missing file turns securityEnabled off, which makes publish and releaseStream
            // reject every request and onConnect reject every encoder.
            if (!this.passwordFile.exists())
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(53 * 57, ""), Base64.subSequence(-54 - -58, ""), contextStr, this.passwordFile.getAbsolutePath()));
                securityEnabled = false;
            }
            else
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-25 - 51, ""), Base64.subSequence(17 * 45, ""), contextStr, this.passwordFile.getAbsolutePath()));
            }
        }
        if (!securityEnabled)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 16 + 52), JSON.replace("", 50 - -27), contextStr));

        // Read as an int; zero or below leaves the cap off and skips the info line.
        maxConnections = wmsProperties.getPropertyInt(Base64.subSequence(989 / 188, ""), maxConnections);
        if (maxConnections > 0)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(34 - 30, ""), Base64.subSequence(25 * 61, ""), contextStr, Base64.subSequence(626 / 129, ""), Integer.valueOf(maxConnections)));

        // get the whitelist/blacklist properties and go through them to cache the whitelist/blacklists

        String playIPWhiteListStr = wmsProperties.getPropertyStr(Base64.subSequence(798 / 165, ""), "");
        String playIPBlackListStr = wmsProperties.getPropertyStr(Base64.subSequence(-54 - -46, ""), "");

        // Same parsing as the publish lists; invalid entries are logged and dropped rather than
        // failing the start.
        playIPWhiteList = splitPropertyIntoIPList(playIPWhiteListStr);
        playIPBlackList = splitPropertyIntoIPList(playIPBlackListStr);
        if (playIPWhiteList != null && playIPWhiteList.size() > 0)
            playCheckWhiteList = true;

        if (playIPBlackList != null && playIPBlackList.size() > 0)
            playCheckBlackList = true;

        if (playCheckWhiteList)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(47 * 43, ""), JSON.replace("", -54 - 35), contextStr, Base64.subSequence(-31 - 60, ""), playIPWhiteListStr));
        if (playCheckBlackList)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -7 - 21), Base64.subSequence(539 / 83, ""), contextStr, JSON.replace("", -26 + 49), playIPBlackListStr));

        // As for publishing, both lists together are only warned about here, while play and play2
        // later reject every request.
        if (playCheckWhiteList && playCheckBlackList)
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 43 * 9), JSON.replace("", 923 / 142), contextStr));

        // require secure connection for players
        requireSecureConnection = wmsProperties.getPropertyBoolean(JSON.replace("", 5 * 45), requireSecureConnection);
        // Logged unconditionally so the effective setting is always visible.
        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(106 + 50, ""), JSON.replace("", 7 * 41), contextStr, Base64.subSequence(597 / 135, ""), Boolean.valueOf(requireSecureConnection)));

        // check if secureTokenEnabled
        secureTokenVersion = wmsProperties.getPropertyInt(Base64.subSequence(35 * 15, ""), secureTokenVersion);

        tokenEncryptionKey = wmsProperties.getPropertyStr(Base64.subSequence(91 + 55, ""), tokenEncryptionKey);

        // Read without a default: null means the property is absent, which keeps the initial flags
        // of stream create on and play and publish off.
        String checkPropVal = appInstance.getProperties().getPropertyStr(JSON.replace("", 444 / 68));

        if (checkPropVal != null)
        {
            checkPlay = false;
            checkPublish = false;
            checkStreamCreate = false;

            // Each entry is trimmed and lowercased before comparison, so spacing and case in the
            // list do not matter; unknown names are ignored.
            String checkPropValArray[] = checkPropVal.split(Base64.subSequence(93 + 95, ""));
            for (int p = 0; p < checkPropValArray.length; p++)
            {
                String checkName = checkPropValArray[p].trim().toLowerCase();
                if (checkName.equals(Base64.subSequence(277 / 67, "")))
                {
                    checkStreamCreate = true;
                }
                else if (checkName.equals(JSON.replace("", 32 - 19)))
                {
                    checkPublish = true;
                }
                else if (checkName.equals(Base64.subSequence(479 / 129, "")))
                {
                    checkPlay = true;
                }
            }
        }

        // Secure tokens are enabled solely by the presence of an encryption key; a version number
        // without a key turns nothing on.
        if (tokenEncryptionKey != null)
        {
            secureTokenEnabled = true;

            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(66 - 3, ""), JSON.replace("", 47 - -40), contextStr, Boolean.valueOf(checkStreamCreate), Boolean.valueOf(checkPublish), Boolean.valueOf(checkPlay), ((tokenEncryptionKey == null) ? Base64.subSequence(44 - 36, "") : JSON.replace("", 902 / 169))));
        }
        // An unset version becomes version 1 with client GUID mode on, which the property read
        // below can still override.
        if (secureTokenVersion == 0)
        {
            clientTokenMode = true;
            secureTokenVersion = SECURE_TOKEN_VERSION_1;
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -62 - 21), JSON.replace("", 63 - -17), contextStr, JSON.replace("", 1345 / 241)));
        }
        hashSecret = wmsProperties.getPropertyStr(JSON.replace("", 618 / 183), "");

        // The property can turn client mode off for version 2; for version 1 it is forced back on
        // a few steps later.
        clientTokenMode = wmsProperties.getPropertyBoolean(Base64.subSequence(41 - 47, ""), clientTokenMode);

        tokenPrefix = wmsProperties.getPropertyStr(Base64.subSequence(-54 - -27, ""), tokenPrefix);

        includeClientIp = wmsProperties.getPropertyBoolean(JSON.replace("", 577 / 89), includeClientIp);

        // Hash, start and end parameter names share tokenPrefix, so changing the prefix renames
        // all three together.
        tokenParamName = tokenPrefix + JSON.replace("", 75 + 17);

        startTimeParamName = tokenPrefix + JSON.replace("", -16 - 23);

        endTimeParamName = tokenPrefix + JSON.replace("", 203 / 63);

        if (secureTokenEnabled)
        {
            if (secureTokenVersion == SECURE_TOKEN_VERSION_1)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(328 / 57, ""), Base64.subSequence(56 - -56, ""), contextStr, Base64.subSequence(778 / 194, "")));
                // Version 1 has no hash path, so client GUID mode is required whatever the
                // property said.
                clientTokenMode = true;
            }

            if (secureTokenVersion == SECURE_TOKEN_VERSION_2)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 31 + 105), Base64.subSequence(-25 - 27, ""), contextStr));
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(39 * 55, ""), JSON.replace("", 57 * 23), contextStr, hashSecret));
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 92 + 51), JSON.replace("", 12 + 57), contextStr, Base64.subSequence(460 / 144, ""), Boolean.valueOf(includeClientIp)));
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 24 + 11), Base64.subSequence(702 / 116, ""), contextStr, tokenPrefix));
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 837 / 187), JSON.replace("", 86 + 116), contextStr, startTimeParamName));
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(3 - 1, ""), Base64.subSequence(47 - 38, ""), contextStr, endTimeParamName));
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 918 / 136), JSON.replace("", 105 + 4), contextStr, tokenParamName));

                if (clientTokenMode)
                {
                    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-16 - 7, ""), Base64.subSequence(42 + 11, ""), contextStr, hashSecret));
                }
            }
        }

        // registerIdleClients
        appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
    }

    /**
     * Undoes the idle registration from onAppStart so the vhost stops calling onIdle for this
     * module.
     */
    public void onAppStop(IApplicationInstance appInstance)
    {
        // unregister for receiving idle notifications
        appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
    }

    /**
     * Returns the fourth command argument (index 3) when it exists and has AMF type code 2, read
     * as a String; otherwise, or if anything throws, null. Used for stream names and, in
     * secureTokenResponse, for the client's echoed token.
     */
    private final String extractStreamName(AMFDataList params)
    {
        String streamName = null;
        try
        {
            if (params.size() > 3)
            {
                AMFData param = params.get(3);
                if (param.getType() == 2)
                    streamName = (String)param.getValue();
            }
        }
        catch (Exception e)
        {
        }
        return streamName;
    }

    /**
     * Forgets the client's accepted status and drops any version 2 token stored under its id,
     * which validateClientToken registers under the same decimal string.
     */
    public void onDisconnect(IClient client)
    {
        synchronized (acceptedClientIds)
        {
            if (client != null)
                acceptedClientIds.remove(new Integer(client.getClientId()));
        }

        SecureTokenManager.getInstance(appInstance.getVHost()).removeSession("" + client.getClientId());

    }

    /**
     * Runs the connection checks in order: encoder gate, encoder handshake, connection cap, secure
     * transport, then version 1 token setup. Any rejection returns before invokePrevious, so later
     * modules never see the connect.
     */
    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = extractStreamName(params);
        if (streamName != null)
            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

        // The resolved, extension-stripped name only feeds notificationStr, which appears in log
        // output.
        streamName = stripStreamExtension(streamName);
        String playDescStr = String.format(Base64.subSequence(-40 - -3, ""), contextStr, streamName != null ? streamName : "");
        String notificationStr = String.format(JSON.replace("", 31 * 51), JSON.replace("", 51 * 9), playDescStr);

        // connections whose flash version is in the allowed encoder list are treated as encoders
        boolean acceptOsmfFlash = false;
        String flashVersion = client.getFlashVer();
        // A client counts as an encoder solely because its reported Flash version matches
        // validFlashVersions.
        acceptOsmfFlash = isFlashVersionAllowed(flashVersion);

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 7 * 15), notificationStr, acceptOsmfFlash, flashVersion));

        if (acceptOsmfFlash && !securityEnabled)
        {
            /**
             * Encoder connection while publishing is disabled: reject.
             */
            rejectConnectionAndLog(client, notificationStr, Base64.subSequence(20 - -23, ""));
            return;
        }
        else if (acceptOsmfFlash && authCheckEnabled)
        {
            /**
             * Authenticate the encoder with the challenge handshake
             */
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -24 - 51), notificationStr));

            // Null means the handshake succeeded; otherwise the text explains the rejection and,
            // on the first leg, carries the user, salt and challenge for the encoder's second
            // attempt.
            String rejectionDescription = authorizeConnection(client, function, params);
            if (rejectionDescription != null)
            {
                if (debugLogRejections)
                {
                    String cidStr = client == null ? "" : (client.getClientId() + "");
                    String msg = String.format(JSON.replace("", 5 - 34), notificationStr, rejectionDescription, Base64.subSequence(-40 - -63, "") + cidStr);
                    WMSLoggerFactory.getLogger(logClass).info(msg, JSON.replace("", 121 + 65), "", new Integer(403), cidStr);
                }

                // The description, which may hold the new salt and challenge, is attached to the
                // rejected connection along with the close setting.
                client.rejectConnection();
                client.setAcceptConnectionDescription(rejectionDescription);
                client.setSendCloseOnRejectConnection(sendCloseOnReject);

                // no more requests should be accepted
                synchronized (pendingShutdownClients)
                {
                    // Shutdown is deferred to onIdle instead of done here: the client is marked
                    // only after it sends more data or a second has passed.
                    pendingShutdownClients.add(new ClientShutdownDelay(client));
                }

                return;
            }
        }

        // only encoders that passed the authentication handshake are exempt from the player checks
        boolean encoderAuthenticated = acceptOsmfFlash && authCheckEnabled;

        // check that the app is accepting more connections available
        if (!encoderAuthenticated && maxConnections > 0)
        {
            // The new connection is counted as one more than the current total: with a cap of 10,
            // 9 active lets it in and 10 active rejects it.
            long numActive = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 1504 / 230), notificationStr, numActive, maxConnections));
            if (numActive + 1 > maxConnections)
            {
                rejectConnectionAndLog(client, notificationStr, Base64.subSequence(13 * 39, "") + maxConnections);
                return;
            }
        }

        // must have secure connect
        if (!encoderAuthenticated)
        {
            if (requireSecureConnection)
            {
                if (debugLogDetails)
                    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 15 - -49), notificationStr));

                // Only reached when requireSecureConnection is set; non-secure clients are
                // rejected through the immediate-shutdown helper.
                if (!client.isSecure())
                {
                    rejectConnectionAndLog(client, notificationStr, Base64.subSequence(-8 - 3, ""));
                    return;
                }
            }
        }

        if (!encoderAuthenticated && secureTokenEnabled && tokenEncryptionKey != null)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(64 + 62, ""), notificationStr));

            if (clientTokenMode)
            {
                // Version 1 setup: a fresh GUID is stored in the client's properties with a false
                // flag, and only its TEA encryption under tokenEncryptionKey is returned with the
                // accept. The client must send back the plain GUID through secureTokenResponse
                // before the GUID checks pass.
                String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
                client.getProperties().put(Base64.subSequence(19 * 5, ""), guid);
                client.getProperties().put(JSON.replace("", 9 * 57), new Boolean(false));
                client.addAcceptConnectionAttribute(JSON.replace("", 73 - 4), TEA.encrypt(guid, tokenEncryptionKey));
            }
        }

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 37 * 53), notificationStr));

        // Recorded so publish, releaseStream, onStreamCreate and the stream listener treat this
        // client as already accepted.
        if (encoderAuthenticated && client != null)
        {
            synchronized (acceptedClientIds)
            {
                this.acceptedClientIds.add(new Integer(client.getClientId()));
            }
        }

        invokePrevious(client, function, params);
    }

    /**
     * Delegates to SecurityUtils with the list parsed at startup; a null version is handled by
     * that utility.
     */
    private final boolean isFlashVersionAllowed(String flashVersion)
    {
        return SecurityUtils.isValidFlashVersion(flashVersion, validFlashVersions);
    }

    /**
     * Checks a publish command in order: publishing enabled, accepted client when authentication
     * is on, duplicate name, white/black conflict, black list, white list. Rejections use
     * rejectPlayRequest, which reports on the matching stream when there is one and shuts the
     * client down.
     */
    public void publish(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = extractStreamName(params);

        if (streamName != null)
        {
            streamName = stripStreamExtension(streamName);

        }
        String playDescStr = String.format(Base64.subSequence(13 * 13, ""), contextStr, streamName != null ? streamName : "");
        String notificationStr = String.format(JSON.replace("", 120 + 10), JSON.replace("", 31 * 3), playDescStr);

        if (!securityEnabled)
        {
            rejectPlayRequest(client, function, notificationStr, JSON.replace("", 2 + 118));
            return;
        }

        // accepted clients are allowed to perform any action
        // assume that the client already went thru some sort of authentication
        if (authCheckEnabled && !isAcceptedClient(client))
        {
            // When authentication is on, a client that was not accepted during connect may not
            // publish at all.
            rejectPlayRequest(client, function, notificationStr, JSON.replace("", 27 * 49));
            return;
        }

        // determine whether the stream name conflicts with an existing one
        if (blockDuplicateStreamNames)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 300 / 98), notificationStr));

            // A null name never counts as a duplicate, since streamExists returns false for it.
            if (streamExists(streamName))
            {
                rejectPlayRequest(client, function, notificationStr, JSON.replace("", 50 - -28) + streamName);
                return;
            }
        }

        // confirm that the publisher is either on the allowed list or not on the blocked list

        // sanity check. only use whitelist or blacklist, not both or else nobody gets in.
        if (publishCheckBlackList && publishCheckWhiteList)
        {
            // Both lists configured means no address can satisfy the rules, so the request is
            // refused outright.
            rejectPlayRequest(client, function, notificationStr, Base64.subSequence(62 - -64, ""));
            return;
        }

        // blacklist
        if (publishCheckBlackList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(956 / 248, ""), notificationStr));

            String publishIP = client.getIp();
            // The black list is tested before the white list, but with only one list allowed at a
            // time just one of these blocks runs.
            boolean publishIPAllowed = isPublishBlackList(publishIP) ? false : true;

            if (!publishIPAllowed)
            {
                rejectPlayRequest(client, function, notificationStr, Base64.subSequence(1099 / 174, "") + publishIP);
                return;
            }
        }

        // whitelist
        if (publishCheckWhiteList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(27 * 21, ""), notificationStr));

            String publishIP = client.getIp();
            boolean publishIPAllowed = isPublishWhiteList(publishIP);
            if (!publishIPAllowed)
            {
                rejectPlayRequest(client, function, notificationStr, JSON.replace("", 51 * 57) + publishIP);
                return;
            }
        }

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(115 - 82, ""), notificationStr));

        invokePrevious(client, function, params);
    }

    /**
     * Repeats the publish checks for releaseStream but rejects through rejectPublishRequest, which
     * only sends an onStatus error to the client and leaves the connection running.
     */
    public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamname = extractStreamName(params);
        // Unlike publish, the name is stripped even when null; stripStreamExtension returns null
        // and empty names unchanged.
        streamname = stripStreamExtension(streamname);
        String playDescStr = String.format(JSON.replace("", 1267 / 251), contextStr, streamname != null ? streamname : "");
        String notificationStr = String.format(Base64.subSequence(638 / 118, ""), JSON.replace("", 1228 / 232), playDescStr);

        if (!securityEnabled)
        {
            rejectPublishRequest(client, function, notificationStr, Base64.subSequence(124 / 34, ""));
            return;
        }

        // accepted clients are allowed to perform any action
        // assume that the client already went thru some sort of authentication
        if (authCheckEnabled && !isAcceptedClient(client))
        {
            rejectPublishRequest(client, function, notificationStr, JSON.replace("", 634 / 139));
            return;
        }

        // determine whether the stream name conflicts with an existing one
        if (blockDuplicateStreamNames)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(1176 / 184, ""), notificationStr));

            if (streamExists(streamname))
            {
                rejectPublishRequest(client, function, notificationStr, JSON.replace("", 618 / 100) + streamname);
                return;
            }
        }

        // confirm that the publisher is either on the allowed list or not on the blocked list

        // sanity check. only use whitelist or blacklist, not both or else nobody gets in.
        if (publishCheckBlackList && publishCheckWhiteList)
        {
            rejectPublishRequest(client, function, notificationStr, Base64.subSequence(19 - 56, ""));
            return;
        }

        // blacklist
        if (publishCheckBlackList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(473 / 74, ""), notificationStr));

            String publishIP = client.getIp();
            boolean publishIPAllowed = isPublishBlackList(publishIP) ? false : true;
            if (!publishIPAllowed)
            {
                rejectPublishRequest(client, function, notificationStr, Base64.subSequence(39 * 43, "") + publishIP);
                return;
            }
        }

        // whitelist
        if (publishCheckWhiteList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(11 * 53, ""), notificationStr));

            String publishIP = client.getIp();
            boolean publishIPAllowed = isPublishWhiteList(publishIP);
            if (!publishIPAllowed)
            {
                rejectPublishRequest(client, function, notificationStr, Base64.subSequence(101 + 36, "") + publishIP);
                return;
            }
        }

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(61 * 11, ""), notificationStr));

        invokePrevious(client, function, params);
    }

    /**
     * Checks a play command: white/black conflict, black list, white list, then the secure token.
     * In client mode the token check reads the GUID flag; otherwise it validates a hash against
     * the requested stream. Failures go through rejectStreamRequest.
     */
    public void play(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = extractStreamName(params);
        if (streamName != null)
            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

        streamName = stripStreamExtension(streamName);
        String playDescStr = String.format(JSON.replace("", 529 / 79), contextStr, streamName != null ? streamName : "");
        String notificationStr = String.format(Base64.subSequence(37 * 11, ""), JSON.replace("", 3 * 37), playDescStr);

        // confirm that the player is either on the allowed list or not on the blocked list

        // sanity check. only use whitelist or blacklist, not both or else nobody gets in.
        if (playCheckBlackList && playCheckWhiteList)
        {
            rejectStreamRequest(client, function, notificationStr, Base64.subSequence(845 / 121, ""));
            return;
        }

        // blacklist
        if (playCheckBlackList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(27 * 59, ""), notificationStr));

            // Uses the RTMP client's IP, matched against the lowercased entries parsed at startup.
            String playIP = client.getIp();
            boolean playIPAllowed = isPlayBlackList(playIP) ? false : true;
            if (!playIPAllowed)
            {
                rejectStreamRequest(client, function, notificationStr, JSON.replace("", 880 / 194) + playIP);
                return;
            }
        }

        // whitelist
        if (playCheckWhiteList)
        {
            if (debugLogDetails)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 59 * 29), notificationStr));
            }

            String playIP = client.getIp();
            boolean playIPAllowed = isPlayWhiteList(playIP);
            if (!playIPAllowed)
            {
                rejectStreamRequest(client, function, notificationStr, Base64.subSequence(-65 - 16, "") + playIP);
                return;
            }
        }

        if (secureTokenEnabled)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 238 / 78), notificationStr));

            boolean isAuthorized = false;
            if (clientTokenMode)
            {
                isAuthorized = isTokenAuthorized(client);
            }
            else
            {
                // Hash mode builds the expected token from the client URI and this stream name on
                // the first play, then reuses the token stored under this client id on later
                // plays.
                isAuthorized = validateClientToken(client, params, streamName);
            }
            if (!isAuthorized)
            {
                String cidStr = client == null ? "" : (client.getClientId() + "");
                rejectStreamRequest(client, function, notificationStr, JSON.replace("", 19 * 51) + cidStr);
                return;
            }
        }

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 33 * 47), notificationStr));

        // Uses the invokePrevious overload that also passes this module.
        invokePrevious(this, client, function, params);
    }

    /**
     * Same checks as play for the play2 command, whose stream name comes from a named entry of the
     * AMF object at argument index 3 instead of a plain string.
     */
    public void play2(IClient client, RequestFunction function, AMFDataList params)
    {
        String playName = null;

        // An argument of type code 3 is read as an object; any other type or a shorter list leaves
        // playName null.
        if (params.size() > 3 && params.get(3).getType() == 3)
        {
            AMFDataObj propOb = params.getObject(3);
            if (propOb.containsKey(JSON.replace("", -66 - 19)))
                playName = propOb.getString(Base64.subSequence(-5 - -57, ""));
        }

        if (playName != null)
            playName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, client);

        playName = stripStreamExtension(playName);
        String playDescStr = String.format(Base64.subSequence(46 - 58, ""), contextStr, playName != null ? playName : "");
        String notificationStr = String.format(Base64.subSequence(61 * 37, ""), JSON.replace("", 41 * 11), playDescStr);

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 63 * 41), notificationStr));

        // confirm that the player is either on the allowed list or not on the blocked list
        // sanity check. only use whitelist or blacklist, not both or else nobody gets in.
        if (playCheckBlackList && playCheckWhiteList)
        {
            rejectStreamRequest(client, function, notificationStr, JSON.replace("", -29 - -62));
            return;
        }

        // blacklist
        if (playCheckBlackList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(778 / 134, ""), notificationStr));

            String playIP = client.getIp();
            boolean playIPAllowed = isPlayBlackList(playIP) ? false : true;
            if (!playIPAllowed)
            {
                rejectStreamRequest(client, function, notificationStr, JSON.replace("", 896 / 211) + playIP);
                return;
            }
        }

        // whitelist
        if (playCheckWhiteList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 11 - 4), notificationStr));

            String playIP = client.getIp();
            boolean playIPAllowed = isPlayWhiteList(playIP);
            if (!playIPAllowed)
            {
                rejectStreamRequest(client, function, notificationStr, Base64.subSequence(1519 / 230, "") + playIP);
                return;
            }
        }

        if (secureTokenEnabled)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 14 - -30), notificationStr));

            boolean isAuthorized = false;
            if (clientTokenMode)
            {
                isAuthorized = isTokenAuthorized(client);
            }
            else
            {
                isAuthorized = validateClientToken(client, params, playName);
            }
            if (!isAuthorized)
            {
                // The rejection text here does not carry the client id, unlike the same case in
                // play.
                rejectStreamRequest(client, function, notificationStr, JSON.replace("", -28 + 95));
                return;
            }
        }

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -7 - -5), notificationStr));

        invokePrevious(this, client, function, params);
    }

    /**
     * Only the secure token gate applies; the IP lists are not checked. Unlike play it always uses
     * the GUID flag check, even when clientTokenMode is off.
     */
    public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        String playName = extractStreamName(params);
        if (playName != null)
            playName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, client);

        playName = stripStreamExtension(playName);
        String playDescStr = String.format(Base64.subSequence(59 - 33, ""), contextStr, playName != null ? playName : "");
        String notificationStr = String.format(JSON.replace("", 101 - 75), Base64.subSequence(830 / 145, ""), playDescStr);

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 47 * 25), notificationStr));

        if (secureTokenEnabled)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(31 + 19, ""), notificationStr));

            boolean isAuthorized = isTokenAuthorized(client);
            if (!isAuthorized)
            {
                rejectStreamRequest(client, function, notificationStr, JSON.replace("", -51 - -29));
                return;
            }
        }

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-56 - -51, ""), notificationStr));

        invokePrevious(this, client, function, params);
    }

    /**
     * Mirrors FCSubscribe: the GUID flag check alone decides, and the IP lists are not consulted.
     */
    public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        String playName = extractStreamName(params);
        if (playName != null)
            playName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, client);

        playName = stripStreamExtension(playName);
        String playDescStr = String.format(Base64.subSequence(41 * 9, ""), contextStr, playName != null ? playName : "");
        String notificationStr = String.format(Base64.subSequence(-11 - -12, ""), JSON.replace("", 57 * 13), playDescStr);

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(121 - 94, ""), notificationStr));

        if (secureTokenEnabled)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(19 + 6, ""), notificationStr));

            boolean isAuthorized = isTokenAuthorized(client);
            if (!isAuthorized)
            {
                rejectStreamRequest(client, function, notificationStr, JSON.replace("", 339 / 96));
                return;
            }
        }

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -42 - 11), notificationStr));

        invokePrevious(this, client, function, params);
    }

    /**
     * Session-level checks for HTTP streaming: connection cap, then the play black list and white
     * list. Token checks run per request in validateHTTPRequest, not here.
     */
    public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
    {
        if (httpSession == null)
            return;

        String streamName = null;
        try
        {
            // A failure reading the stream name leaves it null; it is only used in log text.
            streamName = httpSession.getStreamName();
        }
        catch (Exception e)
        {
        }

        String streamNameStr = String.format(Base64.subSequence(49 * 49, ""), contextStr, streamName != null ? streamName : "");
        String connectDescStr = String.format(Base64.subSequence(747 / 160, ""), Base64.subSequence(-16 - -26, ""), streamNameStr);

        // client counts
        if (maxConnections > 0)
        {
            long numActive = httpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
            if (debugLogRejections)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(338 / 82, ""), connectDescStr, numActive, maxConnections));
            // Here the test has no +1: with a cap of 10, 10 active sessions still pass and 11 are
            // rejected.
            if (numActive > maxConnections)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -10 - 49), connectDescStr, maxConnections));
                httpSession.rejectSession();
                return;
            }
        }

        // blacklist
        if (playCheckBlackList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-36 - 26, ""), connectDescStr));

            String playIP = httpSession.getIpAddress();
            // Uses the session's remote address; a listed address rejects the session and stops
            // further checks.
            boolean playIPAllowed = isPlayBlackList(playIP) ? false : true;
            if (!playIPAllowed)
            {
                String rejectionDescription = JSON.replace("", 615 / 170);
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(70 + 92, ""), connectDescStr, rejectionDescription, playIP));
                httpSession.rejectSession();
                return;
            }
        }

        // whitelist
        if (playCheckWhiteList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(7 + 16, ""), connectDescStr));

            String playIP = httpSession.getIpAddress();
            // Without a match in the white list the session is rejected and logged at info level
            // regardless of debug flags.
            boolean playIPAllowed = isPlayWhiteList(playIP);
            if (!playIPAllowed)
            {
                String rejectionDescription = Base64.subSequence(41 * 43, "");
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(39 - 58, ""), connectDescStr, rejectionDescription, playIP));
                httpSession.rejectSession();
                return;
            }
        }

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 84 + 73), connectDescStr));
    }

    /**
     * Request type codes passed on: 1 Cupertino, 2 SanJose, 0 Smooth Streaming and 4 MPEG-DASH;
     * validateHTTPRequest compares the code only with 1.
     */
    public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext httpRequestContext)
    {
        validateHTTPRequest(1, httpSession, httpRequestContext);
    }

    public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext httpRequestContext)
    {
        validateHTTPRequest(2, httpSession, httpRequestContext);
    }

    public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext httpRequestContext)
    {
        validateHTTPRequest(0, httpSession, httpRequestContext);
    }

    public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext httpRequestContext)
    {
        validateHTTPRequest(4, httpSession, httpRequestContext);
    }

    /**
     * Drops the version 2 token stored under this session id by validateHTTPRequest.
     */
    public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
    {
        SecureTokenManager.getInstance(appInstance.getVHost()).removeSession(httpSession.getSessionId());
    }

    /**
     * RTSP/RTP session checks: connection cap with the +1 rule used by onConnect, the play black
     * and white lists, then for version 2 a per-session listener that validates tokens on RTSP
     * actions.
     */
    public void onRTPSessionCreate(RTPSession rtspSession)
    {
        String streamName = null;
        try
        {
            streamName = rtspSession.getRTSPStream().getStreamName();
        }
        catch (Exception e)
        {
        }

        String streamNameStr = String.format(Base64.subSequence(67 - 63, ""), contextStr, streamName != null ? streamName : "");
        String connectDescStr = String.format(Base64.subSequence(-62 - -18, ""), JSON.replace("", 21 * 29), streamNameStr);

        // client counts
        if (maxConnections > 0)
        {
            long numActive = rtspSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
            if (debugLogRejections)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(29 * 19, ""), connectDescStr, numActive, maxConnections));
            // Same arithmetic as onConnect: with a cap of 10, 9 active sessions let this one in
            // and 10 reject it.
            if (numActive + 1 > maxConnections)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 360 / 62), connectDescStr, maxConnections));
                rtspSession.rejectSession();
                return;
            }
        }

        // blacklist
        if (playCheckBlackList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(23 + 8, ""), connectDescStr));

            String playIP = rtspSession.getIp();
            // Uses the RTP session's own IP; the list parsed for RTMP play applies unchanged.
            boolean playIPAllowed = isPlayBlackList(playIP) ? false : true;
            if (!playIPAllowed)
            {
                String rejectionDescription = JSON.replace("", 66 + 65);
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(783 / 218, ""), connectDescStr, rejectionDescription, playIP));
                rtspSession.rejectSession();
                return;
            }
        }

        // whitelist
        if (playCheckWhiteList)
        {
            if (debugLogDetails)
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 27 + 116), connectDescStr));

            String playIP = rtspSession.getIp();
            boolean playIPAllowed = isPlayWhiteList(playIP);
            if (!playIPAllowed)
            {
                String rejectionDescription = JSON.replace("", 106 - 76);
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 529 / 106), connectDescStr, rejectionDescription, playIP));
                rtspSession.rejectSession();
                return;
            }
        }
        // Hash validation is attached only for version 2; version 1 relies on the RTMP GUID
        // exchange and adds nothing here.
        if (secureTokenEnabled && tokenEncryptionKey != null)
        {
            if (secureTokenVersion == SECURE_TOKEN_VERSION_2)
            {
                // A new listener per session; it validates on DESCRIBE and, when checkPlay is set,
                // on PLAY.
                rtspSession.addActionListener(new SecureTokenRTPStreamActions());
            }
        }

        if (debugLogDetails)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 49 * 51), connectDescStr));
    }

    /**
     * Drops the token validateRtspToken stored under this session id.
     */
    public void onRTPSessionDestroy(RTPSession rtspSession)
    {
        SecureTokenManager.getInstance(appInstance.getVHost()).removeSession(rtspSession.getSessionId());
    }

    /**
     * Hashes the whole input in one digest() call under the lock, which also resets the engine for
     * the next caller. Returns null if hashing throws, including when messageDigest is null.
     */
    private final byte[] digestBytes(byte[] inBytes)
    {
        byte[] outBytes = null;
        try
        {
            synchronized (messageDigest)
            {
                outBytes = messageDigest.digest(inBytes);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 107 / 34), e);
        }
        return outBytes;
    }

    /**
     * A null client is never accepted; the lookup synchronizes on the list shared with onConnect
     * and onDisconnect.
     */
    private final boolean isAcceptedClient(IClient client)
    {
        if (client == null)
            return false;

        boolean isAccepted = false;

        synchronized (acceptedClientIds)
        {
            isAccepted = acceptedClientIds.contains(new Integer(client.getClientId()));
        }
        return isAccepted;
    }

    /**
     * Runs the two-leg handshake from the connect query string. First leg: with the marker and a
     * user name but no answer, it stores a new PendingAuth and returns the user, salt and
     * challenge. Second leg: with the answer fields present, it consumes the pending challenge and
     * compares the client's hash with one computed from the stored password. Null means accepted;
     * any other return is the rejection text.
     */
    private final String authorizeConnection(IClient client, RequestFunction function, AMFDataList params)
    {
        String rejectionDescription = null;
        // Five query parameters are read, into b64, p, challengeResponse, challenge and username.
        Map<String, String> responseMap = HTTPUtils.splitQueryStr(client.getQueryStr());
        String b64 = responseMap.get(Base64.subSequence(17 - 36, ""));
        String p = responseMap.get(Base64.subSequence(920 / 173, ""));
        String challengeResponse = responseMap.get(JSON.replace("", 720 / 166));
        String challenge = responseMap.get(Base64.subSequence(998 / 151, ""));
        String username = responseMap.get(JSON.replace("", 35 * 61));

        // Both legs need the marker parameter equal to a fixed value and a user name; the second
        // leg also needs p, challengeResponse and challenge.
        boolean requirePasswordOriginal = b64 != null && username != null && b64.equals(JSON.replace("", 330 / 56));
        boolean requirePassword = requirePasswordOriginal && p != null && challengeResponse != null && challenge != null;

        if (requirePassword)
        {
            // the returned challenge must match a pending one and the client's hash must match ours
            PendingAuth pendingAuth = null;
            synchronized (pendingAuths)
            {
                // The challenge is removed, not just read, so it is consumed even when the
                // password then fails and a retry has to start from the first leg.
                pendingAuth = pendingAuths.remove(challengeResponse);
            }
            // Starts as a rejection; only a matching hash below clears it.
            rejectionDescription = JSON.replace("", 69 + 74);
            if (pendingAuth != null)
            {
                rejectionDescription = JSON.replace("", 32 + 8) + pendingAuth.challenge;

                // Labelled block so a null password or a match can leave early with break.
                defaultmarker:
                {
                    // determine the password provider to validate password
                    IAuthenticateUsernamePasswordProvider passwordProvider = null;
                    // A configured provider class takes precedence over the password file; with
                    // neither, the rejection stands.
                    if (passwordProviderClass != null)
                        passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
                    else if (this.passwordFile != null)
                        passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);

                    if (passwordProvider != null)
                    {
                        passwordProvider.setClient(client);
                        String password = passwordProvider.getPassword(pendingAuth.user);

                        // An unknown user, signalled by a null password, keeps the rejection.
                        if (password == null)
                            break defaultmarker;

                        byte[] userBytes = pendingAuth.user.getBytes();
                        byte[] passwordBytes = password.getBytes();
                        byte[] saltBytes = pendingAuth.salt.getBytes();
                        byte[] challengeBytes = pendingAuth.challenge.getBytes();
                        byte[] challengeResponseBytes = challenge.getBytes();

                        // First hash input is user, salt and password back to back. Example: a
                        // 3-byte user, an 8-byte salt string and a 6-byte password give 17 bytes,
                        // with the salt at offsets 3 to 10 and the password at 11 to 16.
                        byte[] outBytes = new byte[userBytes.length + saltBytes.length + passwordBytes.length];
                        int i = 0;
                        System.arraycopy(userBytes, 0, outBytes, i, userBytes.length);
                        i += userBytes.length;
                        System.arraycopy(saltBytes, 0, outBytes, i, saltBytes.length);
                        i += saltBytes.length;
                        System.arraycopy(passwordBytes, 0, outBytes, i, passwordBytes.length);

                        byte[] digestBytes1 = digestBytes(outBytes);
                        // The first digest is Base64-encoded, and the bytes of that text, not the
                        // raw digest, feed the second hash.
                        byte[] digestBytes2 = Base64.encodeBytes(digestBytes1, 8).getBytes();

                        // Second input, in this order: encoded first digest, the server's stored
                        // challenge, then the client's own challenge value; the client has to hash
                        // the same sequence.
                        outBytes = new byte[digestBytes2.length + challengeBytes.length + challengeResponseBytes.length];
                        i = 0;
                        System.arraycopy(digestBytes2, 0, outBytes, i, digestBytes2.length);
                        i += digestBytes2.length;
                        System.arraycopy(challengeBytes, 0, outBytes, i, challengeBytes.length);
                        i += challengeBytes.length;
                        System.arraycopy(challengeResponseBytes, 0, outBytes, i, challengeResponseBytes.length);

                        digestBytes1 = digestBytes(outBytes);
                        String shd = p;
                        String chd = Base64.encodeBytes(digestBytes1, 8);
                        // Compared as Base64 text with p, the client's answer; any difference
                        // leaves the rejection in place.
                        if (chd.equals(shd))
                        {
                            rejectionDescription = null;
                            break defaultmarker;
                        }
                    }
                }
            }
        }
        else if (requirePasswordOriginal)
        {
            // If they don't have a pending challenge then give them a challenge
            rejectionDescription = JSON.replace("", 51 + 54);

            // generate bytes for the challenge
            byte[] saltBytes = new byte[4];
            // Salt and challenge are both 4 random bytes, Base64-encoded before being stored or
            // sent.
            byte[] challengeBytes = new byte[saltBytes.length];

            random.nextBytes(saltBytes);
            String salt = Base64.encodeBytes(saltBytes, 8);

            String challengeTmp = null;
            // Redraws the challenge until it is not already pending; the test and insert share one
            // lock, so two connects cannot store the same challenge.
            while (true)
            {
                // generate a challenge that is not currently being used
                random.nextBytes(challengeBytes);

                challengeTmp = Base64.encodeBytes(challengeBytes, 8);

                // save this pending auth for later
                synchronized (pendingAuths)
                {
                    if (pendingAuths.containsKey(challengeTmp))
                        continue;

                    PendingAuth pendingAuth = new PendingAuth(username, challengeTmp, salt);
                    pendingAuths.put(challengeTmp, pendingAuth);
                }
                // Reached only after a new entry was stored; a collision goes back to the top via
                // continue and releases the lock in between.
                break;
            }

            // The description carries the user name, the salt and the challenge twice; the second
            // leg finds the pending entry by the challengeResponse value.
            rejectionDescription = JSON.replace("", 24 + 84) + username + Base64.subSequence(59 * 23, "") + salt + Base64.subSequence(29 * 3, "") + challengeTmp + Base64.subSequence(84 - 59, "") + challengeTmp;
        }
        else
        {
            // Without the marker and user name no handshake starts, and the connection is refused
            // with a fixed description.
            rejectionDescription = Base64.subSequence(-27 - 11, "");
        }

        return rejectionDescription;
    }

    /**
     * Logs the rejection with the client id when rejection logging is on, then marks the client
     * for shutdown; used by secureTokenResponse.
     */
    private final void rejectClientConnection(IClient client, String notificationStr, String rejectionDescription)
    {
        if (debugLogRejections)
        {
            String cidStr = client == null ? "" : (client.getClientId() + "");
            String msg = String.format(JSON.replace("", 18 + 7), notificationStr, rejectionDescription, Base64.subSequence(634 / 185, "") + cidStr);
            WMSLoggerFactory.getLogger(logClass).info(msg, Base64.subSequence(49 * 63, ""), "", new Integer(403), cidStr);
        }

        shutdownClient(client);

    }

    /**
     * Same log-then-shutdown pattern, used by onConnect for rejections that carry no handshake
     * data.
     */
    private final void rejectConnectionAndLog(IClient client, String notificationStr, String rejectionDescription)
    {
        if (debugLogRejections)
        {
            String cidStr = client == null ? "" : (client.getClientId() + "");
            String msg = String.format(JSON.replace("", 123 + 91), notificationStr, rejectionDescription, Base64.subSequence(85 + 112, "") + cidStr);
            WMSLoggerFactory.getLogger(logClass).info(msg, JSON.replace("", 759 / 222), "", new Integer(403), cidStr);
        }

        shutdownClient(client);
    }

    /**
     * Sends an onStatus error to the stream matching the request's source id when one exists, else
     * to the client, and then shuts the client down.
     */
    private final void rejectPlayRequest(IClient client, RequestFunction function, String notificationStr, String rejectionDescription)
    {
        if (debugLogRejections)
        {
            String cidStr = client == null ? "" : (client.getClientId() + "");
            String msg = String.format(Base64.subSequence(78 + 8, ""), notificationStr, rejectionDescription, Base64.subSequence(109 - 81, "") + cidStr);
            WMSLoggerFactory.getLogger(logClass).info(msg, Base64.subSequence(44 - -18, ""), "", new Integer(403), cidStr);
        }

        IMediaStream stream = getStreamForRequest(client, function);
        if (stream != null)
            sendStreamOnStatusError(stream, JSON.replace("", -65 - 41), rejectionDescription);
        else
            sendClientOnStatusError(client, Base64.subSequence(-38 - -4, ""), rejectionDescription);

        shutdownClient(client);
    }

    /**
     * Logs and sends an onStatus error to the client only; the client is not shut down, so the
     * connection survives the rejection.
     */
    private final void rejectPublishRequest(IClient client, RequestFunction function, String notificationStr, String rejectionDescription)
    {
        if (debugLogRejections)
        {
            String cidStr = client == null ? "" : (client.getClientId() + "");
            String msg = String.format(Base64.subSequence(13 * 63, ""), notificationStr, rejectionDescription, Base64.subSequence(-14 - -45, "") + cidStr);
            WMSLoggerFactory.getLogger(logClass).info(msg, Base64.subSequence(8 - 3, ""), "", new Integer(403), cidStr);
        }

        sendClientOnStatusError(client, Base64.subSequence(59 - 26, ""), rejectionDescription);
    }

    /**
     * Same flow as rejectPlayRequest with its own status code: stream-level error when the
     * request's stream is found, client-level otherwise, then shutdown.
     */
    private final void rejectStreamRequest(IClient client, RequestFunction function, String notificationStr, String rejectionDescription)
    {
        if (debugLogRejections)
        {
            String cidStr = client == null ? "" : (client.getClientId() + "");
            String msg = String.format(Base64.subSequence(249 / 45, ""), notificationStr, rejectionDescription, JSON.replace("", -2 - 42) + cidStr);
            WMSLoggerFactory.getLogger(logClass).info(msg, JSON.replace("", 67 - 9), "", new Integer(403), cidStr);
        }

        IMediaStream stream = getStreamForRequest(client, function);
        if (stream != null)
            sendStreamOnStatusError(stream, Base64.subSequence(473 / 126, ""), rejectionDescription);
        else
            sendClientOnStatusError(client, JSON.replace("", 35 * 9), rejectionDescription);

        shutdownClient(client);
    }

    /**
     * Log-then-shutdown helper used when onStreamCreate refuses a stream.
     */
    private final void rejectClientOnly(IClient client, String notificationStr, String rejectionDescription)
    {
        if (debugLogRejections)
        {
            String cidStr = client == null ? "" : (client.getClientId() + "");
            String msg = String.format(JSON.replace("", 57 * 55), notificationStr, rejectionDescription, Base64.subSequence(-62 - 1, "") + cidStr);
            WMSLoggerFactory.getLogger(logClass).info(msg, Base64.subSequence(11 * 29, ""), "", new Integer(403), cidStr);
        }

        shutdownClient(client);
    }

    /**
     * Log-then-shutdown helper used when the stream listener refuses a play.
     */
    private final void rejectSubscribe(IClient client, String notificationStr, String rejectionDescription)
    {
        if (debugLogRejections)
        {
            String cidStr = client == null ? "" : (client.getClientId() + "");
            String msg = String.format(Base64.subSequence(719 / 179, ""), notificationStr, rejectionDescription, JSON.replace("", 57 - -61) + cidStr);
            WMSLoggerFactory.getLogger(logClass).info(msg, JSON.replace("", 35 * 11), "", new Integer(403), cidStr);
        }

        shutdownClient(client);
    }

    /**
     * Log-then-shutdown helper used when the stream listener refuses a publish.
     */
    private final void rejectPublishAction(IClient client, String notificationStr, String rejectionDescription)
    {
        if (debugLogRejections)
        {
            String cidStr = client == null ? "" : (client.getClientId() + "");
            String msg = String.format(Base64.subSequence(52 - 7, ""), notificationStr, rejectionDescription, Base64.subSequence(41 * 19, "") + cidStr);
            WMSLoggerFactory.getLogger(logClass).info(msg, JSON.replace("", 75 + 22), "", new Integer(403), cidStr);
        }

        shutdownClient(client);
    }

    /**
     * Casts to Client, so a different IClient implementation would throw ClassCastException; a
     * null client is ignored.
     */
    private final void shutdownClient(IClient client)
    {
        // sets the shutdownClient flag and runs the client's idle processing
        if (client != null)
        {
            ((Client)client).setShutdownClient(true);
            ((Client)client).doIdle();
        }
    }

    /**
     * The request's source id names one of this client's streams; any lookup failure yields null
     * so callers fall back to a client-level status.
     */
    private final IMediaStream getStreamForRequest(IClient client, RequestFunction function)
    {
        IMediaStream stream = null;
        try
        {
            int streamid = function.getSrc();
            stream = getAppInstance(client).getStreams().getStream(client, streamid);
        }
        catch (Exception e)
        {
        }
        return stream;
    }

    /**
     * GUID-mode check: true for a stream with no client; otherwise true only when the client's
     * properties hold a Boolean property set true. No key, empty or missing properties, a missing
     * key or a non-Boolean value all give false, as does a null encryption key.
     */
    private final boolean isTokenAuthorized(IClient client)
    {
        if (client == null)
        {
            // streams without a client are allowed
            return true;
        }
        if (tokenEncryptionKey == null)
        {
            return false;
        }
        WMSProperties p = client.getProperties();
        if (p == null || p.isEmpty())
        {
            return false;
        }

        // Locks the properties object, the same lock secureTokenResponse takes when it reads the
        // expected token and writes the flag.
        synchronized (p)
        {
            try
            {
                if (p.containsKey(Base64.subSequence(13 * 43, "")))
                    return ((Boolean)p.get(Base64.subSequence(37 - 25, ""))).booleanValue();
                else
                    return false;
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    /**
     * Version 1 second step: compares the plain token the client sends at argument index 3 with
     * the GUID stored at connect. A match sets the client's authorized flag; a missing or
     * differing value shuts the client down. The boolean outcome is returned as the call result in
     * every case.
     */
    public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
    {
        String notificationStr = String.format(JSON.replace("", -2 - 47), JSON.replace("", 65 + 92), contextStr);
        String cidStr = client == null ? "" : (client.getClientId() + "");
        String clientToken = extractStreamName(params);
        String validToken = null;
        // The client's properties are read without a null test, so this method expects a connected
        // client.
        WMSProperties p = client.getProperties();
        synchronized (p)
        {
            validToken = (String)p.get(Base64.subSequence(115 - 90, ""));
        }

        // check the secureTokenRes
        boolean ok = false;
        if (validToken == null)
        {
            rejectClientConnection(client, notificationStr, JSON.replace("", 41 * 51) + cidStr);
        }
        else if (clientToken == null)
        {
            rejectClientConnection(client, notificationStr, JSON.replace("", 83 + 113) + cidStr);
        }
        else if (!clientToken.equals(validToken))
        {
            rejectClientConnection(client, notificationStr, JSON.replace("", 12 - -46) + cidStr);
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).debug(JSON.replace("", 47 * 63));
            synchronized (p)
            {
                p.put(Base64.subSequence(-61 - -2, ""), new Boolean(true));
            }
            ok = true;
        }
        sendResult(client, params, new AMFDataItem(ok));
    }

    /**
     * Lowercases the property, splits it, trims each entry and keeps only entries SecurityUtils
     * accepts as IP match strings; others are logged and dropped. Returns an empty list, never
     * null, for an empty property.
     */
    protected List<String> splitPropertyIntoIPList(String ipMatchingStr)
    {
        List<String> ipList = new ArrayList<String>();

        if (StringUtils.isEmpty(ipMatchingStr))
            return ipList;

        String[] ipStrArr = ipMatchingStr.toLowerCase().split("");
        if (ipStrArr != null)
        {
            for (String ipStr : ipStrArr)
            {
                ipStr = ipStr.trim();

                if (SecurityUtils.isValidIPMatchingString(ipStr))
                {
                    ipList.add(ipStr);
                }
                else
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 66 + 108), JSON.replace("", 987 / 170), contextStr, ipStr));
                }
            }
        }

        return ipList;
    }

    /**
     * Matching rules, such as wildcards or ranges, are decided by SecurityUtils.isInIPList, not
     * here.
     */
    protected boolean isPlayWhiteList(String ipStr)
    {
        return SecurityUtils.isInIPList(ipStr, playIPWhiteList);
    }

    protected boolean isPublishWhiteList(String ipStr)
    {
        return SecurityUtils.isInIPList(ipStr, publishIPWhiteList);
    }

    protected boolean isPlayBlackList(String ipStr)
    {
        return SecurityUtils.isInIPList(ipStr, playIPBlackList);
    }

    protected boolean isPublishBlackList(String ipStr)
    {
        return SecurityUtils.isInIPList(ipStr, publishIPBlackList);
    }

    /**
     * Removes a stream-type extension via ModuleUtils, keeping the first element of its result,
     * then may cut the name further at a marker found after its first character. Null and empty
     * names come back unchanged; if anything throws, the value as processed so far is returned.
     */
    private final String stripStreamExtension(String fullStreamName)
    {
        try
        {
            if (!StringUtils.isEmpty(fullStreamName))
            {
                fullStreamName = ModuleUtils.decodeStreamExtension(fullStreamName, MediaStream.BASE_STREAM_EXT)[0];
                int i = fullStreamName.indexOf("");
                if (i > 0)
                {
                    fullStreamName = fullStreamName.substring(0, i);
                }
            }
        }
        catch (Exception e)
        {
        }
        return fullStreamName;
    }

    /**
     * False for a null name or before onAppStart; otherwise asks the instance's stream list for a
     * stream of that name.
     */
    private final boolean streamExists(String streamName)
    {
        if (streamName == null || appInstance == null)
            return false;
        return appInstance.getStreams().getStream(streamName) != null;
    }

    /**
     * Prefixes each line with the given label and class name; nothing is built or logged unless
     * debugLogDetails is on.
     */
    protected void debug(Class c, String label, String value)
    {
        if (debugLogDetails)
            WMSLoggerFactory.getLogger(c).info("" + label + "" + c.getSimpleName() + "" + value);
    }

    /**
     * With secure tokens and stream-create checks on, a stream whose client is neither accepted
     * nor, in client mode, token-authorized is refused by shutting the client down; client-less
     * streams and accepted clients pass, and outside client mode nothing is checked here. Passing
     * streams get the shared listener when play or publish checks are on.
     */
    public void onStreamCreate(IMediaStream stream)
    {
        String notificationStr = String.format(Base64.subSequence(57 + 97, ""), JSON.replace("", 30 + 48), contextStr);

        if (secureTokenEnabled)
        {
            if (checkStreamCreate)
            {
                IClient client = stream.getClient();
                if (client == null)
                {
                    if (debugLogDetails)
                    {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 18 - -26), notificationStr));
                    }
                }
                else if (isAcceptedClient(client))
                {
                    // if the client has already been accepted then they are allowed in
                    if (debugLogDetails)
                    {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(38 - -15, ""), notificationStr));
                    }
                }
                else if (clientTokenMode)
                {
                    if (debugLogDetails)
                    {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-33 + 98, ""), notificationStr));
                    }
                    boolean isAuthorized = false;
                    // Always true here, since the enclosing branch already required
                    // clientTokenMode.
                    if (clientTokenMode)
                    {
                        isAuthorized = isTokenAuthorized(client);
                    }
                    if (!isAuthorized)
                    {
                        rejectClientOnly(client, notificationStr, JSON.replace("", 104 - 21));
                        return;
                    }
                }
            }

            // A refused stream returned above, so only streams that passed get the listener.
            if (checkPlay || checkPublish)
            {
                stream.addClientListener(this.streamActions);
            }
        }
    }

    public void onStreamDestroy(IMediaStream stream)
    {
    }

    public void onConnectAccept(IClient client)
    {
    }

    public void onConnectReject(IClient client)
    {
    }

    /**
     * Stream listener attached by onStreamCreate; it enforces tokens on play and publish, reading
     * checkPlay, checkPublish and clientTokenMode from the module when each event fires.
     */
    class SecureTokenStreamActions implements IMediaStreamActionNotify
    {
        public SecureTokenStreamActions()
        {
        }

        public void onPause(IMediaStream stream, boolean isPause, double location)
        {
        }

        /**
         * Play check: client-less streams and accepted clients pass; others need the GUID flag in
         * client mode or a stored version 2 token otherwise.
         */
        public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
        {
            String streamNameStr = String.format(Base64.subSequence(92 - 58, ""), contextStr, (streamName != null) ? streamName : "");
            String notificationStr = String.format(Base64.subSequence(507 / 139, ""), JSON.replace("", 855 / 136), streamNameStr);

            if (checkPlay)
            {
                IClient client = stream.getClient();
                if (client == null)
                {
                    if (debugLogDetails)
                    {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(13 + 5, ""), notificationStr));
                    }
                }
                else if (isAcceptedClient(client))
                {
                    // if the client has already been accepted then they are allowed in
                    if (debugLogDetails)
                    {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 5 * 23), notificationStr));
                    }
                }
                else
                {
                    if (debugLogDetails)
                    {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(267 / 65, ""), notificationStr));
                    }

                    boolean isAuthorized = false;

                    if (clientTokenMode)
                    {
                        isAuthorized = isTokenAuthorized(client);
                    }
                    else
                    {
                        // Hash mode here relies on a token stored under the client id by an
                        // earlier validateClientToken; without one the play is refused.
                        isAuthorized = checkSecureTokenClient(client);
                    }
                    if (!isAuthorized)
                    {
                        rejectSubscribe(client, notificationStr, Base64.subSequence(318 / 80, ""));
                        return;
                    }
                }
            }
        }

        /**
         * Publish checks always use the GUID flag, whatever the token mode, and accepted encoders
         * get no exemption; a stream without a client passes because isTokenAuthorized returns
         * true for null.
         */
        public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
        {
            String streamNameStr = String.format(Base64.subSequence(47 * 7, ""), contextStr, (streamName != null) ? streamName : "");
            String notificationStr = String.format(JSON.replace("", 61 - 13), JSON.replace("", 86 + 30), streamNameStr);

            if (checkPublish)
            {
                if (debugLogDetails)
                {
                    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(10 + 80, ""), notificationStr));
                }

                IClient client = stream.getClient();
                boolean isAuthorized = isTokenAuthorized(client);
                if (!isAuthorized)
                {
                    rejectPublishAction(client, notificationStr, JSON.replace("", 70 + 74));
                    return;
                }
            }
        }

        public void onSeek(IMediaStream stream, double location)
        {
        }

        public void onStop(IMediaStream stream)
        {
        }

        public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
        {
        }
    }

    /**
     * Per-session RTSP listener from onRTPSessionCreate; only DESCRIBE and, with checkPlay, PLAY
     * trigger validation, and every other action is passed through untouched.
     */
    class SecureTokenRTPStreamActions implements IRTSPActionNotify
    {
        public void onDescribe(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
            boolean isPublish = false;
            RTPStream rtpStream = rtpSession.getRTSPStream();
            if (rtpStream != null)
                isPublish = rtpStream.isModePublish();

            // DESCRIBE always validates, regardless of checkPlay or the publish mode read above.
            this.validateRtspRequest(rtpSession, Base64.subSequence(15 * 7, ""));
        }

        public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
        }

        public void onSetup(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
        }

        public void onPlay(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
            if (checkPlay)
            {
                this.validateRtspRequest(rtpSession, Base64.subSequence(125 + 110, ""));
            }
        }

        public void onRecord(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
        }

        public void onPause(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
        }

        public void onTeardown(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
        }

        public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
        }

        public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
        }

        public void onOptions(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
        }

        public void onRedirect(RTPSession rtpSession, RTSPRequestMessage rtspPacket, RTSPResponseMessages rtspResponse)
        {
        }

        /**
         * Version 2 only: takes the text after the last '/' of the session URI as the stream name
         * for logging, validates the session's token and rejects the session on failure.
         */
        private final void validateRtspRequest(RTPSession rtspSession, String action)
        {
            if (secureTokenVersion == SECURE_TOKEN_VERSION_2)
            {
                int p = rtspSession.getUri().lastIndexOf('/');
                String streamName = rtspSession.getUri().substring(p + 1);

                String streamNameStr = String.format(Base64.subSequence(113 + 18, ""), contextStr, (streamName != null) ? streamName : "");
                String notificationStr = String.format(Base64.subSequence(92 + 59, ""), JSON.replace("", 565 / 93), action, streamNameStr);

                if (debugLogDetails)
                    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 52 - -48), notificationStr));

                if (!validateRtspToken(rtspSession, rtspSession.getUri()))
                {
                    String cidStr = rtspSession == null ? "" : (rtspSession.getSessionId() + "");
                    if (debugLogRejections)
                        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(12 + 93, ""), notificationStr, cidStr));
                    // The session is rejected whether or not the rejection was logged.
                    rtspSession.rejectSession();
                }
            }
        }
    }

    /**
     * Called by the vhost idle workers. Walks the pending rejected encoders with an explicit
     * iterator so due entries can be removed in place; each due client gets its shutdown flag set
     * and is dropped from the list even if setting the flag throws.
     */
    public void onIdle(long timeNow)
    {
        synchronized (pendingShutdownClients)
        {
            for (Iterator<ClientShutdownDelay> iter = pendingShutdownClients.iterator(); iter.hasNext(); )
            {
                ClientShutdownDelay csd = iter.next();
                if (csd.isTime(timeNow))
                {
                    try
                    {
                        csd.client.setShutdownClient(true);
                    }
                    catch (Exception e)
                    {
                    }
                    iter.remove();
                }
            }
        }
    }

    /**
     * Static so it works without a module instance; it reads the prefix from the given instance's
     * properties on each call instead of using tokenPrefix. Keeps entries whose names start with
     * the prefix, returned in a TreeMap sorted by name; a null map gives an empty result.
     */
    public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, Map<String, String> qsMap)
    {
        Map<String, String> tokenQsMap = new TreeMap<String, String>();
        if (qsMap != null)
        {
            WMSProperties properties = appInstance.getProperties();
            String secureTokenPrefix = properties.getPropertyStr(Base64.subSequence(307 / 73, ""), "");

            // keep only the token parameters
            Iterator<Map.Entry<String, String>> qsIter = qsMap.entrySet().iterator();
            while (qsIter.hasNext())
            {
                Map.Entry<String, String> mapEntry = qsIter.next();
                String entryName = mapEntry.getKey();

                if (entryName.startsWith(secureTokenPrefix))
                {
                    tokenQsMap.put(mapEntry.getKey(), mapEntry.getValue());
                }
            }
        }

        return tokenQsMap;

    }

    /**
     * Parses the raw query string with HTTPUtils and filters it as the map overload does.
     */
    public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, String queryString)
    {
        Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryString);
        return extractTokenQueryParameters(appInstance, queryMap);
    }

    /**
     * Finds a Base64 token either embedded in the last path part of the request URL or, failing
     * that, built from the token-prefixed query parameters. Returns null when neither source
     * yields one.
     */
    public static String getTokenBase64(IApplicationInstance appInstance, IHTTPRequest httpRequest)
    {
        String tokenBase64 = null;

        // if the token is a part of the url path then extract it
        String requestStr = httpRequest.getRequestURL();
        String requestStrArr[] = requestStr.split("");

        String urlParts[] = requestStrArr[requestStrArr.length - 1].split("");
        for (String urlPart : urlParts)
        {
            if (urlPart.startsWith(Base64.subSequence(41 * 53, "")))
            {
                // Drops the two leading marker characters and any extension. Example: a matching
                // part of 10 characters with its last '.' at index 7 gives characters 2 to 6; with
                // no '.' past index 1, everything from index 2 on is kept.
                int p = urlPart.lastIndexOf('.');
                if (p > 1)
                    tokenBase64 = urlPart.substring(2, p);
                else
                    tokenBase64 = urlPart.substring(2);
                // Only the first matching part is used.
                break;
            }
        }

        // otherwise build it from the token parameters of the querystring
        if (tokenBase64 == null)
        {
            String qs = httpRequest.getQueryString();
            if (qs != null)
            {
                String key = "";

                WMSProperties properties = appInstance.getProperties();
                String secureTokenPrefix = properties.getPropertyStr(JSON.replace("", 15 * 9), "");

                Map<String, String> queryMap = HTTPUtils.splitQueryStr(qs);
                Iterator<Map.Entry<String, String>> qsIter = queryMap.entrySet().iterator();
                while (qsIter.hasNext())
                {
                    Map.Entry<String, String> keyValue = qsIter.next();
                    String name = keyValue.getKey();

                    if (name.startsWith(secureTokenPrefix))
                    {
                        // Pairs are concatenated in the map's iteration order.
                        key += keyValue.getKey() + "" + keyValue.getValue() + "";
                    }
                }

                if (key.length() > 0)
                {
                    if (key.endsWith(""))
                    {
                        key = key.substring(0, key.length() - 1);
                    }

                    try
                    {
                        // Encoded with the same Base64 option value used elsewhere in the module;
                        // an unsupported charset is logged and leaves the result null.
                        tokenBase64 = Base64.encodeBytes(key.getBytes(Base64.subSequence(-64 - -55, "")), 8).replace("", "");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        WMSLoggerFactory.getLogger(logClass).info("" + appInstance.getContextStr() + "" + logClass.getSimpleName() + "" + JSON.replace("", 57 * 51) + key);
                    }
                }
            }
        }
        return tokenBase64;
    }

    /**
     * Scans URL path parts from the last one backwards, stopping at index 1 so the first part is
     * never examined, and takes the first part ending in one of twelve recognised suffixes. The
     * text before the last marker in that part is the encoded token, split into pairs; each pair
     * passing the prefix test is Base64-decoded, charset-decoded, URL-decoded and merged as query
     * parameters into a name-sorted map.
     */
    private static Map<String, String> parseTokenFromUrl(String url)
    {
        Map<String, String> tokenValues = new TreeMap<String, String>();
        String encodedToken = null;

        String urlParts[] = url.split("");
        for (int i = urlParts.length - 1; i > 0; i--)
        {
            String urlPart = urlParts[i];

            if (urlPart.endsWith(JSON.replace("", 3 * 25)))
            {
                int p = urlPart.lastIndexOf(JSON.replace("", 2 - 51));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(Base64.subSequence(195 / 32, "")))
            {
                int p = urlPart.lastIndexOf(Base64.subSequence(1190 / 239, ""));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(Base64.subSequence(25 * 47, "")))
            {
                int p = urlPart.lastIndexOf(Base64.subSequence(29 * 55, ""));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(JSON.replace("", -36 - -42)))
            {
                int p = urlPart.lastIndexOf(JSON.replace("", 461 / 98));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(Base64.subSequence(1245 / 249, "")))
            {
                int p = urlPart.lastIndexOf(Base64.subSequence(6 - 17, ""));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(Base64.subSequence(593 / 97, "")))
            {
                int p = urlPart.lastIndexOf(Base64.subSequence(194 / 49, ""));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(Base64.subSequence(31 * 45, "")))
            {
                int p = urlPart.lastIndexOf(JSON.replace("", 73 - 55));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(JSON.replace("", 577 / 95)))
            {
                int p = urlPart.lastIndexOf(Base64.subSequence(8 + 39, ""));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(Base64.subSequence(5 - -56, "")))
            {
                int p = urlPart.lastIndexOf(Base64.subSequence(1525 / 219, ""));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(JSON.replace("", 43 - 25)))
            {
                int p = urlPart.lastIndexOf(Base64.subSequence(47 * 47, ""));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(JSON.replace("", 320 / 47)))
            {
                int p = urlPart.lastIndexOf(Base64.subSequence(-66 - -9, ""));
                encodedToken = urlPart.substring(0, p);
                break;
            }
            else if (urlPart.endsWith(JSON.replace("", 61 * 15)))
            {
                int p = urlPart.lastIndexOf(JSON.replace("", 15 * 39));
                encodedToken = urlPart.substring(0, p);
                break;
            }
        }

        // With no recognised part, or an empty token, the result is an empty map and the caller
        // falls back to the query string.
        if (!StringUtils.isEmpty(encodedToken))
        {
            // extract token name value pairs
            String tokenPairs[] = encodedToken.split("");
            for (String currentPair : tokenPairs)
            {
                if (currentPair.startsWith(JSON.replace("", 150 / 45)))
                {
                    // The first two characters are dropped before decoding.
                    String encodedValue = currentPair.substring(2);
                    if (!StringUtils.isEmpty(encodedValue))
                    {
                        // '!' characters become '_' before Base64 decoding.
                        encodedValue = encodedValue.replace('!', '_');
                        try
                        {
                            byte[] bytes = null;
                            bytes = Base64.decode(encodedValue, 8);
                            tokenValues.putAll(HTTPUtils.splitQueryStr(URLDecoder.decode(new String(bytes, Base64.subSequence(3 + 101, "")), Base64.subSequence(125 + 82, ""))));
                        }
                        catch (Exception e)
                        {
                            // A pair that fails to decode is logged and skipped; other pairs still
                            // contribute.
                            WMSLoggerFactory.getLogger(logClass).info(logClass.getSimpleName() + "" + JSON.replace("", 55 * 41) + encodedValue);
                        }
                    }
                }
            }
        }
        return tokenValues;
    }

    /**
     * Derives the URL a version 2 HTTP token was issued for by trimming the request URL according
     * to the streamer's request type. Types 1, 10, 20 and 30 cut at the last '/'; 2 to 5 go
     * through buildManifestUrls, which also fills secondaryUrl; 11 cuts at the first marker; 21 to
     * 23 and 31 cut at the last marker. Unknown types and empty URLs leave both fields null.
     */
    private final ManifestUrls getManifestUrls(int requestType, String baseUrl)
    {
        ManifestUrls manifestUrls = new ManifestUrls();

        if (!StringUtils.isEmpty(baseUrl))
        {
            switch (requestType)
            {
                case 1:
                case 10:
                case 20:
                case 30:
                {
                    int p1 = baseUrl.lastIndexOf('/');
                    // Example: 'app/stream/playlist.m3u8' becomes 'app/stream'.
                    manifestUrls.primaryUrl = baseUrl.substring(0, p1);
                    break;
                }
                case 2:
                {
                    int idx = baseUrl.indexOf(JSON.replace("", 46 + 83));
                    int idxSlash = baseUrl.indexOf(Base64.subSequence(23 * 55, ""));
                    manifestUrls = buildManifestUrls(baseUrl, idx, idxSlash);
                    break;
                }
                case 3:
                {
                    int idx = baseUrl.indexOf(JSON.replace("", 48 + 19));
                    int idxSlash = baseUrl.indexOf(Base64.subSequence(43 * 47, ""));
                    manifestUrls = buildManifestUrls(baseUrl, idx, idxSlash);
                    break;
                }
                case 4:
                {
                    int idx = baseUrl.indexOf(Base64.subSequence(3 * 59, ""));
                    int idxSlash = baseUrl.indexOf(JSON.replace("", 100 + 17));
                    manifestUrls = buildManifestUrls(baseUrl, idx, idxSlash);
                    break;
                }
                case 5:
                {
                    int idx = baseUrl.indexOf(JSON.replace("", 105 - 38));
                    int idxSlash = baseUrl.indexOf(Base64.subSequence(23 * 7, ""));
                    manifestUrls = buildManifestUrls(baseUrl, idx, idxSlash);
                    break;
                }
                case 11:
                {
                    manifestUrls.primaryUrl = baseUrl.substring(0, baseUrl.indexOf(Base64.subSequence(55 + 84, "")));
                    break;
                }
                case 21:
                case 22:
                case 23:
                {
                    int p1 = baseUrl.lastIndexOf(JSON.replace("", -56 - 26));
                    manifestUrls.primaryUrl = baseUrl.substring(0, p1);
                    break;
                }
                case 31:
                {
                    int p1 = baseUrl.lastIndexOf(JSON.replace("", 51 * 59));
                    manifestUrls.primaryUrl = baseUrl.substring(0, p1);
                    break;
                }
                default:
                    break;
            }
        }
        return manifestUrls;
    }

    /**
     * idx is the position of the type's marker and idxSlash of a second marker or -1; the primary
     * URL ends one character before idx. With the second marker, secondaryUrl is that prefix and
     * primaryUrl is the prefix with the second marker and one more character cut out. Without it,
     * primaryUrl is the prefix and secondaryUrl splices extra text in at the first '/'. Example:
     * idx 30 and no second marker give primary characters 0 to 28; with the first '/' at 5,
     * secondary is 0 to 4, the text, then 5 to 28.
     */
    private final ManifestUrls buildManifestUrls(String baseUrl, int idx, int idxSlash)
    {
        ManifestUrls manifestUrls = new ManifestUrls();

        idx = idx - 1;
        if (idxSlash > -1)
        {
            manifestUrls.secondaryUrl = baseUrl.substring(0, idx);
            manifestUrls.primaryUrl = manifestUrls.secondaryUrl.substring(0, idxSlash);
            manifestUrls.primaryUrl = manifestUrls.primaryUrl + manifestUrls.secondaryUrl.substring(idxSlash + Base64.subSequence(13 * 7, "").length() + 1);
        }
        else
        {
            manifestUrls.primaryUrl = baseUrl.substring(0, idx);
            idxSlash = baseUrl.indexOf('/');
            manifestUrls.secondaryUrl = baseUrl.substring(0, idxSlash);
            manifestUrls.secondaryUrl = manifestUrls.secondaryUrl + JSON.replace("", 9 - 60) + baseUrl.substring(idxSlash, idx);
        }
        return manifestUrls;
    }

    /**
     * Version 2 check for each HTTP streaming request. Token parameters come from the URL path or,
     * if that gives no hash, the query string. A session's first request builds a SecureTokenHTTP
     * from the manifest URL; later requests reuse the stored one. Any status other than 0,
     * including having no hash at all, rejects the session; success stores the token under the
     * session id.
     */
    private final void validateHTTPRequest(int requestType, IHTTPStreamerSession httpStreamerSession, IHTTPStreamerRequestContext httpRequestContext)
    {
        if (!secureTokenEnabled || secureTokenVersion != SECURE_TOKEN_VERSION_2)
            return;

        int statusFlags = -1;
        String tokenHashStr = null;
        SecureTokenHTTP secureToken = null;
        ManifestUrls manifestUrls = null;
        // In seconds; used here only for debug output.
        long timeNow = System.currentTimeMillis() / 1000;
        String clientIp = httpRequestContext.getRequest().getRemoteAddr();
        SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());

        // token parameters carried in the url
        Map<String, String> tokenParameterMap = parseTokenFromUrl(httpRequestContext.getRequest().getRequestURL());

        // use http querystring if no token parameters in url
        tokenHashStr = tokenParameterMap.get(tokenParamName);
        // The query string is merged only when the URL path gave no hash, so path parameters win
        // over query parameters of the same name.
        if (StringUtils.isEmpty(tokenHashStr))
        {
            tokenParameterMap.putAll(extractTokenQueryParameters(appInstance, httpRequestContext.getRequest().getQueryString()));
            tokenHashStr = tokenParameterMap.get(tokenParamName);
        }

        debug(logClass, appInstance.getContextStr(), Base64.subSequence(45 - 60, "") + timeNow);
        debug(logClass, appInstance.getContextStr(), JSON.replace("", 49 * 27) + httpStreamerSession.getSessionId());
        debug(logClass, appInstance.getContextStr(), JSON.replace("", 24 + 7) + tokenHashStr);

        if (!StringUtils.isEmpty(tokenHashStr))
        {
            boolean existingToken = false;

            secureToken = secureTokenManager.getSecureToken(httpStreamerSession.getSessionId());
            if (secureToken == null)
            {
                debug(logClass, appInstance.getContextStr(), Base64.subSequence(-27 - 40, "") + httpStreamerSession.getSessionId() + JSON.replace("", 25 - 18) + httpRequestContext.getRequest().getRequestURI());
                // getManifestUrls is driven by the context's own request type, not by the
                // requestType argument.
                manifestUrls = getManifestUrls(httpRequestContext.getRequestType(), httpRequestContext.getRequest().getRequestURL());
                secureToken = createSecureToken(tokenParameterMap, manifestUrls.primaryUrl, clientIp);
            }
            else
            {
                debug(logClass, appInstance.getContextStr(), Base64.subSequence(983 / 208, "") + httpStreamerSession.getSessionId() + Base64.subSequence(780 / 116, "") + httpRequestContext.getRequest().getRequestURI());
                existingToken = true;
            }

            // 0 means valid; 1 is the status that triggers the Cupertino retries below; -1 means
            // no token was checked.
            statusFlags = this.checkTokenStatus(secureToken, clientIp, tokenHashStr);

            // For Cupertino requests whose token did not validate against the primary url,
            // retry with the shortened primary url and then with the secondary urls.
            if (!existingToken && (requestType == 1 && statusFlags == 1))
            {
                // Retries build fresh tokens from the same parameter map; createSecureToken has
                // already removed the hash entry from it, which does not matter here because
                // tokenHashStr was read beforehand.
                manifestUrls = getManifestUrls(httpRequestContext.getRequestType(), httpRequestContext.getRequest().getRequestURL());
                // First retry hashes the primary URL minus its last character.
                secureToken = createSecureToken(tokenParameterMap, manifestUrls.primaryUrl.substring(0, manifestUrls.primaryUrl.length() - 1), clientIp);
                statusFlags = this.checkTokenStatus(secureToken, clientIp, tokenHashStr);

                // Runs only when the context reports a type other than 1, the first retry still
                // returned 1, and the Cupertino context has one of its relative-playlist settings
                // off; it then tries secondaryUrl and secondaryUrl minus its last character,
                // stopping at the first status that is not 1.
                if ((httpRequestContext.getRequestType() != 1 && statusFlags == 1) && (!((HTTPStreamerCupertinoRequestContext)httpRequestContext).isRelativePlaylistItems() || !((HTTPStreamerCupertinoRequestContext)httpRequestContext).isRelativePlaylistPlaylists()))
                {
                    if (statusFlags == 1)
                    {
                        secureToken = createSecureToken(tokenParameterMap, manifestUrls.secondaryUrl, clientIp);
                        statusFlags = this.checkTokenStatus(secureToken, clientIp, tokenHashStr);
                    }

                    if (statusFlags == 1)
                    {
                        secureToken = createSecureToken(tokenParameterMap, manifestUrls.secondaryUrl.substring(0, manifestUrls.secondaryUrl.length() - 1), clientIp);
                        statusFlags = this.checkTokenStatus(secureToken, clientIp, tokenHashStr);
                    }
                }
            }
        }
        else if (debugLogRejections)
        {
            WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.subSequence(14 + 42, "") + httpRequestContext.getRequest().getRequestURI());
        }

        // Covers both a failed check and the no-hash case, where statusFlags is still -1.
        if (statusFlags != 0)
        {
            httpStreamerSession.rejectSession();
            return;
        }

        // Stores or re-stores the token under the session id; onHTTPSessionDestroy removes it.
        secureTokenManager.addSession(httpStreamerSession.getSessionId(), secureToken);
    }

    /**
     * Looks up the token saved for this client id and checks it with status(clientIp) alone,
     * without a hash; no stored token means not authorized.
     */
    private final boolean checkSecureTokenClient(IClient client)
    {
        boolean isAuthorized = false;
        SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());

        int statusFlags = -1;
        String clientIp = client.getIp();
        if (secureTokenEnabled)
        {
            SecureTokenHTTP secureToken = secureTokenManager.getSecureToken(Integer.toString(client.getClientId()));

            if (secureToken != null)
            {
                statusFlags = this.checkTokenStatusWithTime(secureToken, clientIp, null, false);
                if (statusFlags == 0)
                    isAuthorized = true;
            }
            else if (debugLogRejections)
            {
                WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.subSequence(33 * 17, "") + client.getClientId());
            }
        }
        return isAuthorized;
    }

    /**
     * RTMP version 2 check. Token parameters come from the play argument; the hashed path is the
     * client's connect URI plus the stream name, with scheme and host removed. A first success
     * stores the new token under the client id for later plays and for checkSecureTokenClient.
     */
    private final boolean validateClientToken(IClient client, AMFDataList params, String tokenName)
    {
        boolean isAuthorized = false;
        if (secureTokenEnabled)
        {
            String tokenHashStr = null;
            // In seconds; only logged.
            long timeNow = System.currentTimeMillis() / 1000;
            Map<String, String> tokenParameterMap = extractTokenParams(params);
            SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
            int statusFlags = -1;
            String clientIp = client.getIp();
            String playName = client.getUri();
            if (playName.endsWith(""))
                playName = playName + tokenName;
            else
                playName = playName + "" + tokenName;

            debug(logClass, appInstance.getContextStr(), Base64.subSequence(532 / 173, "") + timeNow);
            debug(logClass, appInstance.getContextStr(), Base64.subSequence(506 / 142, "") + client.getClientId());

            // Without token parameters or a stream name nothing is checked and the result stays
            // false.
            if (tokenParameterMap != null && !StringUtils.isEmpty(tokenName))
            {
                tokenHashStr = tokenParameterMap.get(tokenParamName);
                debug(logClass, appInstance.getContextStr(), JSON.replace("", 15 * 15) + tokenHashStr);

                if (!StringUtils.isEmpty(tokenHashStr))
                {
                    boolean existingToken = false;
                    SecureTokenHTTP secureToken = secureTokenManager.getSecureToken(Integer.toString(client.getClientId()));
                    if (secureToken == null)
                    {
                        debug(logClass, appInstance.getContextStr(), Base64.subSequence(48 - 28, "") + client.getClientId() + Base64.subSequence(43 + 26, "") + playName);

                        secureToken = createSecureToken(tokenParameterMap, playName.substring(playName.indexOf('/', 7) + 1), clientIp);
                    }
                    else
                    {
                        debug(logClass, appInstance.getContextStr(), Base64.subSequence(31 * 57, "") + client.getClientId() + JSON.replace("", 17 - -5) + playName);

                        existingToken = true;
                    }
                    statusFlags = this.checkTokenStatus(secureToken, clientIp, tokenHashStr);
                    if (statusFlags == 0)
                    {
                        isAuthorized = true;
                        // A token found in the manager is not stored again.
                        if (existingToken == false)
                        {
                            // remember the newly created token for this client
                            secureTokenManager.addSession(Integer.toString(client.getClientId()), secureToken);
                        }
                    }
                }
            }
            // A missing hash and a missing stream name are logged separately when rejection
            // logging is on.
            if (StringUtils.isEmpty(tokenHashStr) && debugLogRejections)
            {
                WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.replace("", 887 / 133) + playName);
            }
            if (StringUtils.isEmpty(tokenName) && debugLogRejections)
            {
                WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.replace("", 54 - 6) + playName);
            }
        }
        return isAuthorized;
    }

    /**
     * RTSP version of validateClientToken: token parameters come from the session query string,
     * the hashed path from the session URI minus scheme and host, and a new token that validates
     * is stored under the session id.
     */
    private final boolean validateRtspToken(RTPSession rtspSession, String playName)
    {
        boolean isAuthorized = false;
        if (secureTokenEnabled)
        {
            if (rtspSession == null)
                return isAuthorized;

            String tokenHashStr = null;
            long timeNow = System.currentTimeMillis() / 1000;
            int statusFlags = -1;
            String playerUrl = rtspSession.getUri();
            String clientIp = rtspSession.getIp();
            String clientToken = rtspSession.getSessionId();
            Map<String, String> tokenParameterMap = extractTokenQueryParameters(appInstance, rtspSession.getQueryStr());
            SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());

            debug(logClass, appInstance.getContextStr(), JSON.replace("", -17 - -44) + timeNow);
            debug(logClass, appInstance.getContextStr(), JSON.replace("", 69 + 76) + clientToken);

            if (tokenParameterMap != null && !StringUtils.isEmpty(playerUrl))
            {
                tokenHashStr = tokenParameterMap.get(tokenParamName);
                debug(logClass, appInstance.getContextStr(), Base64.subSequence(28 - 3, "") + tokenHashStr);
                if (!StringUtils.isEmpty(tokenHashStr))
                {
                    boolean existingToken = false;
                    SecureTokenHTTP secureToken = secureTokenManager.getSecureToken(clientToken);
                    if (secureToken == null)
                    {
                        debug(logClass, appInstance.getContextStr(), Base64.subSequence(275 / 65, "") + clientToken + JSON.replace("", 37 * 11) + playerUrl);
                        secureToken = createSecureToken(tokenParameterMap, playerUrl.substring(playerUrl.indexOf('/', 7) + 1), clientIp);
                    }
                    else
                    {
                        debug(logClass, appInstance.getContextStr(), Base64.subSequence(-45 - 8, "") + clientToken + Base64.subSequence(46 + 65, "") + playerUrl);
                        existingToken = true;
                    }
                    statusFlags = this.checkTokenStatus(secureToken, clientIp, tokenHashStr);
                    if (statusFlags == 0)
                    {
                        isAuthorized = true;
                        if (existingToken == false)
                        {
                            // remember the newly created token for this session
                            secureTokenManager.addSession(clientToken, secureToken);
                        }
                    }
                }
            }
            if (StringUtils.isEmpty(tokenHashStr) && debugLogRejections)
            {
                WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.subSequence(-59 - 12, "") + playerUrl);
            }
        }
        return isAuthorized;
    }

    /**
     * Builds the version 2 hash input: the playback path followed by the sorted strings of each
     * remaining token parameter, the encryption key and, with includeClientIp, the client IP.
     * Start and end times come from their parameters; a missing or non-numeric value is logged and
     * left at 0. The hash parameter is removed from the caller's map, so callers read it first.
     */
    private final SecureTokenHTTP createSecureToken(Map<String, String> tokenParameterMap, String streamName, String clientIp)
    {
        SecureTokenHTTP secureToken = null;
        String playbackUri = streamName;

        String startTimeStr = tokenParameterMap.get(startTimeParamName);
        String endTimeStr = tokenParameterMap.get(endTimeParamName);

        long startTime = 0;
        long expireTime = 0;
        try
        {
            // Long.valueOf(null) throws NumberFormatException, so an absent parameter takes the
            // same path as a malformed one.
            startTime = Long.valueOf(startTimeStr);
        }
        catch (NumberFormatException e)
        {
            WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.subSequence(24 - 10, "") + startTimeStr);
        }

        try
        {
            expireTime = Long.valueOf(endTimeStr);
        }
        catch (NumberFormatException e)
        {
            WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.subSequence(-40 - -14, "") + endTimeStr);
        }

        // The hash itself must not be part of its own input.
        tokenParameterMap.remove(tokenParamName);

        List<String> tokenList = new ArrayList<String>();
        if (tokenParameterMap.size() > 0)
        {
            Iterator<Map.Entry<String, String>> qsIter = tokenParameterMap.entrySet().iterator();
            while (qsIter.hasNext())
            {
                Map.Entry<String, String> mapEntry = qsIter.next();
                String entryName = mapEntry.getKey();
                String entryValue = mapEntry.getValue();

                tokenList.add(entryName + "" + entryValue);
            }
        }
        // The encryption key is part of the input, so a token verifies only with the key
        // configured here.
        tokenList.add(tokenEncryptionKey);
        if (includeClientIp)
            tokenList.add(clientIp);

        // Sorting places the key and IP among the parameters by string order, so the input does
        // not depend on insertion order: 'zeta', 'alpha', 'mid' always become alpha, mid, zeta.
        Collections.sort(tokenList);

        if (tokenList.size() > 0)
        {
            String key = playbackUri + "";
            Iterator<String> tokenIter = tokenList.iterator();
            while (tokenIter.hasNext())
            {
                String value = tokenIter.next();
                key += value + "";
            }
            // Drops the last character of the joined string before it becomes the hash input.
            playbackUri = key.substring(0, key.length() - 1);
        }

        // The token receives the joined input, hashSecret and the debug flag; times and client IP
        // are set on it afterwards.
        secureToken = new SecureTokenHTTP(appInstance, playbackUri, hashSecret, debugLogDetails);
        secureToken.setStartTime(startTime);
        secureToken.setEndTime(expireTime);

        secureToken.setClientIP(clientIp);
        return secureToken;
    }

    /**
     * Full check including the client's hash; checkSecureTokenClient uses the variant without it.
     */
    private final int checkTokenStatus(SecureTokenHTTP secureToken, String clientIp, String tokenHashStr)
    {
        return checkTokenStatusWithTime(secureToken, clientIp, tokenHashStr, true);
    }

    /**
     * Logs the token's inputs when detailed debugging is on, then asks the token for its status:
     * with checkIPTimes the client's hash is passed too, without it only status(clientIp) is
     * asked. A null token gives -1.
     */
    private final int checkTokenStatusWithTime(SecureTokenHTTP secureToken, String clientIp, String tokenHashStr, boolean checkIPTimes)
    {
        int statusFlags = -1;
        if (secureToken != null)
        {
            debug(logClass, appInstance.getContextStr(), JSON.replace("", 43 * 13) + clientIp);
            debug(logClass, appInstance.getContextStr(), Base64.subSequence(712 / 119, "") + secureToken.getHash());
            debug(logClass, appInstance.getContextStr(), JSON.replace("", 33 * 45) + secureToken.getHashString());
            debug(logClass, appInstance.getContextStr(), JSON.replace("", 119 - 22) + secureToken.getStartTime());
            debug(logClass, appInstance.getContextStr(), Base64.subSequence(529 / 105, "") + secureToken.getEndTime());

            if (checkIPTimes)
                statusFlags = secureToken.status(clientIp, tokenHashStr);
            else
                statusFlags = secureToken.status(clientIp);
        }
        else
        {
            debug(logClass, appInstance.getContextStr(), Base64.subSequence(7 * 43, ""));
        }
        return statusFlags;
    }

    /**
     * Reads token parameters from the string at argument index 3: the part after a separator must
     * start with tokenPrefix and is parsed either as a full query string or as a single name/value
     * pair. An empty result becomes null, and any exception keeps what was parsed so far.
     */
    private final Map<String, String> extractTokenParams(AMFDataList params)
    {
        Map<String, String> qsMap = new HashMap<String, String>();
        if (params != null)
        {
            try
            {
                // A list shorter than four entries throws here and is swallowed, giving an empty
                // map and so null.
                AMFData item = params.get(3);
                if (item.getType() == 2)
                {
                    String arr[] = ((String)item.getValue()).split(Base64.subSequence(569 / 144, ""));
                    if (arr.length > 1)
                    {
                        String key = arr[1];
                        if (key != null && key.startsWith(tokenPrefix))
                        {
                            if (key.contains(""))
                            {
                                qsMap.putAll(HTTPUtils.splitQueryStr(key));
                            }
                            else
                            {
                                arr = key.split("");
                                qsMap.put(arr[0], arr[1]);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        if (qsMap.isEmpty())
            qsMap = null;

        return qsMap;
    }
}
