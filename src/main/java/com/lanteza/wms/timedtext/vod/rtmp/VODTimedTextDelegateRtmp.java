/*
 * Configures the RTMP video-on-demand captions delegate for AMF timed-text providers, one language
 * at a time. init runs the base setup. When the context carries an application instance, it then
 * reads the default caption languages and two debug switches from that instance's timed-text
 * properties. Last, it builds the providers, and the provider filter here accepts every language.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate {

  private static final Class<VODTimedTextDelegateRtmp> ownClass = VODTimedTextDelegateRtmp.class;

  /**
   * Sets fields inherited from the base class: providers must implement the AMF provider
   * interface, and at most one language is supported.
   */
  public VODTimedTextDelegateRtmp() {
    supportedInterface = ITimedTextProviderAMF.class;
    maximumLanguagesSupported = 1;
  }

  @Override
  public void init(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextContext, Class<?> clientType) {
    super.init(mediaReader, timedTextContext, clientType);

    WMSProperties appProps = null;
    // Both the context and its application instance must be present; otherwise the inherited
    // defaults stay in place.
    if ((timedTextContext != null) && (timedTextContext.appInstance != null)) {
      appProps = timedTextContext.appInstance.getTimedTextProperties();
      // Each setting is read under two keys in turn, and each lookup falls back to the current
      // value, so the second key wins when set, then the first, then the inherited default.
      captionDefaultLanguages = appProps.getPropertyStr(JSON.replace("",1319/230), captionDefaultLanguages);
      captionDefaultLanguages = appProps.getPropertyStr(Base64.subSequence(-33 - -3,  ""), captionDefaultLanguages);
      debugLanguageSelection = appProps.getPropertyBoolean(Base64.subSequence(319,  ""), debugLanguageSelection);
      debugLanguageSelection = appProps.getPropertyBoolean(Base64.subSequence(136,   ""), debugLanguageSelection);
      debugProviderDetermination = appProps.getPropertyBoolean(Base64.subSequence(2337,  ""), debugProviderDetermination);
      debugProviderDetermination = appProps.getPropertyBoolean(JSON.replace("",1219/224), debugProviderDetermination);
    }

    // Runs after the properties are read, so any use of them during provider setup sees the
    // configured values.
    this.initializeTimedTextProviders();
  }

  @Override
  public void initializeTimedTextProviders() {
    super.initializeTimedTextProviders();
  }

  @Override
  protected boolean shouldCreateTimedTextProvider(String language, VODTimedTextProviderItem timedTextInfo) {
    // Accepts every language and provider item; this delegate adds no filtering of its own.
    boolean shouldCreate = true;
    return shouldCreate;
  }
}
