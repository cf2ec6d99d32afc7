/*
 * Tests partner selection in ConfigManager, the preference store behind AppConfig, and how a
 * RealTimesSession reads a launch intent. Selecting a partner replaces the global configuration
 * and updates the session's partner. tearDown restores the host partner and resets the session,
 * because both are process-wide state shared by later tests. The launch tests build intents with
 * an options bundle and check the result codes and the configuration values they leave behind.
 */
package com.altarel.IMP.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.RealTimesSession;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.IMPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Job 2 (configuration and partner selection, from selectPartner on) and job 7 (the SDK session).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    @Before
    public void setUp() {
        // Configuration and preferences reach the app through ApplicationHolder, so the
        // application must be set before any of them run.
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // later tests run with the host's configuration
        ConfigManager.selectPartner(IMPUtil.ParentPartnerId.Gallavio);
        RealTimesSession.reset();
    }

    @Test
    public void selectPartnerSwitchesSessionAndConfiguration() {
        // the default configuration is the host's
        assertTrue(ConfigManager.createConfig(IMPUtil.ParentPartnerId.fromName("gallavio")) instanceof GallavioConfiguration);
        assertTrue(ConfigManager.getConfig().canSaveStoryToLocalDb());

        ConfigManager.selectPartner(IMPUtil.ParentPartnerId.Claro);
        AppConfig config = ConfigManager.getConfig();
        assertTrue(config instanceof ClaroConfig);
        // Selecting a partner also changes the session's partner id string, not only the
        // configuration.
        assertEquals("Claro", RealTimesSession.getInstance().getPartnerIdString());
        assertFalse(config.canSaveStoryToLocalDb());
        assertTrue(config.isExportAllowed());
        // the partner's storage locations resolve under the app directory
        File images = config.resolveDownloadedImageDir(true);
        // The image directory is the app directory plus RTSDK/Images.
        assertEquals(new File(ApplicationHolder.getInstance().getAppDirectory(), "RTSDK/Images"), images);

        ConfigManager.selectPartner(IMPUtil.ParentPartnerId.Verizon);
        // Other partners may share one configuration class, so a partner does not always map to a
        // class of its own.
        assertTrue(ConfigManager.getConfig() instanceof StandaloneConfiguration);
        // A null partner is accepted and gives the DefaultConfig.
        ConfigManager.selectPartner(null);
        assertTrue(ConfigManager.getConfig() instanceof DefaultConfig);
    }

    @Test
    public void preferenceStoreKeepsValuesAcrossTypes() {
        AppConfig.putStringList("requested", Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("a", "b"), AppConfig.getStringList("requested"));
        AppConfig.removePreference("requested");
        // A removed list reads back as an empty list, not null.
        assertEquals(Collections.emptyList(), AppConfig.getStringList("requested"));

        // an int stored through putInt reads back through getLong, as the bitrate cache does
        Device.setMaxBitrate(128, 3000);
        assertEquals(3000L, AppConfig.getLong("max_bitrate_for_device_type_128", 0));

        // getSubscriberId reads the value stored under this key.
        AppConfig.setValue("SDK_Caller.subscriber.id", "42");
        assertEquals("42", AppConfig.getSubscriberId());
    }

    @Test
    public void launchIntentOptionsGoIntoTheConfiguration() {
        // Resets first so that a partner or options left by an earlier test cannot leak into this
        // session.
        RealTimesSession.reset();
        RealTimesSession session = RealTimesSession.getInstance();
        session.setPartnerId(IMPUtil.ParentPartnerId.Gallavio);
        Bundle options = new Bundle();
        options.putBoolean("option_story_auto_play_mode", false);
        options.putInt("option_player_watermark_drawable_id", 77);
        options.putString("option_subscriber_id", "sub");
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("realtimes://play/from_sdk"));
        intent.putExtra("SDK_VERSION", "1.0");
        intent.putExtra("optionsBundle", options);

        // A null result means the intent was accepted; any other value is a refusal code.
        assertNull(session.parseLaunchIntent(intent, null));
        AppConfig config = ConfigManager.getConfig();
        assertFalse(config.isAutoStartEnabled());
        assertEquals(77, config.getCustomWatermarkDrawableResId());
        assertTrue(config.isWatermarkEnabled());
        // The session key joins the partner name and the subscriber id from the options with a
        // semicolon.
        assertEquals("Gallavio;sub", session.getSessionKey());

        // The result intent is built after a successful parse and carries RESULT_OK under the
        // resultCode extra.
        Intent result = session.buildPhotosResultIntent();
        assertEquals("com.altarel.RealPlayerCloud.EXT_INVOCATION_END", result.getAction());
        assertEquals(Activity.RESULT_OK, result.getIntExtra("resultCode", -1));

        // a foreign URI is refused with code 2, a missing options bundle with 5
        assertEquals(Integer.valueOf(2), session.parseLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://x/")), null));
        // The same intent as before, without its options, gives 5, so the options bundle is
        // checked after the URI.
        intent.removeExtra("optionsBundle");
        assertEquals(Integer.valueOf(5), session.parseLaunchIntent(intent, null));
    }

    @Test
    public void launchIntentWithoutAUriIsRefusedWithCodeTwo() {
        RealTimesSession.reset();
        // handleIntent is called with no URI at all and still returns code 2 instead of throwing.
        assertEquals(Integer.valueOf(2), RealTimesSession.getInstance().handleIntent(new Intent(Intent.ACTION_MAIN), null));
    }
}
