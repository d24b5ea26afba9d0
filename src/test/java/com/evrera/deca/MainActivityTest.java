/*
 * Runs MainActivity under Robolectric against a local HTTPS portal that serves files from a
 * temporary folder, and checks how the DecaPdf plugin answers open calls and which activity it
 * starts. Before each test, start launches the portal, registers a WebView package and builds the
 * activity; stop shuts the portal down after each test. The open helper posts a bridge message and
 * then idles the main looper until the last evaluated JavaScript mentions that call's id. Tests
 * then read the answer text, the next started intent and the deca-pdf cache folder.
 */
package com.evrera.deca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;
import portal.Portal;

/**
 * Registers the nested shadow, so ServiceWorkerController.getInstance returns the fake controller
 * defined below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceServiceWorkers.class)
public class MainActivityTest {
    /**
     * The token is also the file name the portal looks up, so a test makes the document available
     * by writing a file with this name into the served folder.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";
    private static final String PDF_URL = "https://docs.portal.example/view.php?t=" + TOKEN;

    /** The device WebView's service worker controller, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class DeviceServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The settings getter gives null and the client setter ignores its argument.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test starts
     * with no documents.
     */
    @Rule public TemporaryFolder served = new TemporaryFolder();
    private HttpsServer portal;
    private MainActivity activity;
    private WebView webView;
    /**
     * Counts bridge calls so each gets its own callback id: call1 for the first call in a test,
     * then call2.
     */
    private int calls;

    @Before
    public void start() throws Exception {
        portal = Portal.start(served.getRoot().toPath());
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0";
        // Registered before buildActivity, so the activity already sees this package during setup.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @After
    public void stop() {
        portal.stop(0);
    }

    /** Calls DecaPdf.open as the page does and returns the bridge's answer to the page. */
    private String open(String url) throws Exception {
        String id = "call" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
                + id + "\",\"pluginId\":\"DecaPdf\",\"methodName\":\"open\",\"options\":{\"url\":\"" + url + "\"}}");
        // Polls up to 500 times with a 20 ms sleep between idles, roughly ten seconds, so results
        // posted from other threads can reach the WebView.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Matching on the id skips scripts that belong to earlier calls.
            if (js != null && js.contains(id)) {
                return js;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void startsBridgeOnBundledPageWithPlugin() {
        assertEquals("https://localhost", webView.getUrl());
        assertNotNull(activity.getBridge().getPlugin("DecaPdf"));
    }

    // One method: FileProvider keeps its roots across tests in one JVM.
    @Test
    public void opensServedPdfInViewerOrElseInBrowser() throws Exception {
        // The body holds only the PDF header, which the test expects to be accepted as a PDF.
        Files.writeString(served.getRoot().toPath().resolve(TOKEN), "%PDF-1.4");
        assertTrue(open(PDF_URL).contains("\"success\":true"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // assertEquals on the flags means the read grant is the only flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags());
        assertTrue(viewer.getDataString().startsWith("content://com.evrera.deca.fileprovider/"));
        File[] cached = new File(activity.getCacheDir(), "deca-pdf").listFiles();
        // The downloaded body is expected to be stored as a file in the deca-pdf cache folder.
        assertEquals("%PDF-1.4", Files.readString(cached[0].toPath()));

        // From here on, startActivity throws when no activity resolves the intent. No PDF viewer
        // is registered, so only the https browser added below can handle the second open.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, https);
        assertTrue(open(PDF_URL).contains("\"success\":true"));
        // The fallback opens the original portal URL, not the cached copy.
        assertEquals(PDF_URL, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rejectsBadUrlMissingDocumentAndNonPdfBody() throws Exception {
        // The three calls show, in order, an invalid-URL error, a missing document (the portal
        // answers 404) and a non-PDF body, each identified by its Spanish message.
        assertTrue(open(PDF_URL.toUpperCase()).contains("URL de PDF no válida"));
        assertTrue(open(PDF_URL).contains("El documento no está disponible"));
        Files.writeString(served.getRoot().toPath().resolve(TOKEN), "<html>");
        assertTrue(open(PDF_URL).contains("El archivo descargado no es un PDF válido"));
        // None of these failures may leave a file in the cache or start an activity.
        assertEquals(0, new File(activity.getCacheDir(), "deca-pdf").list().length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
