/*
 * Handles the Amazon in-app purchasing SDK callbacks for the download screen and turns each
 * response into preference writes and updates on DownloadActivity. Each callback hands its
 * response to its own AsyncTask, whose doInBackground runs off the UI thread and posts visible
 * changes back through runOnUiThread. The expected sequence starts at onSdkAvailable, which asks
 * for the user id; GetUserIdAsyncTask stores it on the activity, and PurchaseUpdatesAsyncTask
 * later drops any response whose user id differs. Each time an updateOnPackagePurchase call is
 * posted, the activity's tasksLaunched counter is raised first, and this class turns the loading
 * indicator off only when that counter reads zero.
 */
package com.zentatec.forevermapng.util;

import android.os.AsyncTask;
import android.widget.Toast;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.MapDAO;
import com.zentatec.forevermapng.model.DownloadResource;
import com.zentatec.forevermapng.ui.activity.DownloadActivity;

import java.util.Map;
import java.util.Set;

/**
 * Observer bound to a single DownloadActivity; the activity supplies the current user, the last
 * clicked item and the UI targets for every result.
 */
public class AmazonPurchaseObserver extends PurchasingObserver {
    private static final String TAG = "Amazon-IAP";
    private final DownloadActivity downloadActivity;
    /**
     * Set true whenever a purchase-updates response arrives or another page is requested, and
     * cleared when a page holds no receipts; PurchaseUpdatesAsyncTask reads it to decide whether
     * to show the nothing-to-restore message.
     */
    private boolean restoreWasPerformed;
    private MapDAO mapDao;
    private ApplicationPreferences prefs;

    /**
     * The activity's application must be a ForeverMapApplication, because the DAO and preferences
     * are fetched through that cast once and kept for all later responses.
     */
    public AmazonPurchaseObserver(DownloadActivity activity) {
        super(activity);
        downloadActivity = activity;
        Logging.writeLog(TAG, "Observer created", 0);
        mapDao = ((ForeverMapApplication) downloadActivity.getApplication()).getMapDAO();
        prefs = ((ForeverMapApplication) downloadActivity.getApplication()).getApplicationPreferences();
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        Logging.writeLog(TAG, "onSdkAvailable recieved: Response -"
                + isSandboxMode, 0);
        // Requesting the user id here is the first step of the chain; onGetUserIdResponse then
        // records the id that purchase updates are checked against.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        Logging.writeLog(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse, 0);
        Logging.writeLog(TAG, "RequestId:" + getUserIdResponse.getRequestId(), 0);
        Logging.writeLog(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus(), 0);
        // Hands the response to GetUserIdAsyncTask instead of handling it inline, so the callback
        // returns at once.
        new GetUserIdAsyncTask().execute(getUserIdResponse);

    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Logging.writeLog(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse,
                0);
        Logging.writeLog(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus(),
                0);
        Logging.writeLog(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId(), 0);
        // Marks that a restore response arrived before the task runs; the task may clear it again
        // if the page has no receipts.
        restoreWasPerformed = true;
        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        new ItemDataAsyncTask().execute(itemDataResponse);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Logging.writeLog(TAG, "onPurchaseResponse recieved", 0);
        Logging.writeLog(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus(), 0);
        // Purchase handling, including DAO lookups and preference saves, happens in
        // PurchaseAsyncTask on a worker thread.
        new PurchaseAsyncTask().execute(purchaseResponse);
    }

