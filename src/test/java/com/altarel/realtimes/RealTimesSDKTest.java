/*
 * Tests that RealTimesSDK.initialize refuses keys and bad arguments. A correctly shaped
 * certificate signed by a freshly generated key fails with InvalidSDKKeyException, as does
 * arbitrary text. After those refusals, the Curator and StoryBuilder constructors throw the same
 * exception. A null context, an Activity instead of the Application, and an empty key fail with
 * IllegalArgumentException.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

/** Job 1: the key check stays in force; no key can pass the shipped placeholder. */
@RunWith(RobolectricTestRunner.class)
public class RealTimesSDKTest {

    /** A certificate in the expected form (signature, then "{id:..,v:..,e:MMDDYY}"), signed by a throw-away key. */
    private static String certificate() throws Exception {
        // Each run makes a new 1024-bit RSA pair, so the signature comes from a key made only for
        // this run.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        PrivateKey throwAway = generator.generateKeyPair().getPrivate();
        byte[] payload = "{id:PublicSDK,v:1,e:123199}".getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(throwAway);
        signature.update(payload);
        byte[] signed = signature.sign();
        // The signature bytes go first and the payload after, in one array, encoded as Base64
        // without line breaks.
        byte[] certificate = new byte[signed.length + payload.length];
        System.arraycopy(signed, 0, certificate, 0, signed.length);
        System.arraycopy(payload, 0, certificate, signed.length, payload.length);
        return Base64.encodeToString(certificate, Base64.NO_WRAP);
    }

    @Test
    public void initializeRejectsEveryKeyAndGuardsTheApi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String key = certificate();
        assertThrows(InvalidSDKKeyException.class, () -> RealTimesSDK.initialize(app, key));
        assertThrows(InvalidSDKKeyException.class, () -> RealTimesSDK.initialize(app, "not a certificate"));
        // without a valid key the guarded entry points refuse
        assertThrows(InvalidSDKKeyException.class, () -> new Curator(app));
        assertThrows(InvalidSDKKeyException.class, () -> new StoryBuilder(app));
    }

    @Test
    public void initializeRejectsWrongContextAndEmptyKey() {
        // The activity is created but not set up; only its type matters for the argument check.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertThrows(IllegalArgumentException.class, () -> RealTimesSDK.initialize(null, "k"));
        assertThrows(IllegalArgumentException.class, () -> RealTimesSDK.initialize(activity, "k"));
        assertThrows(IllegalArgumentException.class, () -> RealTimesSDK.initialize(RuntimeEnvironment.getApplication(), ""));
    }
}
