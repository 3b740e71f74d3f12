/*
 * Robolectric tests that build MainActivity through its full setup and then drive its WebView
 * clients, back handling, file chooser, script bridge and lifecycle through shadows. Each test
 * checks the intents started, toasts shown, URLs loaded and log lines written as a result. JUnit
 * makes a new instance per test, so the field initialisers give every test a fresh activity and
 * WebView, and no history or started intent carries across tests. The request helper and
 * showFileChooser build the platform objects that the clients need as arguments. Several tests
 * turn on checkActivities midway, so that starting an intent nothing resolves throws, which
 * exercises the failure toasts.
 */
package com.mobile.DailyPharmApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load first; back handling treats it as the home page.
     */
    private static final String HOME = "https://www.newsportal.example/";

    private final GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
    /**
     * setup() drives create, start and resume, so every test begins with a resumed activity whose
     * WebView already has its clients installed.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.findViewById(R.id.webView);
    private final ShadowWebView shadowWebView = shadowOf(webView);

    /**
     * Builds a WebResourceRequest from a dynamic proxy: methods returning boolean answer false,
     * and every other method returns the parsed Uri, so getUrl() yields the given URL.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : Uri.parse(url));
    }

    /**
     * Calls the installed chrome client with params for a single open of any file type and returns
     * whether the client accepted the request; createIntent supplies the GET_CONTENT intent the
     * client can launch.
     */
    private boolean showFileChooser(ValueCallback<Uri[]> callback) {
        return shadowWebView.getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
    }

    @Test
    public void startsFromTheLauncherAndLoadsTheHomePage() throws Exception {
        // Starts from the package's launcher intent rather than MainActivity directly, so the
        // manifest's launcher entry is what is checked.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity started = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        WebView view = started.findViewById(R.id.webView);
        WebSettings settings = view.getSettings();
        // Printed for diagnostics only; nothing here is asserted.
        System.out.println("Started " + started.getClass().getName() + " in " + started.getApplication().getClass().getName()
                + ": loaded " + shadowOf(view).getLastLoadedUrl() + " as \"" + settings.getUserAgentString() + "\"");

        assertTrue(started instanceof MainActivity);
        assertFalse(((MainActivity) started).getSupportActionBar().isShowing());
        assertEquals(Color.TRANSPARENT, started.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, started.getWindow().getNavigationBarColor());
        assertTrue(WindowCompat.getInsetsController(started.getWindow(), view).isAppearanceLightStatusBars());
        // All four settings must be on for this to pass.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled()
                && settings.getJavaScriptCanOpenWindowsAutomatically() && settings.getAllowFileAccess());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // The app's marker must sit at the end of whatever default user agent the WebView had.
        assertTrue(settings.getUserAgentString().endsWith(" DailyAdro"));
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void systemBarInsetsBecomeTheWebViewMargins() {
        // Insets.of takes left, top, right, bottom, so 1, 2, 3, 4 should land unchanged on the
        // matching margins.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build();
        ViewCompat.dispatchApplyWindowInsets(webView, insets);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertArrayEquals(new int[]{1, 2, 3, 4},
                new int[]{margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin});
    }

    @Test
    public void listedLinksLeaveTheAppAndOthersLoadInTheWebView() {
        // A host the activity lists as external: the client returns true and starts an ACTION_VIEW
        // intent instead of loading the URL.
        String outside = "https://recruit.newsportal.example/job/1";
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request(outside)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(outside, intent.getDataString());

        // A same-site URL is also overridden, but loaded into the WebView directly, and no intent
        // is started.
        String inside = "https://www.newsportal.example/news/1";
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request(inside)));
        assertEquals(inside, shadowWebView.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A tel: link goes out as an intent while the WebView stays on the previous page, so the
        // last loaded URL is still the news page.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request("tel:0212345678")));
        assertEquals(inside, shadowWebView.getLastLoadedUrl());
        assertEquals("tel:0212345678", shadowOf(activity).getNextStartedActivity().getDataString());

        // From here on, starting an intent no activity resolves throws; the external URL now
        // fails, and the activity shows a toast instead of crashing.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request(outside)));
        assertEquals("외부 브라우저를 실행할 수 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnTheHomePageExitsOnASecondPressWithinTwoSeconds() {
        // A fresh activity has no back history, so it counts as being on the home page; the first
        // press only shows the exit hint toast.
        activity.onBackPressed();
        assertEquals("한번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A second press straight after the first falls inside the exit window and finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAwayFromTheHomePageStepsBackInTheWebView() {
        // Two history entries mean going back is possible, so back should return to HOME rather
        // than show the exit toast.
        shadowWebView.pushEntryToHistory(HOME);
        shadowWebView.pushEntryToHistory("https://www.newsportal.example/news/1");
        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPageClosingItsWindowStepsBackOnTheMainLooper() {
        shadowWebView.pushEntryToHistory(HOME);
        shadowWebView.pushEntryToHistory("https://www.newsportal.example/news/1");
        // The close request is posted to the main looper, so goBack has not run yet; it runs only
        // once the looper is idled.
        shadowWebView.getWebChromeClient().onCloseWindow(webView);
        assertEquals(0, shadowWebView.getGoBackInvocations());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, webView.getUrl());
    }

    @Test
    public void fileUploadAnswersEachRequestOnce() {
        Uri[][] first = new Uri[1][];
        boolean[] firstAnswered = new boolean[1];
        // Opening a second chooser while the first is pending answers the first with null, so the
        // page's earlier callback never stays unanswered.
        assertTrue(showFileChooser(value -> { first[0] = value; firstAnswered[0] = true; }));
        Uri[][] second = new Uri[1][];
        assertTrue(showFileChooser(value -> second[0] = value));
        assertTrue(firstAnswered[0]);
        assertNull(first[0]);

        Uri picked = Uri.parse("content://media/1");
        // The first chooser intent is also used to deliver the later results; it identifies the
        // request the activity started for a result.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A single picked file comes back as getData and is passed on as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, second[0]);

        Intent several = new Intent();
        // Several files come back as ClipData and are passed on in clip order: media/1, then
        // media/2.
        several.setClipData(ClipData.newRawUri("files", picked));
        several.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/2")));
        assertTrue(showFileChooser(value -> second[0] = value));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{picked, Uri.parse("content://media/2")}, second[0]);

        boolean[] cancelled = new boolean[1];
        assertTrue(showFileChooser(value -> cancelled[0] = value == null));
        // A cancelled pick with no data answers the callback with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled[0]);

        shadowOf(app).checkActivities(true);
        // With no activity able to handle the chooser intent, the client returns false and the
        // callback is never invoked.
        assertFalse(showFileChooser(value -> { throw new AssertionError("answered"); }));
        assertEquals("파일 선택기를 열 수 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scriptBridgeGivesTheVersionAndOpensTheStore() {
        // The bridge is registered on the WebView under the name AndroidApp; the version values
        // come from the app's build.
        MainActivity.MyJavaScriptInterface bridge = (MainActivity.MyJavaScriptInterface) shadowWebView.getJavascriptInterface("AndroidApp");
        assertEquals("1.0", bridge.getAppVersionName());
        assertEquals(1, bridge.getAppVersionCode());

        // Without activity checking, the market: URI is tried first and succeeds.
        bridge.openAppStore();
        assertEquals("market://details?id=com.mobile.DailyPharmApp", shadowOf(activity).getNextStartedActivity().getDataString());

        String storePage = "https://play.google.com/store/apps/details?id=com.mobile.DailyPharmApp";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), browser);
        shadowOf(app).checkActivities(true);
        // With checking on, the market: intent throws, so openAppStore falls back to the https
        // store page, which now resolves.
        bridge.openAppStore();
        assertEquals(storePage, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pauseResumeAndDestroyReachTheWebView() {
        controller.pause();
        assertTrue(shadowWebView.wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowWebView.wasOnResumeCalled());
        // Destroy must both destroy the WebView and detach both of its clients, which the two null
        // checks confirm.
        controller.pause().stop().destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
        assertNull(shadowWebView.getWebViewClient());
        assertNull(shadowWebView.getWebChromeClient());
    }

    @Test
    public void theResumedScreenIsTheCurrentActivity() {
        // The activity registers itself on resume and clears the reference on pause, so the app
        // only ever points at the resumed screen.
        assertSame(activity, app.getCurrentActivity());
        controller.pause();
        assertNull(app.getCurrentActivity());
        controller.resume();
        assertSame(activity, app.getCurrentActivity());
        controller.pause().stop().destroy();
        assertNull(app.getCurrentActivity());
    }

    @Test
    public void loadErrorsAreLogged() {
        // The error's code and description are passed straight through into the log line along
        // with the request URL.
        shadowWebView.getWebViewClient().onReceivedError(webView, request("https://www.newsportal.example/x"), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // The log line must match exactly, including the error code, description and URL in this
        // order under MainActivity.TAG.
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(log -> log.msg.equals(
                "WebView Error: -2 Description: net::ERR_NAME_NOT_RESOLVED for URL: https://www.newsportal.example/x")));
    }
}