    /**
     * Maps one purchase result onto activity updates; only the INVALID_SKU and FAILED branches
     * reach the UI with an error toast, and the returned Boolean is false on every path.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
            PurchaseResponse purchaseResponse = params[0];
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    final Receipt receipt = purchaseResponse.getReceipt();
                    // Example: SKU "com.sko.shop.mappckg.city_XYZ" splits on "_" into
                    // "com.sko.shop.mappckg.city" and "XYZ", and the dotted split of the first
                    // part gives "city" at index 4; the SKU needs at least five dot-separated
                    // parts before its first underscore, or indexing throws.
                    String[] mapDetails = receipt.getSku().split("_");
                    String mapType = mapDetails[0].split("\\.")[4];
                    // The whole-world SKU gets the same preference writes as in the
                    // ALREADY_ENTITLED and restore paths, saved before the package update is
                    // posted.
                    if (receipt.getSku().equals(downloadActivity.getResources().getString(R.string.the_world_sku))) {
                        prefs.setPreference("worldPeace", 0);
                        prefs.setPreference("purchaseStarted", true);
                        prefs.setPreference("lastMapSKU", downloadActivity.getResources().getString(R.string.the_world_sku));
                        prefs.savePreferences();
                        downloadActivity.tasksLaunched++;
                        downloadActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                downloadActivity.updateOnPackagePurchase(receipt.getSku());
                            }
                        });
                    } else {
                        // City purchases only mark the adapter row as bought; no package update is
                        // posted and tasksLaunched is left unchanged.
                        if (mapType.equals("city")) {
                            downloadActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    downloadActivity.getAdapter().setLastClickedItemPurchasedAmazon();
                                }
                            });
                        } else {
                            downloadActivity.updateLastItem();
                            downloadActivity.tasksLaunched++;
                            downloadActivity.runOnUiThread(new Runnable() {

                                public void run() {
                                    downloadActivity.updateOnPackagePurchase(receipt.getSku());
                                }
                            });
                        }
                    }
                    break;
                // The response carries no receipt to read here, so the item is taken from the
                // activity's last clicked code, with "EARTH" standing for the whole-world SKU.
                case ALREADY_ENTITLED:
                    final String lastClickedItemCode = downloadActivity.getLastClickedItemCode();
                    if (lastClickedItemCode.equals("EARTH")) {
                        downloadActivity.tasksLaunched++;
                        prefs.setPreference("worldPeace", 0);
                        prefs.setPreference("purchaseStarted", true);
                        prefs.setPreference("lastMapSKU", downloadActivity.getResources().getString(R.string.the_world_sku));
                        prefs.savePreferences();
                        downloadActivity.runOnUiThread(new Runnable() {

                            public void run() {
                                downloadActivity.updateOnPackagePurchase(downloadActivity.getResources()
                                        .getString(R.string.the_world_sku));
                            }
                        });

                    } else {
                        // Non-world items are looked up by code to learn their type, which picks
                        // between the city path and the package path below.
                        final DownloadResource currentMap = mapDao.getMapByCode(lastClickedItemCode);
                        if (currentMap.getType().equals("city")) {
                            downloadActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    downloadActivity.getAdapter().setLastClickedItemPurchasedAmazon();
                                }
                            });
                        } else {
                            downloadActivity.updateLastItem();
                            downloadActivity.tasksLaunched++;
                            downloadActivity.runOnUiThread(new Runnable() {

                                public void run() {
                                    // Rebuilds the SKU from type and code, e.g. type "country" and
                                    // code "fr" give "com.sko.shop.mappckg.country_FR".
                                    downloadActivity.updateOnPackagePurchase("com.sko.shop.mappckg."
                                            + currentMap.getType() + "_" + lastClickedItemCode.toUpperCase());
                                }
                            });
                        }
                    }
                    break;

                // Invalid SKUs and failures show the same error toast and clear the pending
                // purchase details on the activity.
                case INVALID_SKU:
                    downloadActivity.runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(downloadActivity,
                                    downloadActivity.getResources().getString(R.string.purchase_error_message),
                                    Toast.LENGTH_SHORT).show();
                            downloadActivity.cancelLastPurchaseDetails();
                        }
                    });
                    return false;
                case FAILED:
                    downloadActivity.runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(downloadActivity,
                                    downloadActivity.getResources().getString(R.string.purchase_error_message),
                                    Toast.LENGTH_SHORT).show();
                            downloadActivity.cancelLastPurchaseDetails();
                        }
                    });
                    return false;
            }
            return false;
        }
    }

    /**
     * Delivers item price data to the activity; a FAILED status posts nothing.
     */
    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

