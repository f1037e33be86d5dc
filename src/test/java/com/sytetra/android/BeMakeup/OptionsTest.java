/*
 * Opens AppOptions from the main screen's Options button and presses each control in turn,
 * checking the toast, dialog or started intent it produces. click presses a view and returns the
 * next activity the shadow application recorded. assertOpensPage also builds InAppBrowser from
 * that intent and checks which asset page it loads. Both helpers depend on the app and options
 * fields, which the test sets before its first click.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Options, reached by the main screen's Options button: every control does what its listener says. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    private Application app;
    private AppOptions options;

    /**
     * Returns null when the control started no activity; each call takes its intent off the
     * shadow's queue, so an earlier click's intent is never read again.
     */
    private Intent click(int id) {
        options.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpensPage(int id, String key) throws Exception {
        Intent intent = click(id);
        assertEquals(InAppBrowser.class.getName(), intent.getComponent().getClassName());
        assertEquals(key, intent.getStringExtra("WebUrl"));
        InAppBrowser browser = Robolectric.buildActivity(InAppBrowser.class, intent).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/pages/" + key + ".html", shadowOf(web).getLastLoadedUrl());
        // open throws when the asset is absent, which fails the test.
        browser.getAssets().open("pages/" + key + ".html").close();     // the page ships
    }

    @Test
    public void optionsControlsDoWhatTheySay() throws Exception {
        app = TestUtil.grantAll();
        TestUtil.startApp().findViewById(R.id.btOptions).performClick();
        // The options screen is built from the intent the Options button recorded.
        options = Robolectric.buildActivity(AppOptions.class, shadowOf(app).getNextStartedActivity()).setup().get();

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be switched back on after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the Facebook button shows a toast instead of trying to log in.
        click(R.id.btFacebook);
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        click(R.id.btFacebook);     // through FbMgr, whose stand-in refuses
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());

        // The About dialog opens, and its btClose must dismiss it.
        click(R.id.vAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.btClose).performClick();
        assertFalse(about.isShowing());

        // Rate Us opens the store page by market URI, and the two fan buttons open SysHelper's
        // page URLs.
        assertEquals("market://details?id=com.makeupeditor.makeup", click(R.id.vRateUs).getDataString());
        assertEquals(SysHelper.FACEBOOK_PAGE, click(R.id.vFbFans).getDataString());
        assertEquals(SysHelper.GPLUS_PAGE, click(R.id.vGFans).getDataString());
        // Contact wraps a send intent in a chooser, and that intent must carry at least one email
        // address.
        Intent chooser = click(R.id.vContact);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertOpensPage(R.id.vLegal, "LegalNotices");
        assertOpensPage(R.id.vPrivacy, "PrivacyPolicy");

        // Reset confirms with a Done toast and closes the options screen.
        click(R.id.vReset);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(options.isFinishing());
    }
}
