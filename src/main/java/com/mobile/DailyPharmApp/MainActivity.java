/*
 * Hosts one full-screen WebView that loads a fixed site and draws edge to edge, with the
 * system-bar insets applied as margins. onCreate sets up the window, the WebView settings, a
 * navigation client, a chrome client and a JavaScript bridge, all before the first load. The
 * navigation client decides for each link whether it stays in the WebView or goes to another app.
 * The chrome client sends file-picker requests through startActivityForResult, and
 * onActivityResult answers them; the two share the pending callback in mFilePathCallback. Back
 * presses walk WebView history, and a home page needs a second press to exit.
 */
package com.mobile.DailyPharmApp;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class MainActivity extends AppCompatActivity {
    static final String TAG = "MainWVActivity";

    private WebView browser;
    private Handler myHandler;
    private GlobalApplication globalApplication;
    /**
     * Pending file-chooser callback. onShowFileChooser sets it and it is cleared once a value is
     * sent, so at most one is held at a time.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Request code that links the picker launched in onShowFileChooser to its result here; results
     * with any other code go to the superclass.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Time in milliseconds of the last back press on a home page. At 0 the elapsed time equals the
     * current epoch time, so the first press always falls outside the two-second window.
     */
    private long backBtnTime = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // With no pending callback there is nothing to answer, so the result falls through to
            // the default handling.
            if (null == mFilePathCallback) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri[] results = null;

            // A result is sent only when the picker returns OK with a data URI or, for several
            // files, clip data; every other outcome sends null.
            if (resultCode == RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
                // Clip data is read after the data string and replaces that result, so when both
                // are present the clip items win. For example, two picked files give a two-element
                // array even if getDataString is also set.
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
            }
            mFilePathCallback.onReceiveValue(results);
            // Cleared so a later chooser request never calls a callback that has already been
            // answered.
            mFilePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Enable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        Window window = getWindow();

        // Configure transparent system bars for the edge-to-edge layout
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Status and navigation colours only apply while the translucent flags are off and
        // system-bar backgrounds are drawn, which is why these flags change before the colours are
        // set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The divider colour setter exists only from API 29, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarDividerColor(Color.TRANSPARENT);
        }

        WindowInsetsControllerCompat windowInsetsController = 
            WindowCompat.getInsetsController(window, window.getDecorView());
        
        if (windowInsetsController != null) {
            // Light status bar (dark icons)
            windowInsetsController.setAppearanceLightStatusBars(true);
            // Light navigation bar (dark icons)
            windowInsetsController.setAppearanceLightNavigationBars(true);
        }

        setContentView(R.layout.activity_main);

        // The cast is guarded so that a different Application class only logs. globalApplication
        // then stays null, and onResume and clearReferences skip registration.
        if (getApplication() instanceof GlobalApplication) {
            globalApplication = (GlobalApplication) getApplication();
        } else {
            Log.w(TAG, "GlobalApplication instance not found. Check AndroidManifest.xml and Application class implementation.");
        }

        // Main-thread handler used by onCloseWindow to post navigation; onDestroy removes its
        // pending work.
        myHandler = new Handler(Looper.getMainLooper());
        browser = findViewById(R.id.webView);

        // Keep the WebView clear of the system bars by applying their insets as margins
        ViewCompat.setOnApplyWindowInsetsListener(browser, (v, windowInsets) -> {
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            
            Log.d(TAG, "SystemBarInsets - Top: " + systemBarsInsets.top + 
                  ", Bottom: " + systemBarsInsets.bottom + 
                  ", Left: " + systemBarsInsets.left + 
                  ", Right: " + systemBarsInsets.right);
            // For example, a top inset of 63 and a bottom inset of 48 become top and bottom
            // margins of 63 and 48, so the page sits between the bars. Because the listener
            // returns CONSUMED, views below this one receive no insets.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;
                mlp.setMargins(systemBarsInsets.left, systemBarsInsets.top, 
                              systemBarsInsets.right, systemBarsInsets.bottom);
                v.setLayoutParams(mlp);
            } else {
                Log.w(TAG, "WebView LayoutParams are not an instance of MarginLayoutParams. Margin not applied.");
            }
            
            // Return CONSUMED to prevent further processing
            return WindowInsetsCompat.CONSUMED;
        });

        WebSettings webSettings = browser.getSettings();

        // Appends a marker to the default user agent so the site can recognise requests that come
        // from this app.
        webSettings.setUserAgentString( webSettings.getUserAgentString() + " DailyAdro" ); 

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);

        // Clearing history and form data, together with LOAD_NO_CACHE, makes each launch fetch
        // pages from the network instead of the cache.
        browser.clearHistory();
        browser.clearFormData();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        browser.setWebViewClient(new MyWebViewClient());
        browser.setWebChromeClient(new MyWebChromeClient());

        // Exposes the bridge to page scripts under the global name AndroidApp; scripts can call
        // only its @JavascriptInterface methods.
        browser.addJavascriptInterface(new MyJavaScriptInterface(this), "AndroidApp");

        // Remote debugging of WebView content is turned on only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        browser.loadUrl("https://www.newsportal.example/");
    }

    @Override
    public void onBackPressed() {
        // getUrl is null before any page has loaded, so the default back behaviour applies then.
        if (browser == null || browser.getUrl() == null) {
            super.onBackPressed();
            return;
        }
        boolean isHomePage = false;
        String currentUrl = browser.getUrl();

        // The site root, its index.html and the mobile root over http or https count as home. The
        // index.html test uses contains, so a URL with a query string after it still matches.
        if (currentUrl.endsWith("newsportal.example/") || 
            currentUrl.endsWith("newsportal.example") ||
            currentUrl.contains("newsportal.example/index.html") ||
             currentUrl.equals("https://m.newsportal.example/") || 
             currentUrl.equals("http://m.newsportal.example/")) {
            isHomePage = true;
        }
        // A page that is not home goes back in history when it can. A home page never does, even
        // with history behind it, and a page that is not home with no history gets the default
        // back behaviour.
        if (browser.canGoBack() && !isHomePage) {
            browser.goBack();
        } else {
            if (isHomePage) {
                // A second press within two seconds exits
                long now = System.currentTimeMillis();
                long elapsed = now - backBtnTime;
                // For a press at time t, a second press at t+1500 gives 1500, which is 2000 or
                // less, so the activity finishes. A press at t+2500 instead resets backBtnTime and
                // shows the toast again. The check for a value of 0 or more rejects a clock that
                // has moved backwards.
                if (elapsed >= 0 && elapsed <= 2000) {
                    finish();
                } else {
                    backBtnTime = now;
                    Toast.makeText(this, "한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (globalApplication != null) {
            // Registers this activity as the current one with the application object;
            // clearReferences undoes it.
            globalApplication.setCurrentActivity(this);
        }
        if (browser != null) {
            browser.onResume();
            // resumeTimers restarts the JavaScript timers that pauseTimers stopped in onPause;
            // those calls affect every WebView in the process, not just this one.
            browser.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (browser != null) {
            browser.onPause();
            browser.pauseTimers();
        }
        clearReferences();
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Drops any go-back that onCloseWindow posted, so none runs after the browser is
            // destroyed and set to null.
            myHandler.removeCallbacksAndMessages(null);
        }

        if (browser != null) {
            // Loading stops, JavaScript is disabled and the clients are detached before destroy,
            // so no callback reaches the activity during teardown. Setting the field to null makes
            // the null checks in other methods skip it.
            browser.stopLoading();
            browser.getSettings().setJavaScriptEnabled(false);
            browser.setWebViewClient(null);
            browser.setWebChromeClient(null);
            browser.onPause();
            browser.removeAllViews();
            browser.destroy();
            browser = null;
        }
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences() {
        // Clears the entry only when it still points at this activity, so an activity that
        // registered later is left in place.
        if (globalApplication != null && equals(globalApplication.getCurrentActivity())) {
            globalApplication.setCurrentActivity(null);
        }
    }


    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both branches return true: external links go to an intent, and all other links are
            // loaded here by an explicit loadUrl call.
            String url = request.getUrl().toString();
            // These addresses and links that are not web pages (phone, mail, ...) are opened
            // outside the app; everything else stays in the WebView
            if ( !URLUtil.isNetworkUrl(url) && !URLUtil.isAboutUrl(url)
              || url.contains("recruit.newsportal.example")    || url.contains("realty.newsportal.example")
              || url.contains("newsportal-korea.example")       || url.contains("https://yakdamso.newsportal.example/")    
              || url.contains("newsportal.example/Users/SpecialReport/Medicine/")
              
              || url.contains("newsportal.example/Users/Event/issueEvent.html")
              || url.contains("newsportal.example/Users/index.html?DAILYPHARM_MOBILE=ok") 
              || url.contains("edu.newsportal.example")       
              || url.contains("newsportal.example/pharmpoint.html")
              || url.contains("newsportal.example/snsSend.html")  
              || url.contains("https://newsportal.example?view_mode=pc")
              || url.contains("https://newsportal.example/user/company/terms?section=2&view_mode=pc")
              || url.contains("https://newsportal.example/user/company/terms?section=3&view_mode=pc")
              || url.contains("newsportal.example/mobile/kakao/share")   
              || url.contains("newsportal.example/NewsReport.php")  
              || url.contains("https://play.google.com/store/apps/details?id=")  
              || url.contains("newsportal.example//Users/ADManager_2017/ADMamagerCountStat.html?ID=")
              || url.contains("newsportal.example/Users/ADManager_2017/ADMamagerCountStat.html?ID=")          
            ){
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               try {
                  startActivity(intent);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(MainActivity.this, "외부 브라우저를 실행할 수 없습니다.", Toast.LENGTH_SHORT).show();
                  Log.e(TAG, "ActivityNotFoundException: " + e.getMessage());
               }
               return true; 
            } else {
               view.loadUrl(url);
               return true;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only logs the error; how the failed page is shown is left to the WebView default.
            super.onReceivedError(view, request, error);
            Log.e(TAG, "WebView Error: " + error.getErrorCode() + " Description: " + error.getDescription() + " for URL: " + request.getUrl());
        }
    }

    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            // When a script closes a window, the WebView goes back one history step instead. That
            // step is posted to the main-thread handler, so it runs after this callback returns.
            super.onCloseWindow(window);
            if (myHandler != null && browser != null) {
                myHandler.post(() -> {
                    if (browser.canGoBack()) {
                        browser.goBack();
                    }
                });
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An earlier callback that is still waiting gets null first, so each callback receives
            // exactly one value before it is replaced.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            // createIntent builds a picker intent from the page's file-input settings, such as
            // accepted types and whether several files are allowed.
            Intent intent = fileChooserParams.createIntent();

            try {
                startActivityForResult(intent, FILECHOOSER_RESULTCODE);
                return true;
            } catch (ActivityNotFoundException e) {
                // If no picker can open, the callback is dropped and false is returned, so this
                // code never calls it.
                mFilePathCallback = null;
                Toast.makeText(MainActivity.this, "파일 선택기를 열 수 없습니다.", Toast.LENGTH_LONG).show();
                return false;
            }
        }

    }

    public class MyJavaScriptInterface {
        private Context mContext;
        /**
         * In this file the context is the activity, passed in from onCreate.
         */
        public MyJavaScriptInterface(Context context) { mContext = context; }
        @JavascriptInterface
        public String getAppVersionName() {
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                return pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("MyJavaScriptInterface", "Error getting app version name", e);
                return null;
            }
        }
        @JavascriptInterface
        public int getAppVersionCode() {
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                // Returns the integer versionCode, or 0 if the package lookup fails.
                return pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("MyJavaScriptInterface", "Error getting app version code", e);
                return 0;
            }
        }
        @JavascriptInterface
        public void openAppStore() {
            // Tries the store app's market: link first and falls back to the web store page when
            // no app handles that scheme.
            final String appPackageName = mContext.getPackageName();
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }
}