        @Override
        protected Void doInBackground(ItemDataResponse... params) {
            final ItemDataResponse itemDataResponse = params[0];
            switch (itemDataResponse.getItemDataRequestStatus()) {
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    for (String sku : itemDataResponse.getUnavailableSkus()) {
                        Logging.writeLog(TAG, "Unavailable SKU:" + sku, 0);
                    }
                    // No break follows this case, so after updatePrices(null) is posted control
                    // continues into SUCCESSFUL and the item map is posted as well, in that order
                    // on the UI thread.
                    downloadActivity.runOnUiThread(new Runnable() {

                        public void run() {
                            downloadActivity.updatePrices(null);
                        }
                    });
                case SUCCESSFUL:
                    final Map<String, Item> items = itemDataResponse.getItemData();
                    downloadActivity.runOnUiThread(new Runnable() {

                        public void run() {
                            downloadActivity.updatePrices(items);
                        }
                    });
                    break;
                case FAILED:
                    break;
            }
            return null;
        }
    }

    /**
     * Replays restored receipts as package updates, stores the paging offset and requests further
     * pages until the SDK reports no more.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
            PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
            // Compares against the id that GetUserIdAsyncTask posted to the activity; a response
            // for any other user is ignored and returns false.
            final String userId = downloadActivity.getCurrentUser();
            if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
                return false;
            }
            if (!"production".equalsIgnoreCase("production")) {
                for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
                    Logging.writeLog(TAG, "Revoked Sku: " + sku, 0);
                }
            }
            switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                    final Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                    // An empty page clears the activity's restore preferences and the flag, which
                    // leads to the nothing-to-restore toast unless another page is requested
                    // below.
                    if (receipts.size() == 0) {
                        downloadActivity.setRestorePreferencesFalse();
                        restoreWasPerformed = false;
                    }
                    // Every receipt, world or not, raises tasksLaunched and posts
                    // updateOnPackagePurchase with its SKU; the world SKU also rewrites the
                    // purchase preferences first.
                    for (Receipt receipt : receipts) {
                        final String sku = receipt.getSku();
                        if (sku.equals(downloadActivity.getResources().getString(R.string.the_world_sku))) {
                            prefs.setPreference("worldPeace", 0);
                            prefs.setPreference("purchaseStarted", true);
                            prefs.setPreference("lastMapSKU", downloadActivity.getResources().getString(R.string.the_world_sku));
                            prefs.savePreferences();
                            downloadActivity.tasksLaunched++;
                            downloadActivity.runOnUiThread(new Runnable() {

                                public void run() {
                                    downloadActivity.updateOnPackagePurchase(sku);
                                }
                            });
                        } else {
                            downloadActivity.tasksLaunched++;
                            downloadActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    downloadActivity.updateOnPackagePurchase(sku);
                                }
                            });
                        }
                    }
                    ((ForeverMapApplication) downloadActivity.getApplication()).setCountriesList(null);
                    ((ForeverMapApplication) downloadActivity.getApplication()).setCitiesList(null);
                    // After the cached country and city lists are cleared, the offset is saved as
                    // a string under "amazonOffset" so a later restore can continue from this
                    // point.
                    Offset newOffset = purchaseUpdatesResponse.getOffset();
                    prefs.setPreference("amazonOffset", newOffset.toString());
                    prefs.savePreferences();
                    // A further page is requested with the new offset, which brings a new
                    // onPurchaseUpdatesResponse through this same task; the flag is set again so
                    // the toast below stays hidden.
                    if (purchaseUpdatesResponse.isMore()) {
                        Logging.writeLog(TAG, "Initiating Another Purchase Updates with offset: "
                                + newOffset.toString(), 0);
                        restoreWasPerformed = true;
                        PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                    } else {
                        // On the last page the indicator is hidden only if no package updates
                        // remain counted in tasksLaunched.
                        downloadActivity.runOnUiThread(new Runnable() {

                            public void run() {
                                if (downloadActivity.tasksLaunched == 0) {
                                    downloadActivity.disableLoadingIndicator();
                                }
                            }
                        });
                    }
                    // Example: a single page with zero receipts and isMore false leaves the flag
                    // false, so the toast appears; zero receipts with isMore true sets it back to
                    // true and shows nothing.
                    if (!restoreWasPerformed) {
                        downloadActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(downloadActivity,
                                        downloadActivity.getResources().getString(R.string.nothing_to_restore),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return true;
                case FAILED:
                    break;
            }
            return false;
        }
    }

    /**
     * Stores the user id on the activity when the request succeeds; otherwise it logs the failure
     * and tells the activity that no id is available.
     */
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(GetUserIdResponse... params) {
            GetUserIdResponse getUserIdResponse = params[0];
            final String userId;
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                userId = getUserIdResponse.getUserId();
                // The id is set on the UI thread, so it is visible to PurchaseUpdatesAsyncTask
                // only after that posted runnable has run.
                downloadActivity.runOnUiThread(new Runnable() {

                    public void run() {
                        downloadActivity.setCurrentUser(userId);
                    }
                });
                return true;
            } else {
                Logging.writeLog(TAG, "onGetUserIdResponse: Unable to get user ID.", 0);
                downloadActivity.noUserIDAvailable();
                return false;
            }
        }
    }
}
