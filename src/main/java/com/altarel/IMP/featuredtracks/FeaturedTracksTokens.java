/*
 * Builds "sdkName:" followed by Base64 of "apiKey:currentMillis" from the current config; the
 * timestamp makes each call's token differ, and NO_WRAP keeps the encoding on one line.
 */
package com.altarel.IMP.featuredtracks;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;

public class FeaturedTracksTokens
{
  @NonNull
  public static String buildToken()
  {
    AppConfig config = ConfigManager.getConfig();
    String txt =  config.getApiKey() + ":" + System.currentTimeMillis();

    String base64 = Base64.encodeToString(txt.getBytes(), Base64.NO_WRAP);

    return config.getSdkName() + ":" + base64;
  }
}
