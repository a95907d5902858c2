/*
 * Checks a local login and enforces a lockout after repeated failures. Callers supply and store
 * failures and lockedUntil through the public fields and constructor. The password is stretched
 * with PBKDF2 and compared with a fixed digest, and the email must match a fixed address.
 */
package com.syderix.livekit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class LoginGate {
    public int failures; public long lockedUntil;
    /**
     * Negative inputs are clamped to zero.
     */
    public LoginGate(int failures, long lockedUntil){ this.failures = Math.max(0, failures); this.lockedUntil = Math.max(0, lockedUntil); }
    public boolean authenticate(String email, char[] password, long now) throws Exception {
        // While locked, it returns false without deriving a key or counting a failure.
        if(now < lockedUntil) return false;
        // An expired lock resets the count; for example, failing at now=1000 with four failures
        // locks until 31000, and a call at 31000 starts fresh.
        if(lockedUntil != 0) { failures = 0; lockedUntil = 0; }
        // The spec keeps its own copy of the password, and clearPassword in finally wipes that
        // copy even if derivation throws; the caller's array is not cleared here.
        PBEKeySpec spec = new PBEKeySpec(password, "syderix-personal-local-v1".getBytes(StandardCharsets.UTF_8), 210000, 256);
        byte[] digest; try { digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
        // Each two hex characters become one byte, giving 32 bytes to match the 256-bit key
        // length.
        byte[] encoded=new byte[32]; for(int i=0;i<encoded.length;i++) encoded[i]=(byte)Integer.parseInt("bb0039bc864648654f4009e4f4b1f3333b73fb63cbdf2c4e83b18dd61615e577".substring(i*2,i*2+2),16);
        // MessageDigest.isEqual compares the digests in time that does not depend on where they
        // first differ; the email is trimmed and lowercased before comparison.
        boolean ok=MessageDigest.isEqual(digest,encoded) && email!=null && email.trim().toLowerCase(Locale.ROOT).equals("admin@example.com");
        Arrays.fill(digest,(byte)0);
        if(ok){ failures=0; lockedUntil=0; return true; }
        // five failed attempts lock the gate for 30 seconds
        failures++; if(failures >= 5) lockedUntil = now + 30000; return false;
    }
}
