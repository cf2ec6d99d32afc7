/*
 * Checks a Base64 SDK key whose first 128 bytes are an RSA signature over the remaining payload
 * bytes, verified as SHA256withRSA against a public key read from a raw resource. validate must
 * run first: it sets the valid flag, parses id, version and expiry into CertificateInfo and
 * resolves the partner id into KeyInfo. Trackers and reporters are handed out only once valid is
 * true, and configure passes the partner id to ConfigManager.
 */
package com.altarel.realtimes.sdksupport;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.InvalidSDKKeyException;
import com.altarel.realtimes.tracking.EventTracker;
import com.altarel.realtimes.tracking.TrackerPlugin;
import com.altarel.realtimes.tracking.providers.MixpanelReporter;
import com.altarel.realtimes.tracking.providers.PersistentEventTracker;
import com.altarel.util.AppEnvironment;
import com.altarel.util.IMPUtil;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public final class SDKKeyValidator extends KeyValidator {
    private Context context;
    private String certificate;
    private EventTracker tracker;
    private TrackerPlugin reporter;
    private CertificateInfo certificateInfo;
    private KeyInfo keyInfo;
    private boolean valid;

    /**
     * Valid starts false, so no tracker or reporter is created until validate succeeds.
     */
    public SDKKeyValidator(Context context, String certificate) {
        if (context == null || certificate == null || certificate.length() == 0) {
            throw new IllegalArgumentException("Context and certificate have to be provided");
        }

        this.context = context;
        this.certificate = certificate;
        this.certificateInfo = new CertificateInfo();
        this.valid = false;
    }

    @Override
    public EventTracker createTracker(Context context) {
        // A null result is not cached, so a call made after a later successful validate still
        // creates the tracker; the same holds for createReporter.
        if (tracker == null) {
            tracker = valid ? new PersistentEventTracker(context) : null;
        }

        return tracker;
    }

    @Override
    public TrackerPlugin createReporter(Context context) {
        if (reporter == null) {
            reporter = valid ? new MixpanelReporter(context, chooseEndpoint()) : null;
        }

        return reporter;
    }

    private String chooseEndpoint() {
        // Legacy mode takes the first entry of mixpanelTokens; otherwise it takes the last entry
        // of mixpanelTokenCopy.
        String[] mixpanelTokens = AppEnvironment.legacyVersion ? AppEnvironment.mixpanelTokens : AppEnvironment.mixpanelTokenCopy;

        return mixpanelTokens[AppEnvironment.legacyVersion ? 0 : mixpanelTokens.length - 1];
    }

    @Override
    public boolean validate() {
        try {
            // Any exception below, such as malformed Base64 or a missing expiry, is logged, and
            // valid keeps the last value assigned before it.
            byte[] certificate = Base64.decode(this.certificate, Base64.DEFAULT);

            byte[] signature = extractSignature(certificate);
            String key = extractPayload(certificate);

            // The && short-circuits, so a payload whose signature fails is never parsed into
            // CertificateInfo.
            valid = verifySignature(signature, key);
            valid = valid && certificateInfo.parseCertificate(key);

            // This is reached even for an expired key, since only a parsed expiry is needed; an
            // unknown id gives a null partner id instead of an exception.
            keyInfo = new KeyInfo(this.certificate, new Date(), getExpiry().getTime(), parsePartnerId(getCertificateId()));
        } catch (Exception e) {
            Log.e("SDKKeyValidator", "Could not validate your key. Error: " + e.getMessage());
        }

        return valid;
    }

    private boolean verifySignature(byte[] signature, String key) throws Exception {
        // Payload bytes are taken in the platform default charset, the same one extractPayload
        // used to build the String.
        Signature sig = Signature.getInstance("SHA256withRSA");

        sig.initVerify(loadPublicKey());
        sig.update(key.getBytes());

        return sig.verify(signature);
    }

    private String extractPayload(byte[] certificate) {
        // A decoded key shorter than 128 bytes makes copyOfRange throw, which validate catches.
        byte[] keyBytes = Arrays.copyOfRange(certificate, 128, certificate.length);

        return new String(keyBytes);
    }

    private byte[] extractSignature(byte[] certificate) {
        return Arrays.copyOf(certificate, 128);
    }

    private PublicKey loadPublicKey() throws Exception {
        InputStream stream = context.getResources().openRawResource(R.raw.publickey);
        byte[] buffer;
        try {
            buffer = new byte[stream.available()];
            stream.read(buffer);
        } finally {
            stream.close();
        }
        String key = new String(buffer);
        // Removing the PEM header and footer leaves the Base64 body that decodes to the bytes
        // X509EncodedKeySpec expects.
        key = key.replace("-----BEGIN PUBLIC KEY-----\n", "");
        key = key.replace("-----END PUBLIC KEY-----", "");

        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(key.getBytes(), Base64.DEFAULT)));

        return pub;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    private IMPUtil.ParentPartnerId parsePartnerId(String id) {
        // Any exception from fromName becomes null, which configure turns into
        // InvalidSDKKeyException.
        IMPUtil.ParentPartnerId e = null;

        try {
            e = IMPUtil.ParentPartnerId.fromName(id);
        } catch (Exception ex) {
            // Do nothing. Return null
        }

        return e;
    }

    public Calendar getExpiry() {
        return certificateInfo.expiry;
    }

    public String getCertificateId() {
        return certificateInfo.certificateId;
    }

    public IMPUtil.ParentPartnerId getPartnerId() {
        return keyInfo.partnerId;
    }

    @Override
    public void configure() {
        IMPUtil.ParentPartnerId pid = getPartnerId();

        // A key whose id maps to no known partner is rejected here, not in validate.
        if (pid == null) {
            throw new InvalidSDKKeyException("Unrecognized key");
        }

        ConfigManager.selectPartner(pid);
    }

    private static class KeyInfo {

        private final String key;
        private IMPUtil.ParentPartnerId partnerId;

        private KeyInfo(String key, Date issueDate, Date expirationDate, IMPUtil.ParentPartnerId partnerId) {
            super();

            this.key = key;
            this.partnerId = partnerId;

        }
    }

    private class CertificateInfo {
        private String certificateId;
        private int version;
        private Calendar expiry;

        CertificateInfo() {
        }

        private boolean parseCertificate(String cert) {
            boolean valid = false;

            try {
                // The first and last characters are dropped as delimiters, and the rest is split
                // on commas; unknown prefixes are ignored and a repeated prefix keeps its last
                // value.
                String[] tokens = cert.substring(1, cert.length()-1).split(",");

                for (String token: tokens) {
                    if (token.startsWith("id:")) {
                        certificateId = token.substring(3);
                    } else if (token.startsWith("v:")) {
                        version = Integer.valueOf(token.substring(2));
                    } else if (token.startsWith("e:")) {
                        expiry = parseDate(token.substring(2));
                    }
                }

                Date now = Calendar.getInstance().getTime();

                // A missing e: token leaves expiry null; the resulting NullPointerException is
                // caught, and the method returns false.
                valid = now.getTime() < expiry.getTime().getTime();
            } catch (Exception e) {
                Log.e("SDKKeyValidator", "Error retrieving data from certificate: " + e);
            }

            return valid;
        }

        private Calendar parseDate(String date) {
            // Six digits are read as two-digit month, day and year; 2000 is added to the year, and
            // the month is made zero-based for Calendar. The time of day stays at the moment of
            // parsing.
            int month = Integer.valueOf(date.substring(0, 2));
            int day = Integer.valueOf(date.substring(2, 4));
            int year = Integer.valueOf(date.substring(4, 6)) + 2000;
            Calendar expiryDate = Calendar.getInstance();

            expiryDate.set(year, month - 1, day);
            return expiryDate;
        }

    }
}
