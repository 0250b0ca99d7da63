/*
 * Shows a web portal in a full-screen WebView behind an animated splash screen, after first asking
 * a version-check service whether an update is needed. onCreate reads the installed version,
 * builds the views and animations and configures the WebView, then sends an asynchronous OkHttp
 * request. The answer either opens an update dialog or calls proceedToLoadWebView, and network,
 * HTTP-status and parse errors in the check also fall through to loading the page. WebViewClient
 * callbacks set the shared flags hasMainFrameError and isPageLoaded, which decide whether the
 * splash fades into the page or an inflated error overlay replaces both. The overlay's retry
 * button and the page's JavaScript bridge both lead to retryConnection.
 */
package ir.quadaza.atlastamin_customer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions for the camera; onRequestPermissionsResult acts
     * only on results that carry this value.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 101;
    private static final String TAG = "MainActivity";
    /**
     * The WebView's pending permission request, held while the system camera prompt is open and
     * then granted or denied in onRequestPermissionsResult.
     */
    private PermissionRequest mPermissionRequest;

    /**
     * Filled by getAppVersionInfo before anything else runs; sent as a query parameter and header
     * and shown in the update dialog.
     */
    private String currentVersion;
    private int currentVersionCode;

    private static final String VERSION_CHECK_URL = "https://services.customer-portal.example/AppServices/CustomerApp.asmx/VersionCheck";
    private Dialog updateDialog;

    private FrameLayout rootContainer;
    private WebView webView;
    private LinearLayout loadingLayout;
    private ImageView logoImage;
    private TextView appTitle;
    private TextView appSubtitle;
    private TextView loadingStatusText;
    private ProgressBar horizontalProgress;
    private ProgressBar loadingSpinner;
    private ProgressBar logoProgressRing;
    private View separator;

    private Animation rotateAnimation;
    private ValueAnimator progressAnimator;

    private View errorView;
    private FrameLayout errorOverlayContainer;

    /**
     * Set by main-frame load errors, SSL errors, 5xx responses and offline navigation. While it is
     * true, onPageFinished returns early, so a failed load never fades the splash into a broken
     * page. Only retryConnection clears it.
     */
    private boolean hasMainFrameError = false;
    /**
     * Becomes true on the first onPageFinished that runs while the splash is visible. The delayed
     * progress-bar start and the legacy error callback both check it.
     */
    private boolean isPageLoaded = false;
    private final Handler networkHandler = new Handler();
    private boolean isFirstLoad = true;

    // فلگ برای جلوگیری از نمایش چندباره دیالگ
    private boolean isUpdateDialogShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first. The version-check URL, headers and update dialog all read
        // currentVersion and currentVersionCode.
        getAppVersionInfo();

        // Edge-to-Edge Implementation
        enableEdgeToEdge();

        // The layout must be inflated before initViews, because findViewById returns views only
        // from the content already set.
        setContentView(R.layout.activity_main);

        initViews();
        // Loaded before startLoadingAnimation, which starts this rotation on the logo.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);

        // تنظیم حالت اولیه برای انیمیشن ورود
        setInitialAlpha();

        // شروع انیمیشن‌های ورودی
        startLoadingAnimation();

        // The WebView is configured before the version check, whose callback may call loadUrl at
        // any time after it is enqueued.
        setupWebView();
        setupInsets();

        // بررسی نسخه و شروع بارگذاری
        checkVersionAndProceed();
    }

    private void getAppVersionInfo() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionName;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                currentVersionCode = (int) pInfo.getLongVersionCode();
            } else {
                currentVersionCode = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            currentVersion = "1.0.0.0";
            currentVersionCode = 1;
        }
    }

    private void initViews() {
        rootContainer = findViewById(R.id.rootContainer);
        webView = findViewById(R.id.webView);
        loadingLayout = findViewById(R.id.loadingLayout);
        logoImage = findViewById(R.id.logoImage);
        appTitle = findViewById(R.id.appTitle);
        appSubtitle = findViewById(R.id.appSubtitle);

        loadingStatusText = findViewById(R.id.loadingStatusText);
        horizontalProgress = findViewById(R.id.horizontalProgress);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        logoProgressRing = findViewById(R.id.logoProgressRing);
    }

    /**
     * Makes the splash views fully transparent so the fade-ins in startLoadingAnimation start from
     * invisible; it must run before that method.
     */
    private void setInitialAlpha() {
        logoImage.setAlpha(0f);
        appTitle.setAlpha(0f);
        appSubtitle.setAlpha(0f);
        loadingStatusText.setAlpha(0f);
        if (separator != null) {
            separator.setAlpha(0f);
        }
    }

    /**
     * Staggers 800 ms fade-ins with start delays of 0, 200, 400, 500 and 600 ms, so the status
     * text, which starts last, is fully shown at 1400 ms. After 1000 ms the progress bar and
     * spinner appear only if no page has finished loading yet; a page that loads within that
     * second skips them.
     */
    private void startLoadingAnimation() {
        logoProgressRing.setVisibility(View.GONE);

        // انیمیشن ورود لوگو
        ObjectAnimator logoFadeIn = ObjectAnimator.ofFloat(logoImage, "alpha", 0f, 1f);
        logoFadeIn.setDuration(800);
        logoFadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        logoFadeIn.start();

        // انیمیشن ورود عنوان
        ObjectAnimator titleFadeIn = ObjectAnimator.ofFloat(appTitle, "alpha", 0f, 1f);
        titleFadeIn.setDuration(800);
        titleFadeIn.setStartDelay(200);
        titleFadeIn.start();

        // انیمیشن ورود زیرعنوان
        ObjectAnimator subtitleFadeIn = ObjectAnimator.ofFloat(appSubtitle, "alpha", 0f, 1f);
        subtitleFadeIn.setDuration(800);
        subtitleFadeIn.setStartDelay(400);
        subtitleFadeIn.start();

        // انیمیشن ورود خط جدا کننده (اگر وجود دارد)
        if (separator != null) {
            ObjectAnimator separatorFadeIn = ObjectAnimator.ofFloat(separator, "alpha", 0f, 1f);
            separatorFadeIn.setDuration(800);
            separatorFadeIn.setStartDelay(500);
            separatorFadeIn.start();
        }

        // انیمیشن ورود متن وضعیت
        ObjectAnimator statusFadeIn = ObjectAnimator.ofFloat(loadingStatusText, "alpha", 0f, 1f);
        statusFadeIn.setDuration(800);
        statusFadeIn.setStartDelay(600);
        statusFadeIn.start();

        logoImage.startAnimation(rotateAnimation);

        new Handler().postDelayed(() -> {
            if (!isPageLoaded) {
                horizontalProgress.setVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.VISIBLE);
                logoProgressRing.setVisibility(View.GONE);
                startProgressAnimation();
            }
        }, 1000);
    }

    /**
     * Fakes progress from 0 to 90 over 10 seconds, about 9 points per second, stopping short of
     * 100 so that only onPageFinished shows a full bar. onProgressChanged writes to the same bar,
     * so the two sources interleave until onPageFinished cancels this animator.
     */
    private void startProgressAnimation() {
        progressAnimator = ValueAnimator.ofInt(0, 90);
        progressAnimator.setDuration(10000);
        progressAnimator.addUpdateListener(animation -> {
            if (horizontalProgress != null) {
                horizontalProgress.setProgress((Integer) animation.getAnimatedValue());
            }
        });
        progressAnimator.start();
    }

    private void checkVersionAndProceed() {
        loadingStatusText.setText("در حال بررسی نسخه جدید...");
        loadingStatusText.setVisibility(View.VISIBLE);

        try {
            String urlWithParams = VERSION_CHECK_URL +
                    "?currentVersion=" + currentVersion +
                    "&versionCode=" + currentVersionCode;

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(urlWithParams)
                    .get()
                    .addHeader("Accept", "application/json")
                    .addHeader("version_code", String.valueOf(currentVersionCode))
                    .addHeader("version_name", currentVersion)
                    .addHeader("x-api-key", "YOUR_API_KEY")
                    .addHeader("User-Agent", "ClubCustomerApp/" + currentVersion + " Android/" + Build.VERSION.RELEASE)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        loadingStatusText.setText("در حال اتصال به سرور...");
                        Toast.makeText(MainActivity.this, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show();
                        proceedToLoadWebView();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read as a string here on the background thread, before the
                    // status check, so the UI-thread lambda gets a plain string. Only the success
                    // branch uses it.
                    final String responseBody = response.body().string();

                    if (response.isSuccessful()) {
                        runOnUiThread(() -> {
                            handleVersionResponse(responseBody);
                        });
                    } else {
                        runOnUiThread(() -> {
                            loadingStatusText.setText("در حال اتصال به سرور...");
                            Toast.makeText(MainActivity.this,
                                    "خطا در دریافت اطلاعات (کد: " + response.code() + ")",
                                    Toast.LENGTH_SHORT).show();
                            proceedToLoadWebView();
                        });
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            proceedToLoadWebView();
        }
    }

    /**
     * Gson maps the JSON onto VersionResponse. An empty body makes fromJson return null, so
     * isUpdateExist throws, the catch runs and the page loads.
     */
    private void handleVersionResponse(String responseBody) {
        try {
            Gson gson = new Gson();
            VersionResponse versionResponse = gson.fromJson(responseBody, VersionResponse.class);

            if (versionResponse.isUpdateExist()) {
                showUpdateDialog(versionResponse);
            } else {
                proceedToLoadWebView();
            }
        } catch (Exception e) {
            e.printStackTrace();
            proceedToLoadWebView();
        }
    }

    /**
     * A required update makes the dialog non-cancelable and hides the cancel button, so no path
     * here calls proceedToLoadWebView and the page stays unloaded while the dialog is up. For an
     * optional update, the cancel button, back and an outside tap all load the page. If any of the
     * five views is missing, no dialog is shown.
     */
    private void showUpdateDialog(VersionResponse versionResponse) {
        // جلوگیری از نمایش چندباره دیالگ
        if (isUpdateDialogShowing) {
            return;
        }
        isUpdateDialogShowing = true;

        updateDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.dialog_update);
        updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        updateDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        updateDialog.setCancelable(!versionResponse.isUpdateRequired());
        updateDialog.setCanceledOnTouchOutside(!versionResponse.isUpdateRequired());
        // Back or an outside tap on an optional update acts as the cancel button.
        updateDialog.setOnCancelListener(d -> {
            isUpdateDialogShowing = false;
            proceedToLoadWebView();
        });

        // تنظیم اجزای دیالوگ
        TextView dialogTitle = updateDialog.findViewById(R.id.dialogTitle);
        TextView dialogVersion = updateDialog.findViewById(R.id.dialogVersion);
        TextView dialogDescription = updateDialog.findViewById(R.id.dialogDescription);
        Button updateButton = updateDialog.findViewById(R.id.updateButton);
        Button cancelButton = updateDialog.findViewById(R.id.cancelButton);

        if (dialogTitle != null && dialogVersion != null && dialogDescription != null &&
                updateButton != null && cancelButton != null) {

            if (versionResponse.isUpdateRequired()) {
                dialogTitle.setText(" انجام بروزرسانی اجباری است");
                dialogTitle.setTextColor(Color.parseColor("#DC143C")); // رنگ قرمز برای تأکید
            } else {
                dialogTitle.setText(" نسخه جدید نرم افزار موجود است");
                dialogTitle.setTextColor(Color.WHITE); // رنگ سفید برای حالت عادی
            }

            dialogVersion.setText("نسخه جدید: " + versionResponse.getLatestVersion() +
                    " | نسخه فعلی: " + currentVersion);

            // The description is rendered as HTML. API 24+ takes the mode flag; older versions use
            // the single-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dialogDescription.setText(android.text.Html.fromHtml(
                        versionResponse.getDescription(),
                        android.text.Html.FROM_HTML_MODE_LEGACY));
            } else {
                dialogDescription.setText(android.text.Html.fromHtml(versionResponse.getDescription()));
            }

            // در حالت اجباری، دکمه لغو نمایش داده نمی‌شود
            if (versionResponse.isUpdateRequired()) {
                cancelButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.VISIBLE);
                // dismiss() does not fire the OnCancelListener, so this button resets the flag and
                // loads the page itself, and the page is not loaded twice.
                cancelButton.setOnClickListener(v -> {
                    updateDialog.dismiss();
                    isUpdateDialogShowing = false;
                    proceedToLoadWebView();
                });
            }

            // Only the first download entry is used. A missing or empty URL shows a toast and
            // leaves the dialog open, so a required update stays blocking.
            updateButton.setOnClickListener(v -> {
                String downloadUrl = null;
                if (versionResponse.getDownloadUrls() != null &&
                        versionResponse.getDownloadUrls().length > 0) {
                    downloadUrl = versionResponse.getDownloadUrls()[0].getUrl();
                }

                if (downloadUrl != null && !downloadUrl.isEmpty()) {
                    startDownload(downloadUrl);
                } else {
                    Toast.makeText(this, "آدرس دانلود موجود نیست", Toast.LENGTH_SHORT).show();
                }
            });

            updateDialog.show();
        }
    }

    private void startDownload(String downloadUrl) {
        if (!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")) {
            downloadUrl = "https://" + downloadUrl;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(downloadUrl));
            startActivity(intent);
            Toast.makeText(this, "در حال باز کردن صفحه دانلود...", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در باز کردن لینک دانلود", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from each version-check outcome except a shown update dialog, and from the optional
     * dialog's cancel paths.
     */
    private void proceedToLoadWebView() {
        webView.loadUrl("https://app.customer-portal.example");
    }

    /**
     * LOAD_NO_CACHE makes every load go to the network. Cookies, including third-party ones, are
     * accepted so that the portal session persists; they are flushed after each finished page and
     * in onStop. The "Android" name exposes WebAppInterface to the page's JavaScript.
     */
    private void setupWebView() {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Status text is changed only while the splash is visible; later navigations leave
                // it alone.
                if (loadingLayout.getVisibility() == View.VISIBLE) {
                    loadingStatusText.setText("در حال اتصال به سرور...");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Returns before super and before any splash handling once an error has been
                // flagged, so the error overlay stays in place.
                if (hasMainFrameError) return;
                super.onPageFinished(view, url);

                // Any URL containing "logout" clears cookies and then loads the login page. That
                // page's URL does not contain "logout", so this does not loop.
                if (url.contains("logout")) {
                    clearSession();
                }

                CookieManager.getInstance().flush();
                // The splash hand-off runs only while the splash is visible. After
                // hideLoadingAndShowWebView sets it to GONE, later page loads skip this until
                // retryConnection shows it again.
                if (loadingLayout.getVisibility() == View.VISIBLE) {
                    isPageLoaded = true;
                    isFirstLoad = false;

                    if (progressAnimator != null) {
                        progressAnimator.cancel();
                    }
                    // The bar jumps to 100 and the final text shows for 500 ms before the overlay
                    // is removed and the page fades in.
                    horizontalProgress.setProgress(100);
                    loadingStatusText.setText("بارگذاری کامل شد!");
                    new Handler().postDelayed(() -> {
                        hideErrorOverlay();
                        hideLoadingAndShowWebView();
                    }, 500);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (loadingLayout.getVisibility() == View.VISIBLE) {
                    if (!isPageLoaded) {
                        showConnectionError(errorCode, description);
                    }
                } else if (webView.getVisibility() == View.VISIBLE) {
                    showConnectionError(errorCode, description);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the overlay; failed images, scripts and other
                // subresources are ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                    hasMainFrameError = true;
                    showConnectionError(error.getErrorCode(), error.getDescription().toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel() stops the load rather than proceeding. Code -1000 matches no case in
                // getFriendlyErrorMessage, so the detail text is the default message ending in
                // "-1000".
                handler.cancel();
                hasMainFrameError = true;
                showConnectionError(-1000, "خطای امنیتی SSL");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only 5xx main-frame responses count as errors; a 404 or other 4xx page is shown
                // as the server sent it.
                if (request.isForMainFrame()) {
                    int statusCode = errorResponse.getStatusCode();
                    if (statusCode >= 500) {
                        hasMainFrameError = true;
                        showConnectionError(statusCode, "سرور پاسخ مناسبی ارسال نکرد");
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Connectivity is checked before each navigation. Returning true cancels it, and
                // the overlay shows the message for ERROR_CONNECT.
                if (!isNetworkAvailable()) {
                    hasMainFrameError = true;
                    showConnectionError(ERROR_CONNECT, "اتصال اینترنت برقرار نیست");
                    return true;
                }
                return false;
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Legacy pre-API-24 variant. ERROR_UNKNOWN matches no case, so the overlay shows
                // the default text with its code.
                if (!isNetworkAvailable()) {
                    showConnectionError(ERROR_UNKNOWN, "اتصال اینترنت برقرار نیست");
                    return true;
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                if (horizontalProgress != null && horizontalProgress.getVisibility() == View.VISIBLE) {
                    horizontalProgress.setProgress(newProgress);
                }

                if (newProgress < 20) {
                    loadingStatusText.setText("در حال آماده‌سازی...");
                } else if (newProgress < 40) {
                    loadingStatusText.setText("در حال بارگذاری منابع...");
                } else if (newProgress < 60) {
                    loadingStatusText.setText("در حال اتصال به پایگاه داده...");
                } else if (newProgress < 80) {
                    loadingStatusText.setText("در حال آماده‌سازی صفحه اصلی...");
                } else {
                    loadingStatusText.setText("در حال آماده‌سازی...");
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE
                );
                mPermissionRequest = request;
            }
        });
    }

    /**
     * Stops and hides the WebView and the splash, then inflates the overlay only if none is
     * present. A later error while the overlay is up leaves its detail text unchanged. WebView
     * callbacks already run on the UI thread, so runOnUiThread then executes immediately.
     */
    private void showConnectionError(int errorCode, String description) {
        runOnUiThread(() -> {
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);

            if (errorView == null) {
                LayoutInflater inflater = getLayoutInflater();
                errorView = inflater.inflate(R.layout.error_overlay, rootContainer, false);

                TextView errTitle = errorView.findViewById(R.id.errorMessageText);
                TextView errDetail = errorView.findViewById(R.id.errorDetailText);
                Button btnRetry = errorView.findViewById(R.id.retryButton);

                errTitle.setText("ارتباط با سرور برقرار نشد");
                errDetail.setText(getFriendlyErrorMessage(errorCode));

                btnRetry.setOnClickListener(v -> retryConnection());
                rootContainer.addView(errorView);
            }
        });
    }

    /**
     * With no network, only a toast is shown and the overlay stays. The splash alpha is reset
     * because hideLoadingAndShowWebView faded it to 0, and a visible but transparent splash would
     * show nothing. The error flag is cleared before loadUrl so that onPageFinished can finish the
     * hand-off.
     */
    private void retryConnection() {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "اینترنت در دسترس نیست", Toast.LENGTH_SHORT).show();
            return;
        }
        loadingLayout.setAlpha(1f);

        hasMainFrameError = false;
        hideErrorOverlay();
        loadingLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        loadingStatusText.setText("در حال برقراری ارتباط...");

        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("https://app.customer-portal.example");
    }

    /**
     * Fades the splash out over 5 ms, then swaps it for the WebView and fades that in over 500 ms.
     * The visibility guard keeps a second call from repeating the swap.
     */
    private void hideLoadingAndShowWebView() {
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            logoImage.clearAnimation();
            loadingLayout.animate()
                    .alpha(0f)
                    .setDuration(5)
                    .withEndAction(() -> {
                        loadingLayout.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        webView.setAlpha(0f);
                        webView.animate().alpha(1f).setDuration(500).start();
                    })
                    .start();
        }
    }

    /**
     * Clearing the reference lets the next showConnectionError inflate a fresh overlay with that
     * error's message.
     */
    private void hideErrorOverlay() {
        if (errorView != null) {
            rootContainer.removeView(errorView);
            errorView = null;
        }
    }

    /**
     * removeAllCookies works asynchronously. The flush, cache and history clearing and the
     * redirect to the login page wait in its callback, so the login page loads without the old
     * cookies.
     */
    private void clearSession() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(value -> {
            cookieManager.flush();
            webView.clearCache(true);
            webView.clearHistory();
            webView.loadUrl("https://app.customer-portal.example/auth/login");
        });
    }

    /**
     * Page JavaScript calls Android.retryLoadWebsite(). JavascriptInterface methods run on a
     * WebView background thread, so the retry is posted to the UI thread.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void retryLoadWebsite() {
            runOnUiThread(MainActivity.this::retryConnection);
        }
    }

    /**
     * Maps WebViewClient error codes to user messages. Other values, such as an HTTP 503 from
     * onReceivedHttpError, fall to the default text, which includes the number.
     */
    private String getFriendlyErrorMessage(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
            case 2:
                return "اتصال به سرور برقرار نشد. لطفاً اتصال اینترنت خود را بررسی کنید.";
            case WebViewClient.ERROR_BAD_URL:
                return "آدرس سرور معتبر نیست.";
            case WebViewClient.ERROR_REDIRECT_LOOP:
                return "حلقه بازگشتی در آدرس‌یابی.";
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                return "پروتکل پشتیبانی نمی‌شود.";
            case WebViewClient.ERROR_FILE_NOT_FOUND:
            case WebViewClient.ERROR_FILE:
                return "فایل مورد نظر یافت نشد.";
            case WebViewClient.ERROR_IO:
                return "خطا در خواندن اطلاعات از سرور.";
            default:
                return "خطا در ارتباط با سرور. لطفاً مجدداً تلاش کنید. (کد خطا: " + errorCode + ")";
        }
    }

    /**
     * On API 23+ an active network counts as available if it uses Wi-Fi, cellular, Ethernet or VPN
     * transport, without checking that it reaches the internet. Older versions rely on
     * NetworkInfo.isConnected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) return false;
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    /**
     * Pads the root by the system-bar insets so that the WebView and splash are not drawn under
     * the status or navigation bars. The insets are returned unconsumed for child views.
     */
    private void setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return windowInsets;
        });
    }

    /**
     * Applies only on API 30+. Earlier versions keep the default layout inside the system bars,
     * and the inset padding still applies.
     */
    private void enableEdgeToEdge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mPermissionRequest != null) {
                    mPermissionRequest.grant(mPermissionRequest.getResources());
                }
            } else {
                if (mPermissionRequest != null) {
                    mPermissionRequest.deny();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack() && webView.getVisibility() == View.VISIBLE) {
            webView.goBack();
        } else if (loadingLayout.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
