/*
 * Connects the app to the device's billing service. getPurchaseSync asks an already bound service
 * on the caller's thread. Queries and purchases go through withService, which binds once and
 * queues their actions on the main thread until the connection, or its refusal, is known. All
 * binding state is static; connected runs the queued actions once the service arrives. Product
 * queries take a snapshot of sService on the main thread, ask the service on a worker thread and
 * post the outcome back through sHandler.
 */
package net.cynelin.billing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's way to the device's in-app billing service (Google Play, billing API 3). The service
 * is bound on the first query or purchase and kept until release. Until then, and on devices
 * without the service, the user owns nothing.
 */
public class IabHelper {
    /**
     * Passed as the API version on every service call below.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Every withService action and every listener callback passes through this main-looper
     * handler, so those paths read and change the binding fields only on the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Actions held while a bind is pending; connected runs them in the order they were added.
     */
    private static final List<Runnable> sWaiting = new ArrayList<Runnable>();
    /**
     * Application context taken at the first bind; it gives the package name for every request and
     * is the context that unbinds.
     */
    private static Context sContext;
    private static ServiceConnection sConnection;
    /**
     * True only when bindService accepted the bind, which release needs before it unbinds.
     */
    private static boolean sBound;
    /**
     * Set once the bind succeeded or was refused; from then on withService runs actions at once.
     */
    private static boolean sConnected;
    /**
     * Volatile because worker threads and synchronous callers read it while the main thread sets
     * or clears it.
     */
    private static volatile IInAppBillingService sService;

    public static boolean hasPurchaseSync(String sku) {
        return getPurchaseSync(sku) != null;
    }

    /**
     * Asks the bound service at once; null when the user does not own the product.
     */
    public static Purchase getPurchaseSync(String sku) {
        // The field is read once, so a release on another thread cannot null it between the check
        // and the call.
        IInAppBillingService service = sService;
        if (service == null || TextUtils.isEmpty(sku)) {
            return null;
        }
        try {
            // The continuation token is null, so only the first page of owned items is read.
            Bundle owned = service.getPurchases(API_VERSION, sContext.getPackageName(), ITEM_TYPE_INAPP, null);
            if (owned.getInt("RESPONSE_CODE") != IabResult.BILLING_RESPONSE_RESULT_OK) {
                return null;
            }
            // The three lists run in parallel, and the sku's position in the item list picks its
            // data and signature: with items [a, b], sku b gives index 1, and entry 1 of both
            // other lists.
            int index = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").indexOf(sku);
            return index < 0 ? null : new Purchase(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(index),
                    owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(index));
        } catch (RemoteException e) {
            Log.w("IabHelper", "getPurchases", e);
            return null;
        }
    }

    /**
     * Asks the store about the products on a worker thread and reports on the main thread.
     */
    public static void queryInventoryAsync(Context context, final InventoryListener listener, final String... skus) {
        withService(context, new Runnable() {
            @Override
            public void run() {
                // The snapshot is taken on the main thread; a refused bind leaves it null, and the
                // worker reports BILLING_UNAVAILABLE.
                final IInAppBillingService service = sService;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Inventory inventory = null;
                        IabResult result;
                        try {
                            if (service == null) {
                                result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                            } else {
                                Bundle query = new Bundle();
                                // The varargs are copied into an ArrayList because the Bundle
                                // takes only that type.
                                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(skus)));
                                Bundle details = service.getSkuDetails(API_VERSION, sContext.getPackageName(), ITEM_TYPE_INAPP, query);
                                result = new IabResult(details.getInt("RESPONSE_CODE"));
                                // Only a success code fills an inventory; any other code reaches
                                // the listener with a null inventory.
                                if (result.isSuccess()) {
                                    inventory = new Inventory();
                                    for (String json : details.getStringArrayList("DETAILS_LIST"))
                                        inventory.add(new SkuDetails(json));
                                }
                            }
                        } catch (RemoteException | JSONException e) {
                            Log.w("IabHelper", "getSkuDetails", e);
                            result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR);
                            // A details entry that fails to parse drops the partly filled
                            // inventory, so the listener gets null as the listener contract says.
                            inventory = null;
                        }
                        final IabResult finalResult = result;
                        final Inventory finalInventory = inventory;
                        sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onQueryInventoryFinished(finalResult, finalInventory);
                            }
                        });
                    }
                }, "IabHelper.queryInventory").start();
            }
        });
    }

    /**
     * Opens the store's purchase screen; its result comes back to the activity's
     * onActivityResult with the request code.
     */
    public static void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode) {
        withService(activity, new Runnable() {
            @Override
            public void run() {
                IInAppBillingService service = sService;
                // When the service is missing, the purchase ends here and the activity gets no
                // result.
                if (service == null) {
                    return;
                }
                try {
                    // An empty developer payload is sent with the purchase.
                    Bundle buy = service.getBuyIntent(API_VERSION, sContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
                    int response = buy.getInt("RESPONSE_CODE");
                    if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
                        Log.i("IabHelper", "purchase of " + sku + " ended: " + new IabResult(response));
                        return;
                    }
                    PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                    // An empty fill-in intent and zero flags; the store's answer arrives in
                    // onActivityResult under requestCode.
                    activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                } catch (RemoteException | IntentSender.SendIntentException e) {
                    Log.w("IabHelper", "getBuyIntent", e);
                }
            }
        });
    }

    /**
     * Tells whether the result ends a completed purchase. The store keeps the purchase, so later
     * lookups find it.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A missing RESPONSE_CODE extra counts as OK, while any non-zero code, or missing purchase
        // data, makes the result false.
        return resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra("RESPONSE_CODE", IabResult.BILLING_RESPONSE_RESULT_OK) == IabResult.BILLING_RESPONSE_RESULT_OK
                && data.hasExtra("INAPP_PURCHASE_DATA");
    }

    /**
     * Unbinds the service; the next query or purchase binds it again.
     */
    public static void release() {
        // sConnection is set even when the bind was refused, so unbinding is limited to an
        // accepted bind.
        if (sBound) {
            sContext.unbindService(sConnection);
        }
        // Clearing the connection lets the next withService start a new bind.
        sConnection = null;
        sBound = false;
        sConnected = false;
        sService = null;
    }

    /**
     * Runs the action on the main thread once the service is bound, or once the device turned out
     * to have none.
     */
    private static void withService(final Context context, final Runnable action) {
        // Posting moves every check and change of the binding state onto the main thread,
        // whichever thread calls.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                // The service is connected, or known to be missing, so the action runs now.
                if (sConnected) {
                    action.run();
                    return;
                }
                sWaiting.add(action);
                // A bind is already pending; the action waits in the queue for connected.
                if (sConnection != null) {
                    return;
                }
                // The application context keeps the binding independent of the activity that was
                // passed in.
                sContext = context.getApplicationContext();
                sConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // Android calls this on the main thread, so connected drains the queue
                        // there.
                        sService = IInAppBillingService.Stub.asInterface(binder);
                        connected();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Only the service is cleared; sConnected stays true, so later actions run
                        // at once and take their no-service path.
                        sService = null;
                    }
                };
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
                sBound = sContext.bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
                // A refused bind still runs the waiting actions, each of which then finds sService
                // null.
                if (!sBound) {
                    connected();
                }
            }
        });
    }

    /**
     * An action that calls withService again only posts to the handler, so the list does not
     * change while this loop runs; clearing it afterwards means no action runs twice.
     */
    private static void connected() {
        sConnected = true;
        for (Runnable action : sWaiting)
            action.run();
        sWaiting.clear();
    }
}
