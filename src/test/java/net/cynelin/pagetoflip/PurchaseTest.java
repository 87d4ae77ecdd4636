/*
 * Exercises the paid issue 104, shown on the home grid as "Art Quarterly": buying it from its
 * cell, the purchase dialog, downloading after a purchase or a login, the gates on opening it, and
 * the preview's end. TestServer.billing chooses whether the store completes a purchase, and
 * TestServer.OWNED holds the SKUs the store reports as owned. The @After hook settles the screen
 * and releases IabHelper so billing state does not carry into the next test. Helpers poll for the
 * dialog and the issue's cell, tap buttons in that cell, and write columns of row 104 through the
 * documents provider to put the issue into a chosen state.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying, previewing and the gates of the paid issue 104 (Art Quarterly, on the home screen), with
 * the store as its stand-in plays it (unpaid) or as a paid one.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The issue's store SKU. The id 104 also comes back as the request code checked below.
     */
    private static final String SKU = "commag_issue_104";

    @After
    public void settle() throws Exception {
        MainScreen.settle();
        IabHelper.release();
    }

    /**
     * The purchase dialog once it is up.
     */
    private static Dialog purchaseDialog(MainScreen screen) throws Exception {
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        // The dialog fragment is added asynchronously. idle afterwards lets its Dialog be created
        // before getDialog reads it.
        screen.waitFor(() -> fm.findFragmentByTag(OnDocumentPurchaseClickHandler.DIALOG_PURCHASE) != null);
        screen.idle();
        return ((DialogFragment) fm.findFragmentByTag(OnDocumentPurchaseClickHandler.DIALOG_PURCHASE)).getDialog();
    }

    private static void tap(MainScreen screen, int id) throws Exception {
        // Grid cells bind only after the data loads, so the tap waits for the cell, then idles to
        // run what the click posted.
        screen.waitFor(() -> screen.cell("Art Quarterly") != null);
        screen.cell("Art Quarterly").findViewById(id).performClick();
        screen.idle();
    }

    /**
     * Yes in the download dialog, then the downloaded issue opens from its cover.
     */
    private static void downloadAndOpen(MainScreen screen) throws Exception {
        MainScreenTest.dialogButton(screen, "DIALOG_DOWNLOAD", AlertDialog.BUTTON_POSITIVE);
        // The issue counts as ready only when the download queue is empty, version_client is 1 and
        // the cell is bound with neither its download nor its buy button showing.
        screen.waitFor(() -> DocumentDownloadManager.getIds().isEmpty() && Document.get(screen.activity, 104).getVersionClient() == 1
                && screen.find("Art Quarterly") != null && !screen.shows("Art Quarterly", R.id.download_button)
                && !screen.shows("Art Quarterly", R.id.buy_button));
        tap(screen, R.id.logo);
        // Tapping the cover of a ready issue starts the reader with Document 104.
        Intent reader = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(104, ((Document) reader.getParcelableExtra("DOCUMENT_KEY")).getId());
    }

    private static void updateRow(Context context, String column, int value) {
        ContentValues values = new ContentValues();
        // A single integer column is written. The provider's change notification makes the grid
        // rebind the cell.
        values.put(column, value);
        context.getContentResolver().update(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/documents/104"),
                values, null, null);
    }

    @Test
    public void buyFromTheGridEndsUnboughtWithTheStandIn() throws Exception {
        TestServer.billing(false);
        MainScreen screen = MainScreen.start();
        // The price appears with a comma decimal and the euro sign, as the price view and the
        // dialog both show it.
        screen.waitFor(() -> screen.shows("Art Quarterly", R.id.price) && screen.find("0,99 \u20ac") != null);
        tap(screen, R.id.buy_button);
        Dialog dialog = purchaseDialog(screen);
        // Buy shows once the store has answered; the size comes from the server.
        TextView size = (TextView) dialog.findViewById(R.id.size);
        // The size text comes from the server and the Buy button from the store's answer, so both
        // are polled.
        screen.waitFor(() -> dialog.findViewById(R.id.buy).isShown() && size.length() > 0);
        assertEquals("0,99 \u20ac", ((TextView) dialog.findViewById(R.id.price)).getText().toString());
        dialog.findViewById(R.id.buy).performClick();
        screen.idle();
        // The stand-in's store cancels: no store screen opens and the issue stays locked.
        assertNull(shadowOf(screen.activity).getLastIntentSenderRequest());
        // A price update may rebind the cell, which shows its buttons again once the cover is in.
        screen.waitFor(() -> screen.shows("Art Quarterly", R.id.buy_button));
        // The issue stays not downloaded.
        assertFalse(Document.get(screen.activity, 104).isDownloaded());
    }

    @Test
    public void boughtIssueOffersItsDownload() throws Exception {
        TestServer.billing(true);
        MainScreen screen = MainScreen.start();
        tap(screen, R.id.buy_button);
        Dialog dialog = purchaseDialog(screen);
        screen.waitFor(() -> dialog.findViewById(R.id.buy).isShown());
        dialog.findViewById(R.id.buy).performClick();
        // With billing on, Buy launches the store through an IntentSender request.
        screen.waitFor(() -> shadowOf(screen.activity).getLastIntentSenderRequest() != null);
        // The store's screen covers the browser until the purchase is done.
        ShadowActivity.IntentSenderRequest request = shadowOf(screen.activity).getLastIntentSenderRequest();
        assertEquals(104, request.requestCode);
        // The SKU is marked owned before the result arrives, so any ownership query made when the
        // result is handled sees the purchase.
        TestServer.OWNED.add(SKU);
        screen.controller.pause();
        // TestServer.purchase builds the result data for the SKU. Pausing and resuming around the
        // call brackets the result the way the store's screen would.
        shadowOf(screen.activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, TestServer.purchase(SKU));
        screen.controller.resume();
        downloadAndOpen(screen);
    }

    @Test
    public void gatesStayClosedWithoutPurchaseOrLogin() throws Exception {
        TestServer.billing(false);
        MainScreen screen = MainScreen.start();
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        tap(screen, R.id.logo);
        // With billing off and no ownership, tapping the cover opens the purchase dialog instead
        // of the reader.
        purchaseDialog(screen).findViewById(R.id.close).performClick();
        // A copy downloaded once (with a login since forgotten), now with an update on the server.
        updateRow(screen.activity, "downloaded", 1);
        // The row now reads as downloaded with client version 0, so the cell offers an update
        // download.
        updateRow(screen.activity, "version_client", 0);
        screen.waitFor(() -> screen.shows("Art Quarterly", R.id.download_button));
        tap(screen, R.id.download_button);
        // For an unpaid issue, the update first asks in the UPDATE_TO_PURCHASE dialog, and its
        // positive button leads back to the purchase dialog.
        MainScreenTest.dialogButton(screen, OnDocumentOpenClickHandler.UPDATE_TO_PURCHASE, AlertDialog.BUTTON_POSITIVE);
        purchaseDialog(screen).findViewById(R.id.close).performClick();
        screen.waitFor(() -> fm.findFragmentByTag(OnDocumentPurchaseClickHandler.DIALOG_PURCHASE) == null);
        // Its current copy does not open either.
        updateRow(screen.activity, "version_client", 1);
        // With client version 1 the copy is current and the download button goes away.
        screen.waitFor(() -> screen.find("Art Quarterly") != null && !screen.shows("Art Quarterly", R.id.download_button));
        tap(screen, R.id.logo);
        assertEquals(screen.activity.getString(R.string.browser_no_access_downloaded_message), ShadowToast.getTextOfLatestToast());
        // Opening the copy only shows the no-access toast and starts no activity.
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
    }

    @Test
    public void purchaseOrLoginOpensTheGates() throws Exception {
        TestServer.billing(true);
        // With the SKU owned from the start, the cell offers the download at once, and tapping the
        // cover raises the download dialog that downloadAndOpen confirms.
        TestServer.OWNED.add(SKU);
        MainScreen screen = MainScreen.start();
        screen.waitFor(() -> screen.shows("Art Quarterly", R.id.download_button));
        tap(screen, R.id.logo);
        downloadAndOpen(screen);

        // A login instead of the purchase: the update downloads, the copy opens.
        TestServer.OWNED.clear();
        PreferenceManager.getDefaultSharedPreferences(screen.activity).edit()
                .putString("net.cynelin.pagetoflip.LOGIN", "Basic cmVhZGVyQGV4YW1wbGUub3JnOnNlY3JldA==").commit();
        // Resetting client version to 0 makes the cell offer the update again.
        updateRow(screen.activity, "version_client", 0);
        screen.waitFor(() -> screen.shows("Art Quarterly", R.id.download_button));
        tap(screen, R.id.download_button);
        downloadAndOpen(screen);
    }

    @Test
    public void previewEndStartsThePurchaseInTheBrowser() throws Exception {
        TestServer.billing(true);
        MainScreen screen = MainScreen.start();
        tap(screen, R.id.logo);
        // Preview starts the reader without any purchase. Its intent is taken from the browser and
        // built into a real CurlActivity.
        purchaseDialog(screen).findViewById(R.id.preview).performClick();
        ActivityController<CurlActivity> reader = Robolectric.buildActivity(CurlActivity.class,
                shadowOf(screen.activity).getNextStartedActivity()).setup();
        // The reader has loaded once its progress view is gone.
        screen.waitFor(() -> reader.get().findViewById(R.id.progress_view).getVisibility() == View.GONE);
        reader.get().findViewById(R.id.last_arrow).performClick();
        // The last arrow at the preview's end asks about buying, and accepting makes the reader
        // start a browser intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.idle();
        Intent buy = shadowOf(reader.get()).getNextStartedActivity();
        // Its CLEAR_TOP closes the reader and the browser under it, and a new browser starts.
        reader.pause().stop().destroy();
        screen.controller.pause().stop().destroy();

        // The fresh browser takes the buy intent as its starting intent and launches the purchase
        // itself.
        MainScreen browser = MainScreen.start(buy);
        browser.waitFor(() -> shadowOf(browser.activity).getLastIntentSenderRequest() != null);
        assertEquals(104, shadowOf(browser.activity).getLastIntentSenderRequest().requestCode);
        // The store launch carries the SKU as the "sku" extra, and its request code is the issue
        // id.
        assertEquals(SKU, shadowOf(browser.activity).getNextStartedActivity().getStringExtra("sku"));
    }
}
