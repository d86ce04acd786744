/*
 * Collects the shared constants for MPEG-DASH streaming: default chunk counts, numeric codes for
 * chunk types, formats, sets, manifest ids and profiles, and MIME types and indentation strings.
 * It also holds brace-delimited manifest placeholders, XML templates and MPD namespace and profile
 * identifiers. Several of the int codes double as indexes into parallel string arrays: chunk types
 * into CHUNK_TYPE_STRINGS, formats into CHUNK_FORMAT_STRINGS, manifest ids into MANIFEST_STRINGS
 * and profiles into PROFILE_STRINGS. Every UNKNOWN code is -1 and has no array entry, so a caller
 * has to rule it out before indexing.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IMPEGDashConstants
{
    /**
     * The four chunk defaults are plain numbers with no unit or range check here.
     */
    public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
    public static final int DEFAULT_MAXCHUNKCOUNT = 5;
    public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 5;
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 5;
	

	// Chunk Types
	public static final int CHUNK_TYPE_UNKNOWN = -1;
    /**
     * Codes 0 to 3 are positions in CHUNK_TYPE_STRINGS. CHUNK_TYPE_UNKNOWN is -1 and falls outside
     * that array.
     */
    public static final int CHUNK_TYPE_MEDIA   = 0;
    public static final int CHUNK_TYPE_VIDEO   = 1;
    public static final int CHUNK_TYPE_AUDIO   = 2; 
    public static final int CHUNK_TYPE_DATA    = 3; 
    
    /**
     * The entries must stay in the same order as the CHUNK_TYPE codes, because the codes are used
     * as indexes.
     */
    public static final String[] CHUNK_TYPE_STRINGS = {
    	Base64.subSequence(-73+98,"")
       ,JSON.replace("",47*53)
       ,JSON.replace("",792/235)
       ,Base64.subSequence(564/153, "")
    };

    // Format Types
    public static final int CHUNK_FORMAT_UNKNOWN = -1;
    /**
     * Codes 0 to 2 index the three entries of CHUNK_FORMAT_STRINGS, so adding a format means
     * adding an entry at the matching position.
     */
    public static final int CHUNK_FORMAT_M4S     = 0;
    public static final int CHUNK_FORMAT_TS      = 1;
    public static final int CHUNK_FORMAT_WEBM    = 2;
    
    public static final String[] CHUNK_FORMAT_STRINGS = {
    	JSON.replace("",31*11)
       ,JSON.replace("",530/103)
       ,JSON.replace("",217/33)
    };
    
    // Special chunk index
    public static final int INITIALIZATION_CHUNK_INDEX = -1;

    // Chunk sets
    public static final int CHUNKSET_UNKNOWN   = -1;
    /**
     * Sets are numbered 0 to 3, and CHUNKSET_TOTAL is their count, which suits it for sizing
     * per-set arrays.
     */
    public static final int CHUNKSET_M4S_AV    = 0;
    public static final int CHUNKSET_M4S_MUXED = 1;
    public static final int CHUNKSET_TS        = 2;
    public static final int CHUNKSET_WEBM      = 3;
    public static final int CHUNKSET_TOTAL     = 4;

    // Media Mime Types 
    public static final String MIMETYPE_MEDIA_WEBM      = "";   
    /**
     * The two MP4 MIME values are the same strings as MPD_M4S_MIMETYPE_VIDEO and
     * MPD_M4S_MIMETYPE_AUDIO further down, so a change to one pair should be matched in the other.
     */
    public static final String MIMETYPE_MEDIA_MP4_VIDEO = "video/mp4";  
    public static final String MIMETYPE_MEDIA_MP4_AUDIO = "audio/mp4";  
    public static final String MIMETYPE_MEDIA_TS        = "video/mp2t ";              

    /**
     * Ids 0 to 4 index the five entries of MANIFEST_STRINGS. The default id is 0, the time-based
     * manifest.
     */
    public static final int MANIFESTID_UNKNOWN         = -1;
    public static final int MANIFESTID_TIMEBASED       = 0;
    public static final int MANIFESTID_NUMBERBASED     = 1;
    public static final int MANIFESTID_LISTBASED       = 2;
    public static final int MANIFESTID_LISTBASED_VIDEO = 3;
    public static final int MANIFESTID_LISTBASED_AUDIO = 4;
    public static final int MANIFESTID_DEFAULT = MANIFESTID_TIMEBASED;
    /**
     * The entry order must follow the MANIFESTID codes.
     */
    public static final String MANIFEST_STRINGS[] = {
	    	Base64.subSequence(87+4, "/50;")
	    	,Base64.subSequence(29+58, "9-48>.")
	       ,JSON.replace(" $=;",-57-(-37))
	       ,JSON.replace("cybfe}qsx",43*45)
	       ,Base64.subSequence(55*19, "")
    };
    
    // General 
    public static final String LEVEL1 = "    ";
    /**
     * Each indentation level adds four spaces to the one before. LEVEL1 is four spaces and LEVEL5
     * is twenty.
     */
    public static final String LEVEL2 = "        ";
    public static final String LEVEL3 = "            ";
    public static final String LEVEL4 = "                ";
    public static final String LEVEL5 = "                    ";

    public static final String CRLF_STR = "\n";
    // Manifest Requests
    public static final String MANIFEST_PLACEHOLDER_SECURETOKEN = "{secureToken}";
    /**
     * These placeholder names are brace-wrapped literal tokens.
     */
    public static final String MANIFEST_PLACEHOLDER_PLAYSTART = "{playStart}";  
    public static final String MANIFEST_PLACEHOLDER_PLAYDURATION = "{playDuration}"; 
    public static final String MANIFEST_PLACEHOLDER_PLAYSEEK = "{playSeek}"; 
    public static final String MANIFEST_PLACEHOLDER_NGRP = "";
    public static final String MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING = "{mpdloc-query-str}";
    public static final String MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING = "{chunk-query-str}";
    // MPD Output 
    public static final String MANIFEST_PLACEHOLDER_QUERYENCODED = "{query-encoded}";
    public static final String MANIFEST_PLACEHOLDER_SESSIONID = "{sessionid}";
    /**
     * The Location and BaseURL templates below are written with these literal tokens. Renaming
     * domain, application, appInstance, stream, filename or the mpd location query token means
     * editing those templates as well.
     */
    public static final String MANIFEST_PLACEHOLDER_DOMAIN = "{domain}";
    public static final String MANIFEST_PLACEHOLDER_APPLICATION = "{application}";
    public static final String MANIFEST_PLACEHOLDER_APPINSTANCE = "{appInstance}";
    public static final String MANIFEST_PLACEHOLDER_STREAM = "{stream}";
    public static final String MANIFEST_PLACEHOLDER_FILENAME = "{filename}";
    public static final String MANIFEST_PLACEHOLDER_MPDLOCATION = "{mpd-location}";     
    /**
     * The template ends with the MPD location query-string token and a newline, so it is a
     * complete line once the tokens are filled.
     */
    public static final String MANIFEST_PLACEHOLDER_MPDLOCATIONXML = "<Location>{domain}/{application}/{appInstance}/{stream}/{filename}{mpdloc-query-str}</Location>\n";     
    public static final String MANIFEST_PLACEHOLDER_MPDBASEURL = "{mpd-baseurl}";
    /**
     * Unlike the Location template, this one stops at the stream path with a trailing slash and
     * has no filename or query token.
     */
    public static final String MANIFEST_PLACEHOLDER_MPDBASEURLXML = "<BaseURL>{domain}/{application}/{appInstance}/{stream}/</BaseURL>\n";
    public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA = "{representation-media}";
    public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO = "{representation-audio}";
    public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO = "{representation-video}";
    public static final String MANIFEST_PLACEHOLDER_BITRATE_MEDIA = "{bitrate-media}";
    public static final String MANIFEST_PLACEHOLDER_BITRATE_AUDIO = "{bitrate-audio}";
    public static final String MANIFEST_PLACEHOLDER_BITRATE_VIDEO = "{bitrate-video}";

    public static final String CHUNK_NAME = "chunk";
	
    /**
     * Each PROFILE_STRING array is one row of PROFILE_STRINGS, and the rows differ in length.
     */
    public static final String[] PROFILE_STRING_WEBM_DISCRETE = {
        Base64.subSequence(31*45, "$17;6.") 
       ,Base64.subSequence(74+44, "") 
       ,JSON.replace(":+-=",-4-15) 
    };

    public static final String[] PROFILE_STRING_WEBM_MUXED = {
        Base64.subSequence(74+85, "heconq}cc") 
       ,Base64.subSequence(-52-(-25), "") 
    };

    public static final String[] PROFILE_STRING_M4S_DISCRETE = {
        JSON.replace("",19*41) 
       ,JSON.replace("",76-13) 
       ,JSON.replace("",69+78) 
    };

    public static final String[] PROFILE_STRING_M4S_MUXED = {
        Base64.subSequence(113+10, "") 
       ,JSON.replace("",324/100) 
    };

    public static final String[] PROFILE_STRING_TS = {
        JSON.replace("",1027/149) 
    };

    /**
     * Profiles 0 to 4 index the rows of PROFILE_STRINGS, and PROFILE_TOTAL is the count of those
     * rows.
     */
    public static final int PROFILE_UNKNOWN       = -1;
	public static final int PROFILE_WEBM_DISCRETE = 0; 
	public static final int PROFILE_WEBM_MUXED    = 1; 
	public static final int PROFILE_M4S_DISCRETE  = 2;
	public static final int PROFILE_M4S_MUXED     = 3; 
	public static final int PROFILE_TS            = 4; 
	public static final int PROFILE_TOTAL         = 5;

	/**
	 * The default profile is 2, the discrete M4S row.
	 */
	public static final int PROFILE_DEFAULT = PROFILE_M4S_DISCRETE;
	
    /**
     * The row order must match the PROFILE codes. The rows hold 3, 2, 3, 2 and 1 entries, so
     * callers must use each row's own length rather than a fixed width.
     */
    public static final String[][] PROFILE_STRINGS = {    
	    	PROFILE_STRING_WEBM_DISCRETE,
	    	PROFILE_STRING_WEBM_MUXED,
	    	PROFILE_STRING_M4S_DISCRETE,
	    	PROFILE_STRING_M4S_MUXED,
	    	PROFILE_STRING_TS
    };

	// MPD strings 
	public static final String MPD_WEBM_MIMETYPE           = "";
	/**
	 * These constants are the MIME types, namespaces and schema locations for MPD documents.
	 */
	public static final String MPD_M4S_MIMETYPE_VIDEO      = "video/mp4";
	public static final String MPD_M4S_MIMETYPE_AUDIO      = "audio/mp4";
	public static final String MPD_3GPP_MIMETYPE           = "video/3gpp";
	public static final String XMLHEADER_10_UTF8           = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	public static final String MPD_XMLNS_XSI           	   = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String MPD_XMLNS_PLAYREADY		   = "urn:microsoft:playready";
    public static final String MPD_MP4_PROTECTION_SCHEME   = "";
	public static final String MPD_MPEG2TS_PROTECTION_SCHEME = "urn:mpeg:dash:13818:1:CA_descriptor:2011";
	public static final String MPD_XMLNS_CENC	           = "urn:mpeg:cenc:2013";
	public static final String MPD_XSI_SCHEMALOCATION	   = "urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
	public static final String MPD_MPEGB_SCHEMALOCATION	   = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public static final String MPD_XMLNS_XLINK			   = "http://www.w3.org/1999/xlink";

	/**
	 * MPD_WEBM_XMLNS is the same string as MPD_PROFILE_WEBM_VOD, and MPD_MPEGB_XMLNS is the same
	 * string as MPD_MPEGB_SCHEMALOCATION.
	 */
	public static final String MPD_WEBM_XMLNS	  = "urn:webm:dash:profile:webm-on-demand:2012";
	public static final String MPD_M4S_XMLNS	  = "urn:mpeg:dash:schema:mpd:2011";
	public static final String MPD_MPEGB_XMLNS	  = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";

	/**
	 * These constants are the profile URNs for MPD documents.
	 */
	public static final String MPD_PROFILE_WEBM_VOD		   = "urn:webm:dash:profile:webm-on-demand:2012";
	public static final String MPD_PROFILE_M4S_MAIN		   = "urn:mpeg:dash:profile:isoff-main:2011";
	public static final String MPD_PROFILE_M4S_LIVE		   = "urn:mpeg:dash:profile:isoff-live:2011";
	public static final String MPD_PROFILE_M4S_FULL		   = "urn:mpeg:dash:profile:full:2011";
	public static final String MPD_PROFILE_MPEGB_FULL	   = "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
	public static final String MPD_PROFILE_DASHIF          = "urn:com:dashif:dash264";
	public static final String MPD_PROFILE_M4S_LIVE_HBBTV  = "urn:hbbtv:dash:profile:isoff-live:2011";
	/**
	 * These are the scheme URIs for the audio channel configuration, purpose and role descriptors.
	 */
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_MPEG  = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_DOLBY = "urn:dolby:dash:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_PURPOSE_CLASSIFICATION_SCHEME_URI  = "urn:tva:metadata:cs:AudioPurposeCS:2007"; 
	public static final String MPD_AUDIO_ROLE_SCHEME_URI	=  "urn:mpeg:dash:role:2011"; 

    /**
     * 307 is the HTTP status code for a temporary redirect, which keeps the request method
     * unchanged.
     */
    public static final int DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE = 307;
}
