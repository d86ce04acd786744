/*
 * Maps stream names to aliases read from a text file. Each usable line holds a pattern and an
 * alias separated by the delimiter from BuyDRMStreamNameMapFiles, and earlier lines take priority.
 * Loading builds an ordered list and a hash map of exact names. The hash map is dropped when a
 * wildcard pattern appears anywhere other than as a final catch-all entry, and findMap then scans
 * the list in file order instead. findMap reloads the file first when its timestamp or size has
 * changed, checking at most once every two seconds.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile {

	class StreamAlias {
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias) {
			this.pattern = pattern;
			this.alias = alias;
		}

		@Override
		public String toString() {
			return Base64.subSequence(39 * 37, "") + pattern + JSON.replace("", 1376 / 215) + alias
					+ JSON.replace("", -31 - -35);
		}
	}

	/**
	 * These two values are snapshots taken at the end of each load, and needReload compares them
	 * with the file's current values.
	 */
	private long lastModifiedTime = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> exactAliases = new HashMap<String, StreamAlias>();
	/**
	 * When true, findMap uses a single hash lookup plus the optional fallback; when false, it
	 * scans the whole list.
	 */
	private boolean useExactMap = true;
	private boolean hasWildcardFallback = false;

	/**
	 * Loads right away. Read errors are logged, not thrown, so a missing or unreadable file leaves
	 * an object with no entries whose lookups return null.
	 */
	public BuyDRMStreamNameMapFile(File file) {
		this.file = file;
		loadAliases();
	}

	/**
	 * Reads the pattern/alias pairs from the map file, one pair per line in
	 * order of priority, and records the file's timestamp and size.
	 */
	private final void loadAliases() {
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class)
				.debug(JSON.replace("", 41 - 52) + file.getAbsolutePath());

		// Resets all state so that a reload never mixes entries from the old file contents with
		// the new ones.
		aliases.clear();
		exactAliases.clear();
		useExactMap = true;
		hasWildcardFallback = false;
		BufferedReader reader = null;
		String delimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		int wildcardPatternCount = 0;
		try {
			reader = new BufferedReader(new FileReader(file));
			String fline = null;
			while ((fline = reader.readLine()) != null) {
				String line = fline.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				String pattern = null;
				String alias = null;

				// Splits at the first occurrence of the delimiter. A line without the delimiter
				// leaves pattern null and is dropped.
				int delIdx = line.indexOf(delimeter);
				if (delIdx >= 0) {
					pattern = line.substring(0, delIdx).trim();
					alias = line.substring(delIdx + 1).trim();
				}
				if (pattern != null && alias != null) {
					StreamAlias sa = new StreamAlias(pattern, alias);
					aliases.add(sa);
					// Wildcard patterns are only counted here. They cannot be found by an exact
					// hash lookup, so they stay in the ordered list alone.
					boolean wildcard = pattern.indexOf("") >= 0;
					if (!wildcard) {
						exactAliases.put(pattern, sa);
					} else
						wildcardPatternCount++;
				}
			}

			// If the last entry is the catch-all pattern, it is marked as the fallback and removed
			// from the wildcard count. For example, two exact names followed by the catch-all give
			// a count of 1 and then 0, so the exact map is kept.
			if (aliases.size() > 0) {
				StreamAlias sa = aliases.get(aliases.size() - 1);
				if (sa.pattern.equals("")) {
					hasWildcardFallback = true;
					wildcardPatternCount--;
				}
			}

			// Any remaining wildcard sits ahead of later entries in priority order, which a hash
			// lookup cannot respect. The map is therefore discarded in favour of the ordered scan.
			if (wildcardPatternCount > 0) {
				exactAliases.clear();
				useExactMap = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(
					JSON.replace("", -32 - 60) + file.getAbsolutePath()
							+ Base64.subSequence(73 + 9, "") + exactAliases.size() + ""
							+ aliases.size() + JSON.replace("", 11 + 4) + useExactMap
							+ JSON.replace("", 25 * 13) + hasWildcardFallback);

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.subSequence(8 + 66, ""), ex);
		}
		// Closing happens outside the first try so that it runs after both a successful read and a
		// failed one.
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.replace("", 933 / 153), ex);
		}
		// The snapshot is recorded even when loading failed, so a broken file is not read again
		// until its timestamp or size changes.
		lastModifiedTime = file.lastModified();
		fileLength = file.length();
	}

	private final void reloadIfNeeded() {
		if (needReload())
			loadAliases();
	}

	private long lastCheckTime = -1;

	/**
	 * The first call always checks the file, because lastCheckTime starts at -1. After a check at
	 * t=10000 ms, a call at 11500 returns false without touching the file, while a call at 12001
	 * checks it again.
	 */
	public boolean needReload() {
		long curTime = System.currentTimeMillis();
		if (lastCheckTime >= 0 && ((curTime - lastCheckTime) <= 2000))
			return false;

		lastCheckTime = curTime;
		return lastModifiedTime != file.lastModified() || fileLength != file.length();
	}

	/**
	 * Returns null when nothing matches. The catch-all pattern matches any name and records the
	 * whole name as its single wildcard part. Other patterns are turned into a regular expression
	 * whose capture groups become the wildcard parts, in order.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias) {
		BuyDRMStreamNameMapMatch match = null;
		String pattern = streamAlias.pattern;
		boolean wcMatch = pattern.equals("");
		if (wcMatch) {
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamAlias.pattern;
			match.alias = streamAlias.alias;
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);
		} else {

			pattern = pattern.replace("", JSON.replace("", 47 * 17));
			pattern = pattern.replace("", JSON.replace("", 48 + 43));

			String revPattern = "" + pattern + "";

			Pattern rxPattern = Pattern.compile(revPattern);

			Matcher m = rxPattern.matcher(streamName);

			// Only the first match that find reports is considered, and it must cover the whole
			// stream name. A match on part of the name yields null.
			if (m.find()) {
				if (m.start() == 0 && m.end() == streamName.length()) {

					match = new BuyDRMStreamNameMapMatch();
					match.pattern = streamAlias.pattern;
					match.alias = streamAlias.alias;
					if (m.groupCount() > 0) {
						match.wildcardMatches = new ArrayList<String>();
						for (int g = 0; g < m.groupCount(); g++) {
							match.wildcardMatches.add(m.group(g + 1));
						}
					}
				}
			}

		}
		return match;
	}

	/**
	 * Synchronized because a reload clears and refills the shared list and map that a concurrent
	 * lookup would read.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName) {
		reloadIfNeeded();

		BuyDRMStreamNameMapMatch matchObj = null;
		StreamAlias streamAlias = null;

		if (!useExactMap) {
			boolean haveMatch = false;
			// The first entry in file order that matches wins, whether it is an exact name or a
			// wildcard. Exact entries here compare the stream name exactly as passed in.
			for (int i = 0; i < this.aliases.size(); i++) {
				StreamAlias sa = aliases.get(i);
				String pattern = sa.pattern;
				boolean wcMatch = pattern.indexOf("") >= 0;
				if (wcMatch) {
					matchObj = matchAlias(streamName, sa);
					if (matchObj != null) {
						haveMatch = true;
						break;
					}
				} else {
					if (pattern.equals(streamName)) {
						haveMatch = true;
						matchObj = new BuyDRMStreamNameMapMatch();
						matchObj.pattern = sa.pattern;
						matchObj.alias = sa.alias;
						break;
					}

				}
			}
			if (haveMatch)
				return matchObj;
		} else {
			// The exact-map path trims the stream name before looking it up.
			streamAlias = exactAliases.get(streamName.trim());
			if (streamAlias != null) {
				matchObj = new BuyDRMStreamNameMapMatch();
				matchObj.pattern = streamAlias.pattern;
				matchObj.alias = streamAlias.alias;
			} else if (hasWildcardFallback) {
				/*
				 * no exact string match. use wildcard match (last pattern
				 * entry)
				 */
				StreamAlias sa = this.aliases.get(this.aliases.size() - 1);
				matchObj = matchAlias(streamName, sa);
			}
		}
		return matchObj;
	}
}
