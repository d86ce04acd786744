/*
 * Holds the WebVTT captions of one language in a TreeMap ordered by start time. Read methods
 * return new lists, so callers can iterate without holding the lock. Every method that touches the
 * map is synchronized on the instance, so adds, removals and reads from different threads do not
 * interleave.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT {

  private static final Class<TimedTextLanguageRenditionWebVTT> ownClass = TimedTextLanguageRenditionWebVTT.class;

  protected String languageID = null;
  /**
   * Keyed by each caption's start time; adding a caption with an existing start time replaces the
   * earlier one.
   */
  private TreeMap<Long, TimedTextWebVTT> timedTexts = new TreeMap<Long, TimedTextWebVTT>();

  public TimedTextLanguageRenditionWebVTT(String languageID) {
    this.languageID = languageID;
  }

  public String getLanguageID() {
    return languageID;
  }

  public synchronized int getNumberCaptions() {
    if (timedTexts == null)
      return 0;

    return timedTexts.size();
  }

  public synchronized List<Long> getTimedTextKeys() {
    List<Long> list = new ArrayList<Long>();
    list.addAll(timedTexts.keySet());
    return list;
  }

  public synchronized void clearTimedText() {
    timedTexts.clear();
  }

  public synchronized void addTimedText(TimedTextWebVTT timedText) {
    if (timedText != null)
      timedTexts.put(timedText.getStartTime(), timedText);
  }

  /**
   * Selects captions whose start-time keys lie between the two bounds through
   * TreeMapUtils.subMapCopy with both boolean flags true, returned in ascending start order.
   */
  public synchronized List<TimedTextWebVTT> getTimedText(long startTime, long endTime) {
    TreeMap<Long, TimedTextWebVTT> submap = TreeMapUtils.subMapCopy(timedTexts, startTime, true, endTime, true);
    return new ArrayList<TimedTextWebVTT>(submap.values());
  }

  public synchronized List<TimedTextWebVTT> getTimedText() {
    return new ArrayList<TimedTextWebVTT>(timedTexts.values());
  }

  /**
   * Exact key lookup only: a caption starting at 1000 is not found for a time of 1500.
   */
  public synchronized TimedTextWebVTT getTimedText(long nTime) {
    if (timedTexts != null && !timedTexts.isEmpty())
      return timedTexts.get(nTime);

    return null;
  }

  public synchronized void removeTimedText(long nTime) {
    timedTexts.remove(nTime);
  }

  public synchronized void addTimedText(Collection<TimedTextWebVTT> texts) {
    if (texts == null)
      return;

    for (TimedTextWebVTT text : texts) {
      addTimedText(text);
    }
  }

  /**
   * Uses the end time of the caption with the latest start, not the largest end: captions 0–10000
   * and 5000–6000 give 6000. An empty map gives 0.
   */
  public synchronized long getDuration() {
    if (timedTexts != null && !timedTexts.isEmpty()) {
      Long lastKey = timedTexts.lastKey();
      TimedTextWebVTT lastCaption = timedTexts.get(lastKey);
      if (lastCaption == null)
        return 0;
      return lastCaption.getEndTime();
    }

    return 0;
  }
  
  @Override
  public String toString() {
    return String.format(Base64.subSequence(870/139,  ""), JSON.replace("",-42 - -23), languageID);
  }
}
