/*
 * Gathers the string keys and integer codes that label log records: field names, categories, event
 * names, status codes and protocol labels, all public static final members read by other code.
 * Most members are literal constants, which Java copies into each reading class at compile time,
 * so a changed value only reaches callers once they are recompiled. The three arrays FD_ALL,
 * CAT_ALL and EVT_ALL are instead filled when the class is initialized, by calls to
 * Base64.subSequence and JSON.replace from com.lanteza.util, so their entries exist only at run
 * time.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static members, so an instance would carry no state and code reads everything through
 * the class name.
 */
public class WMSLoggerIDs
{
	/**
	 * Each non-empty FD_ name mirrors its value with hyphens turned into underscores, for example
	 * x-ctx-override becomes FD_x_ctx_override, which keeps a field name derivable from its key
	 * when adding new ones.
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	
	/**
	 * Byte counters come in two directions, cs-bytes and sc-bytes, and again per stream as
	 * cs-stream-bytes and sc-stream-bytes, while URIs are split into separate stem and query keys
	 * such as cs-uri-stem and cs-uri-query.
	 */
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";
	
	/**
	 * Each entry is whatever the helper call returns for its string and int. The int arguments are
	 * constant expressions folded with Java int arithmetic, where division truncates toward zero:
	 * 600 / 90 passes 6, 682 / 149 passes 4, and 1 - -29 passes 30, while -65 - 58 passes -123.
	 * The array holds 37 entries. If any call throws, class initialization fails with
	 * ExceptionInInitializerError and later uses fail with NoClassDefFoundError; reading an
	 * inlined constant such as FD_x_event does not trigger that initialization.
	 */
	public static final String[] FD_ALL = { JSON.replace("", 600 / 90),
			Base64.subSequence(1 - -29, ""), Base64.subSequence(103 + 117, "8<*:"),
			JSON.replace("", 67 + 124), JSON.replace("", 9 - -22), Base64.subSequence(104 + 28, ""),
			Base64.subSequence(-65 - 58, ""), Base64.subSequence(41 * 41, ""),
			JSON.replace("", 682 / 149), JSON.replace("", -64 - 52),
			JSON.replace("", 1212 / 186), JSON.replace("", -38 - -32),
			Base64.subSequence(25 * 43, ""), JSON.replace("", 123 + 94),
			Base64.subSequence(12 - 5, ""), Base64.subSequence(59 + 112, ""),
			JSON.replace("", 29 * 37), Base64.subSequence(342 / 52, ""),
			JSON.replace("", 88 - 3), JSON.replace("", 23 * 23),
			JSON.replace("", 1032 / 200), JSON.replace("", 47 - 36),
			JSON.replace("", 2 + 91), JSON.replace("#|;#", 9 + 103),
			Base64.subSequence(7 * 31, ""), JSON.replace("", 816 / 211),
			Base64.subSequence(46 - -36, ""), JSON.replace("", 847 / 238),
			JSON.replace("", 57 * 55), JSON.replace("", 1356 / 210),
			JSON.replace("", 94 + 31), Base64.subSequence(68 + 10, ""),
			Base64.subSequence(413 / 60, ""), Base64.subSequence(1302 / 223, ""),
			JSON.replace("", 593 / 195), JSON.replace("", 49 - -55),
			JSON.replace("", 475 / 158) };
	
	/**
	 * Each non-empty CAT_ name ends in the same lowercase word as its value, for example
	 * CAT_smoothstreaming is smoothstreaming.
	 */
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";
	
	/**
	 * Some event fields below are declared several to one statement with commas; each is still its
	 * own public static final String.
	 */
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record",
						EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start",
						EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start",
						EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start",
						EVT_app_stop = "app-stop",
						EVT_comment = "comment",
						EVT_announce = "announce",
						EVT_describe = "describe";
	
	/**
	 * Here name and value differ in form: EVT_decoderaudiostart drops the hyphens that
	 * decoder-audio-start keeps, so these values cannot be rebuilt from field names by swapping
	 * underscores for hyphens.
	 */
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop  = "decoder-audio-stop";
	public static final String EVT_decodervideostart  = "decoder-video-start";
	public static final String EVT_decodervideostop  = "decoder-video-stop";
	public static final String EVT_encoderaudiostart  = "encoder-audio-start";
	public static final String EVT_encoderaudiostop  = "encoder-audio-stop";
	public static final String EVT_encodervideostart  = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";
	
	/**
	 * Its value carries an uppercase CTRL- prefix, unlike the lowercase event and category values,
	 * so a String.equals comparison against it is case-sensitive.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	/**
	 * Status codes reuse HTTP status numbers and are grouped by the action they report: connect,
	 * play, publish, stop and general. Values repeat across groups, e.g. 200 is success in all
	 * five and 401 is a rejection by the application for connect, play and publish, so a status
	 * read from a record only has meaning together with its event.
	 */
	public static final int STAT_connect_pending_wating = 100, // Waiting 100
							STAT_connect_successful = 200, // OK 200
							STAT_connect_application_not_available = 302; // Object Moved 302
	
	/**
	 * The application rejection uses 401 and the module rejection uses 403, so the two refusals
	 * stay distinct by number within the connect group.
	 */
	public static final int STAT_connect_unknown_protocol = 400, // Bad Request 400
							STAT_connect_rejected_by_application = 401, // Unauthorized 401
							STAT_connect_rejected_by_module = 403, // Forbidden 403
							STAT_connect_application_not_found = 404, // Not Found 404
							STAT_connect_resource_limit = 409, // Conflict 409
							STAT_connect_license_limit = 413; // Request Entity Too Large 413

