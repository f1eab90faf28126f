/*
 * Makes a SigningInfo built by APK parsing report its parsed signers. Ones given signers through
 * the shadow, such as the installed app's signer A, keep answering those.
 */
package com.valledor.mechanization.updates;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;

/** Host gap: a SigningInfo with no signers set through its shadow answers the parsed ones. */
@Implements(SigningInfo.class)
public class ShadowApkSigningInfo extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        // Null from the shadow means no signers were set there, so the result falls back to the
        // real object's signing details.
        return set != null ? set : real.getSigningDetails().getSignatures();
    }
}
