/*
 * Checks that once the camera screen is set up, an uncaught exception stores "2" under
 * prefcameraOption and posts a report to CrashReceiver. It covers two cases: a background thread,
 * and the UI thread under a StrictMode policy that kills on network use. Requests reach the
 * loopback receiver through the http proxy properties. The SecurityManager turns System.exit into
 * a SecurityException so the test JVM survives. Every global it changes is restored in finally,
 * before the asserts.
 */
package com.fenbelix.screnn.english.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dalvik.system.BlockGuard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.CrashReceiver;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionIsStoredAndReportedToTheServer() throws Exception {
        List<String> reports = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back for the proxy setting.
        HttpServer receiver = CrashReceiver.start(0, reports::add);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager securityManager = System.getSecurityManager();
        StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(receiver.getAddress().getPort()));
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            // Running BlockGuard's network check on every connect makes a connection from the UI
            // thread fail under the policy set below, as it would on the device.
            @Override
            public void checkConnect(String host, int port) {
                BlockGuard.getThreadPolicy().onNetwork();
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The default handler called further down is the one in place after this setup.
            Robolectric.buildActivity(AndroidCameraSingle.class, new Intent().putExtra("imgpath", "page.jpg")).setup();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("page lost", new IOException("disk full"));
            });
            thread.start();
            // Joining waits for the background thread's handler to finish before the UI-thread
            // case begins.
            thread.join();
            // The UI thread, where the device refuses network calls (target SDK 22).
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeathOnNetwork().build());
            try {
                // The handler is called directly, because throwing on this thread would end the
                // test itself. The catch swallows the exit that checkExit turns into a
                // SecurityException.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("tap lost"));
            } catch (SecurityException exit) {
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
            System.setSecurityManager(securityManager);
            Thread.setDefaultUncaughtExceptionHandler(handler);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            receiver.stop(0);
        }
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("prefcameraOption", null));
        // Both crashes must be reported in order, including the one on the UI thread where the
        // network is refused.
        assertEquals(2, reports.size());
        String report = reports.get(0);
        assertTrue(report, report.startsWith("AppName=OCRFCAMERA&Version=1.0&CrashLog=java.lang.IllegalStateException: page lost\n"));
        // The cause chain is expected to appear under its own "Cause" header after the top
        // exception.
        assertTrue(report, report.contains("--------- Cause ---------\n\njava.io.IOException: disk full\n"));
        assertTrue(reports.get(1), reports.get(1).contains("CrashLog=java.lang.IllegalStateException: tap lost\n"));
    }
}
