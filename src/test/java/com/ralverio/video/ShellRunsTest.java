/*
 * Checks pieces of the app shell end to end: the download and retry dialogs, the install-referrer
 * and account-change broadcasts, and the logger bridge from the sign-in library to Android's log.
 * It also covers the sign-in web page's progress bar, reload and back handling. Every test starts
 * on a connected mobile network and a freshly named download account, so downloads stored by one
 * test are not seen by the next.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.common.Logger;

import com.google.gson.Gson;
import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;
import com.ralverio.video.landspeeder.SignInWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Method;
import java.util.List;

/** The shell's dialogs, receivers, sign-in page and log sink. */
@RunWith(RobolectricTestRunner.class)
public class ShellRunsTest {

    /**
     * The application built for the test is cast to MainApp; the cast fails if the manifest names
     * another application class.
     */
    private final MainApp app = (MainApp) RuntimeEnvironment.getApplication();

    @Before
    public void onAMobileNetwork() {
        // Makes the active network a connected mobile one for every test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        // nanoTime makes the account name unique, so no earlier stored downloads load.
        VideoDownloadManager.getInstance().switchAccount("acct-" + System.nanoTime());
    }

    @Test
    public void backOnTheDownloadWarningStartsNothingAndTellsTheWebApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        // The page finish is played by hand; the callback checked below is read as the last
        // JavaScript this web view evaluated.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://video.example/");
        // Requests a download of content d2 whose outcome goes to the JavaScript function
        // onDownload; the dialog that follows is cancelled, as back would do.
        VuNativeHandler.getInstance().download("http://127.0.0.1:9/m.mpd", "d2", "Movie", "", 0, "", "onDownload",
                "code", "client", "token");
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();

        assertNull(VideoDownloadManager.getInstance().findDownloadByContentId("d2"));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // No download is recorded for d2 and the callback reports status -1; the whole script
        // serves as the failure message.
        assertTrue(js, js.startsWith("onDownload({\"contentId\":\"d2\",\"status\":-1"));
    }

    @Test
    public void settingsOnTheRetryWarningOpensTheSettings() {
        // A stopped download is stored for a dedicated account and loaded by switching to it, so
        // the grid shows it as item 0.
        VideoDownload failed = new VideoDownload("Movie", "p1", "c1", "http://127.0.0.1:9/m.mpd", 0, null,
                null, null, 3600000, null, 48, null, null, null, 0, null, null);
        failed.status = VideoDownload.DOWNLOAD_STATUS_STOPPED;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("VideoDownloads_acct-failed", new Gson().toJson(new VideoDownload[] {failed})).commit();
        VideoDownloadManager.getInstance().switchAccount("acct-failed");
        MyDownloadsActivity list = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.my_downloads_gridview);
        // The item's view is built straight from the adapter, and its options icon is clicked to
        // open the popup menu.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.download_options_imageview).performClick();

        // Try again opens an alert whose neutral button leads to settings, as the started screen
        // confirms.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_mydownloads_tryagain, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The status is still stopped: leaving for settings does not retry the download.
        assertEquals(VideoDownload.DOWNLOAD_STATUS_STOPPED, failed.status);
    }

    @Test
    public void theInstallReferrerReachesAdobeAnalytics() throws Exception {
        AdobeLibrary.restart();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&utm_medium=banner&utm_campaign=launch"));
        // Idling delivers the broadcast, whose referrer is expected to reach Adobe's library.
        ShadowLooper.idleMainLooper();
        // Adobe's library stores the campaign, on its own thread, in the preferences it opened
        Method opened = Class.forName("com.adobe.mobile.StaticMethods").getDeclaredMethod("getSharedPreferences");
        // The method is looked up and made accessible by reflection to get the preferences Adobe's
        // library uses.
        opened.setAccessible(true);
        SharedPreferences adobe = (SharedPreferences) opened.invoke(null);
        // Polls at most 200 times with 10 ms sleeps, about two seconds, and reads an empty default
        // if nothing was stored.
        for (int i = 0; i < 200 && !adobe.contains("ADMS_Referrer_ContextData_Json_String"); i++) Thread.sleep(10);
        String stored = adobe.getString("ADMS_Referrer_ContextData_Json_String", "");
        // The referrer's utm_source value store and utm_campaign value launch appear as campaign
        // source and name.
        assertTrue(stored, stored.contains("\"a.referrer.campaign.source\":\"store\""));
        assertTrue(stored, stored.contains("\"a.referrer.campaign.name\":\"launch\""));
    }

    @Test
    public void anAccountChangeIsLoggedWithItsExtras() {
        // The accountType extra shows in the logged message as part of the extras printed in
        // braces.
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION).putExtra("accountType", "np"));
        ShadowLooper.idleMainLooper();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AccountChangeReceiver");
        // Expected message: the action, the extras as {accountType=np}, and process.uid= with the
        // app's uid, one per line.
        assertEquals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION + "\n{accountType=np}\nprocess.uid="
                + app.getApplicationInfo().uid, logs.get(0).msg);
    }

    @Test
    public void theSignInLibrarysLogReachesAndroidLogThroughMainAppsTagLogger() {
        Exception cause = new Exception("cause");
        Logger.debugFormatTagged("Sso", "debug %d", 1);
        Logger.logDebugWithThrowable("Sso", "debug", cause);
        Logger.warnFormat("Sso", "warning");
        Logger.infoFormat("Sso", "info");
        Logger.logErrorWithThrowable("Sso", "error", cause);
        // Every call is tagged Sso, yet all five entries land under the MainApp tag, in call
        // order.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainApp");
        assertEquals(5, logs.size());
        int[] levels = {Log.DEBUG, Log.DEBUG, Log.ERROR, Log.VERBOSE, Log.WARN};
        for (int i = 0; i < levels.length; i++) {
            // The message doubles as the assertion text, so a wrong level shows which entry it
            // was.
            assertEquals(logs.get(i).msg, levels[i], logs.get(i).type);
        }
        // The first entry starts with the [Sso] tag and an [L prefix and ends with the formatted
        // text, where %d is filled with 1.
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("[Sso] [L"));
        assertTrue(logs.get(0).msg, logs.get(0).msg.endsWith(": debug 1"));
        // Only the fifth entry's throwable is checked, against the cause passed to the error call.
        assertEquals(cause, logs.get(4).throwable);
    }

    /**
     * Sends key-down then key-up, as a real key press does; Activity acts on back when the key is
     * released.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theSignInPageShowsItsProgressReloadsAndGoesBackThroughItsHistory() {
        Intent start = new Intent(app, SignInWebViewActivity.class).putExtra("GnH", "http://127.0.0.1:9/oauth/authorize");
        SignInWebViewActivity page = Robolectric.buildActivity(SignInWebViewActivity.class, start).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        ProgressBar bar = page.findViewById(R.id.loadingProgressBar);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A progress of 0 is shown as 5 with the bar visible; 100 hides it, and a later 40 leaves
        // it hidden.
        chrome.onProgressChanged(webView, 0);
        assertEquals(5, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.GONE, bar.getVisibility());

        shadowOf(page).clickMenuItem(R.id.action_reload);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With history to go back through, back steps the web view back and keeps the page;
        // without it, back finishes the page.
        shadowOf(webView).setCanGoBack(true);
        pressBack(page);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        pressBack(page);
        assertTrue(page.isFinishing());
    }
}
