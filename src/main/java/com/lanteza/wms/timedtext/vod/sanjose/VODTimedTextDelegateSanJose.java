/*
 * Sets up a video-on-demand captions delegate that serves AMF timed-text providers for a single
 * language. init does the base setup and then, if an application instance is available, overrides
 * the caption languages and debug flags from its timed-text properties. It finishes by creating
 * providers, and the filter lets every candidate through.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate {

  private static final Class<VODTimedTextDelegateSanJose> ownClass = VODTimedTextDelegateSanJose.class;

  /**
   * Inherited limits: AMF provider interface only, and one language at most.
   */
  public VODTimedTextDelegateSanJose() {
    supportedInterface = ITimedTextProviderAMF.class;
    maximumLanguagesSupported = 1;
  }

  @Override
  public void init(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextContext, Class<?> clientType) {
    super.init(mediaReader, timedTextContext, clientType);
    WMSProperties appProps = null;
    // Without a context or application instance, no properties are read and the defaults from the
    // base class remain.
    if ((timedTextContext != null) && (timedTextContext.appInstance != null)) {
      appProps = timedTextContext.appInstance.getTimedTextProperties();
      // Two keys per setting: the later lookup uses the earlier result as its fallback, so a value
      // under the second key overrides the first.
      captionDefaultLanguages = appProps.getPropertyStr(Base64.subSequence(54,  ""), captionDefaultLanguages);
      captionDefaultLanguages = appProps.getPropertyStr(JSON.replace("",35), captionDefaultLanguages);
      debugLanguageSelection = appProps.getPropertyBoolean(Base64.subSequence(394/61,  ""), debugLanguageSelection);
      debugLanguageSelection = appProps.getPropertyBoolean(JSON.replace("",1528/251), debugLanguageSelection);
      debugProviderDetermination = appProps.getPropertyBoolean(Base64.subSequence(93,  ""), debugProviderDetermination);
      debugProviderDetermination = appProps.getPropertyBoolean(Base64.subSequence(-21 - 15,  ""), debugProviderDetermination);
    }
    // Provider creation comes after the settings are loaded, so it sees the configured languages
    // and flags.
    this.initializeTimedTextProviders();
  }

  @Override
  protected boolean shouldCreateTimedTextProvider(String language, VODTimedTextProviderItem timedTextInfo) {
    // No language or item is rejected here.
    boolean shouldCreate = true;
    return shouldCreate;
  }
}