	/**
	 * Shares 302 with STAT_connect_application_not_available, so a connect record with status 302
	 * cannot by its number alone tell these two cases apart.
	 */
	public static final int STAT_connect_redirect = 302; // Object Moved 302
	
	/**
	 * 500 also appears in the play, publish and general groups, so it marks an internal error
	 * whichever action is logged.
	 */
	public static final int STAT_connect_internal_error = 500, // Internal Server Error 500
							STAT_connect_bad_gateway = 502, // Bad Gateway 502
							STAT_connect_service_unavailable = 503; // Service Unavailable 503

	/**
	 * Play success uses the same 200 as connect success; only the event name separates them.
	 */
	public static final int STAT_play_successful = 200; // OK 200

	public static final int STAT_play_bad_request = 400, // Bad Request 400
							STAT_play_rejected_by_application = 401, // Unauthorized 401
							STAT_play_rejected_by_module = 403, // Forbidden 403
							STAT_play_stream_not_found = 404, // Not Found 404
							STAT_play_unsupported_media_type = 415; // Unsupported Media Type 415

	public static final int STAT_play_internal_error = 500; // Internal Error 500

	public static final int STAT_publish_successful = 200; // OK 200

	public static final int STAT_publish_bad_request = 400, // Bad Request 400
							STAT_publish_rejected_by_application = 401, // Unauthorized 401
							STAT_publish_in_use = 409, // Conflict 409
							STAT_publish_unsupported_media_type = 415; // Unsupported Media Type 415

	public static final int STAT_publish_internal_error = 500; // Internal Error 500

	/**
	 * A stop caused by the client leaving is logged as 408, distinct from an ordinary stop at 200.
	 */
	public static final int STAT_stop_successful = 200, // OK 200
							STAT_stop_client_disconnect = 408; // Request Timeout 408

	public static final int STAT_general_successful = 200, // OK 200
							STAT_general_internal_error = 500; // Internal Error 500
	
	/**
	 * Protocol labels are free text rather than bare scheme names: several add a qualifier in
	 * parentheses, so a comparison must use the full string, e.g. rtmpte (HTTP-1.1) rather than
	 * rtmpte.
	 */
	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";

	public static final String PROTO_WOWZ = "";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "";

	public static final String PROTO_RTSP = "";
	/**
	 * Most HTTP labels have an https counterpart that differs only in the prefix, as http (smooth)
	 * and https (smooth); http (mpegdash) has none here. The parenthesized word need not match the
	 * field name: PROTO_HTTPSDVRCHUNK is https (dvr).
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
	
	
	/**
	 * Filled at class initialization the same way as FD_ALL, with 12 entries and some calls
	 * passing non-empty strings; for example 958 / 171 passes 5 and 13 - 43 passes -30. Static
	 * initializers run in textual order, so this array is built after FD_ALL.
	 */
	public static final String[] CAT_ALL = { Base64.subSequence(958 / 171, ""),
			Base64.subSequence(52 - -28, "&9=  "), JSON.replace("", 57 - -57),
			JSON.replace("pavungg", 434 / 128), Base64.subSequence(13 - 43, "176 '*"), JSON.replace("", 523 / 79),
			JSON.replace("", 43 * 19), JSON.replace("", 48 + 90),
			JSON.replace("", -61 - -24), JSON.replace("tagk", 459 / 138), JSON.replace("", 43 * 29),
			JSON.replace(">$0139*2", 45 + 70) };

	/**
	 * Holds 34 entries built by the same helper calls, last in initialization order; for example
	 * 49 * 47 passes 2303 and 882 / 195 passes 4. An initializer placed above this one that read
	 * EVT_ALL would see null, because the array is not yet assigned.
	 */
	public static final String[] EVT_ALL = { Base64.subSequence(49 * 47, ""),
			Base64.subSequence(882 / 195, ""), JSON.replace("", 29 * 31),
			Base64.subSequence(39 - 13, ""), Base64.subSequence(174 / 35, ""),
			JSON.replace("", 14 - 7), JSON.replace("", 15 * 35), Base64.subSequence(49 * 49, "1#67 "),
			Base64.subSequence(19 - -19, ""), JSON.replace("", 610 / 116),
			JSON.replace("", 74 + 88), Base64.subSequence(438 / 75, ""),
			Base64.subSequence(-42 - -30, ""), JSON.replace("", 23 - -37),
			JSON.replace("", 36 - -55), Base64.subSequence(-30 - 20, ""),
			Base64.subSequence(66 + 48, ""), JSON.replace("", 303 / 69),
			Base64.subSequence(-41 - -3, ""), JSON.replace("", 79 - 10),
			JSON.replace("", -43 + 55), JSON.replace("", 660 / 198),
			JSON.replace("", 105 + 86), JSON.replace("", 170 / 33),
			JSON.replace("", 37 * 11), Base64.subSequence(-35 - 27, ""),
			JSON.replace("", 47 * 23), JSON.replace("", 3 * 63),
			Base64.subSequence(68 + 47, ""), JSON.replace("", -9 + 105),
			JSON.replace("", 1252 / 232), Base64.subSequence(-46 - 8, ""),
			JSON.replace("", 103 / 34), Base64.subSequence(53 * 27, "")
	};
}
