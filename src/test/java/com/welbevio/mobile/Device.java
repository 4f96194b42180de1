/*
 * Stands in for the device, on the host's side: what a device knows and Robolectric does not. The
 * installed app's signing certificate, an archive's v1 signing certificates as JarFile verifies
 * them, and the bytes written into an installer session.
 */
package com.welbevio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Its members are static, so certificates and recorded bytes live across tests in one JVM; callers
 * set or reset them before each test.
 */
final class Device {
    /** What the app wrote into installer sessions. */
    static final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /**
     * Reads a PKCS12 key store from a path relative to the working directory. It returns the
     * alias's certificate encoding wrapped as a Signature, the form PackageInfo.signatures holds.
     */
    static Signature certificate(String keyStore, String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        return new Signature(store.getCertificate(alias).getEncoded());
    }

    static void signInstalledApp(Signature certificate) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // Replaces the signatures of the app's own package, which the update flow compares against
        // the archive's signers.
        shadowOf(packages).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[] {certificate};
    }

    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ArchiveSigners extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // The parent is asked without flags; signatures are added here only when the caller
            // asked for GET_SIGNATURES.
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
            try (JarFile jar = new JarFile(path)) {
                JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
                // JarFile checks an entry's signature only after the entry has been read to the
                // end; until then getCodeSigners gives null.
                jar.getInputStream(manifest).readAllBytes();
                CodeSigner[] signers = manifest.getCodeSigners();
                // An unsigned manifest yields the info with no signatures set.
                if (signers == null) return info;
                info.signatures = new Signature[signers.length];
                for (int i = 0; i < signers.length; i++)
                    info.signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
                return info;
            } catch (Exception e) {
                // Any failure opening or verifying the archive reports it as unparsable, with
                // null.
                return null;
            }
        }
    }

    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            OutputStream session = super.openWrite(name, offset, length);
            // All writes go into the shared written buffer rather than the session stream. Closing
            // closes only the session stream and leaves written open to hold bytes for the
            // assertion.
            return new FilterOutputStream(written) {
                @Override
                public void close() throws IOException {
                    session.close();
                }
            };
        }
    }
}
