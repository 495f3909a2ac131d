/*
 * Connects to Google Play Billing, loads product details, launches purchases and restores past
 * ones, reporting each outcome to the native side through UtilActivity's sendNativeResponse
 * helpers. The connection callbacks keep mBillingConnected current, and getProductDetails,
 * queryPurchaseAsync and launchPurchaseFlow check it before doing anything else. getProductDetails
 * chains the in-app query into getSubscriptionDetails, sends one combined list and fills a static
 * cache that launchPurchaseFlow reads by id. New purchases pass through onPurchasesUpdated and
 * handlePurchase, which verifies the signature before acknowledging or consuming. Restores query
 * in-app items, when any are listed, before subscriptions, and carry that outcome into the
 * subscription replies.
 */
package com.qualedex.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper around the Google Play Billing Library. Provides convenience methods for
 * connecting to the Play Billing Library, loading product details for purchase, and making purchases.
 */
public class MyBillingImpl implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Backoff bounds for reconnecting after a failed setup: the delay starts at one second and
     * doubles after each failure up to the cap.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L; // 15 minutes
    /**
     * Bound to the main looper, so delayed reconnect attempts run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static cache of ProductDetails, cleared on each getProductDetails call and shared by every
     * instance. In-app products are keyed by product id and subscriptions by offer id or base plan
     * id. These are the same ids the native side receives and later passes to launchPurchaseFlow.
     */
    private static HashMap<String, ProductDetails> _inAppProductDetails = new HashMap<>();
    private BillingClient mBillingClient;
    /**
     * Kept as fields because checkIfActiveSubscription builds the subscription flow asynchronously
     * from the params list that launchPurchaseFlow stored; each launch replaces both.
     */
    private BillingFlowParams billingFlowParams;
    private List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
    /**
     * Set only by the connection callbacks; the request methods refuse to run while it is false.
     */
    private boolean mBillingConnected = false;
    /**
     * Base64 X.509 RSA public key that isSignatureValid uses to check each purchase.
     */
    private String mSignatureBase64 ;
    /**
     * Current reconnect delay; it doubles after each scheduled retry and never exceeds the
     * maximum.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    private String mDebugTag = "BLv5";
    private UtilActivity mActivity;
    /**
     * Carries the in-app restore outcome into every subscription restore reply: 1 after a failed
     * in-app query, 0 if any item was restored, 202 if none. It is changed only by
     * onQueryPurchasesInAppResponse.
     */
    private int backupRestoreInAppValue=203; //Default init value to test Restore Suscription response
    /**
     * Error text paired with backupRestoreInAppValue and sent when no subscription query runs.
     */
    private String backupRestoreInAppError="";
    /**
     * Passed as the account id on every billing flow; it stays empty unless the caller sets it.
     */
    public String trackUUID="";

    /* package */MyBillingImpl(UtilActivity activity, String base64Key) {
        // Builds the client with this object as purchase listener and enables pending one-time
        // purchases, which is how handlePurchase can see PENDING state. It also enables automatic
        // service reconnection, then starts the connection right away.
        mActivity = activity;
        mSignatureBase64 = base64Key;

        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .enableAutoServiceReconnection()
                .build();
        logDebug("Billing Library created.");

        initialize();
    }

    private void initialize() {
        // The outcome arrives later in onBillingSetupFinished; until then mBillingConnected stays
        // false and requests are rejected.
        mBillingClient.startConnection(this);
        logDebug("Billing Library startConnection...");
    }

    /**
     * Queries the details of the given in-app products and subscriptions and sends them to the native side.
     * @param inAppArray The in-app product ids.
     * @param subIdsArray The subscription ids.
     */
    void getProductDetails(ArrayList<String> inAppArray, ArrayList<String> subIdsArray) {

        // A disconnected client is reported as status 1 with a one-line message and a reconnect is
        // started; the request itself is dropped, so the caller has to ask again.
        if (!mBillingConnected) {
            logDebug("ERROR getProductDetails: BillingClient disconnected. Re-initialize.");
            ArrayList<String> dataList = new ArrayList<>();
            dataList.add("BillingClient disconnected. Re-initialize");
            UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 1, dataList.toArray());
            initialize();
            return;
        }

        // Flat result list with four strings per offer: id, title, description and formatted
        // price. Two in-app products and one subscription offer give twelve entries.
        ArrayList<String> myArray = new ArrayList<String>();
        // Clearing here means that only ids returned by this call can be launched afterwards.
        _inAppProductDetails.clear();
        // With no in-app ids the in-app query is skipped and an empty list goes straight to the
        // subscription step.
        if(inAppArray.isEmpty()) {
            logDebug("MYARRAY INAPP SIZE: "+myArray.size());
            getSubscriptionDetails(myArray, subIdsArray);
        } else {
            logDebug("Querying Products InApp details");
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (int i = 0; i < inAppArray.size(); i++) {
                logDebug("Querying Products InApp Add "+inAppArray.get(i));
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(inAppArray.get(i)).setProductType(BillingClient.ProductType.INAPP).build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    productList)
                            .build();
            // Results arrive on a callback, so getSubscriptionDetails runs from inside it; this
            // keeps one combined response per call.
            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult,productDetailsResult) -> {
                        if (productDetailsResult.getProductDetailsList().isEmpty()) {
                            logDebug("ERROR getProductDetails: 0 DETAILS FOUND.");
                        }
                        for (ProductDetails skuDetail : productDetailsResult.getProductDetailsList()){
                            logDebug("ADDING ELEMENT " + skuDetail.getProductId() + " TO MYARRAY.");

                            final String sku = skuDetail.getProductId();

                            /**
                             * *** ONE TIME PURCHASE
                             */
                            String title = skuDetail.getTitle();
                            String description = skuDetail.getDescription();
                            // Read from the one-time offer details, since every product in this
                            // query was requested as INAPP.
                            final String price = skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();

                            myArray.add(sku);
                            myArray.add(title);
                            myArray.add(description);
                            myArray.add(price);

                            // Cuts the title at the first parenthesis for the log line below;
                            // myArray has already received the full title.
                            final int endPosition = title.indexOf("(");
                            if (endPosition >= 0) {
                                title = title.substring(0, endPosition);
                            }

                            _inAppProductDetails.put(sku, skuDetail);
                            logDebug("Sku: " + sku + " - Title = " + title + " - Description = " + Html.fromHtml(description).toString());
                        }
                        logDebug("MYARRAY INAPP SIZE: "+myArray.size());
                        // The in-app entries are handed on so the subscription step appends to
                        // them and sends the total.
                        getSubscriptionDetails(myArray, subIdsArray);
                    }
            );

        }
    }
    private void getSubscriptionDetails(ArrayList<String> myArray, ArrayList<String> subIdsArray) {
        // Re-checked because the connection may drop while the in-app query is in flight. Any
        // in-app entries gathered so far are discarded, and only the error message is sent.
        if (!mBillingConnected) {
            logDebug("ERROR getSubscriptionDetails: BillingClient disconnected. Re-initialize.");
            myArray.clear();
            myArray.add("BillingClient disconnected. Re-initialize");
            UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 1, myArray.toArray());
            initialize();
            return;
        }

        // With no subscription ids, the method sends what the in-app step found: status 0 with the
        // list, or status 1 with a message when the list is empty.
        if(subIdsArray.isEmpty()) {
            logDebug("MYARRAY TOTAL SIZE: "+myArray.size());
            if(myArray.isEmpty()){
                logDebug("ERROR getProductDetails + getSubscriptionDetails: 0 DETAILS FOUND.");
                myArray.add("getProductDetails: 0 DETAILS FOUND.");
                UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 1, myArray.toArray());
            }
            else {
                UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 0, myArray.toArray());
            }
            return;
        }
        logDebug("Querying Subscription details");
        {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (int i = 0; i < subIdsArray.size(); i++) {
                logDebug("Querying Subscription Add "+subIdsArray.get(i));
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(subIdsArray.get(i)).setProductType(BillingClient.ProductType.SUBS).build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult,productDetailsResult) -> {
                        if (productDetailsResult.getProductDetailsList().isEmpty()) {
                            logDebug("ERROR getSubscriptionDetails: 0 DETAILS FOUND.");
                        }
                        for (ProductDetails skuDetail : productDetailsResult.getProductDetailsList()) {
                            logDebug("ADDING ELEMENT " + skuDetail.getProductId() + " TO MYARRAY.");

                            String sku;
                            String title;
                            String description;
                            String price;

                            List<ProductDetails.SubscriptionOfferDetails> offerDetails = skuDetail.getSubscriptionOfferDetails();
                            // A null offer list leaves this subscription out of both the response
                            // and the cache.
                            if (offerDetails == null) {
                                //No offers available for the subscription, skip to the next one in the list.
                                continue;
                            }

                            //Once the code below is executed, we will be keeping just ONE of the available offers for
                            // EACH of the base plans.
                            List<ProductDetails.SubscriptionOfferDetails> filteredOffers = new ArrayList<>();
                            {
                                // Groups offers by their first offer tag and keeps one per tag:
                                // the first offer seen, swapped for a later offer that has an
                                // offer id if the kept one has none. For tag monthly, a plain base
                                // plan followed by promo offer intro keeps intro. In the reverse
                                // order intro stays and the base plan is ignored.
                                Set<String> basePlansSet = new HashSet<>();
                                for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails) {
                                    List<String> offerTagsList = offerDetail.getOfferTags();
                                    logDebug("Tag del piano " + offerTagsList.get(0));

                                    if (basePlansSet.contains(offerTagsList.get(0))) {
                                        if (offerDetail.getOfferId() != null) {
                                            // Base plan already exists, find the base plan and replace it with current offer
                                            // only if the current offer is a promotional offer.
                                            for (ProductDetails.SubscriptionOfferDetails filteredOffer : filteredOffers) {
                                                if (filteredOffer.getOfferTags().get(0).equals(offerTagsList.get(0))
                                                        && filteredOffer.getOfferId() == null) {
                                                    // Removing during iteration works here only because
                                                    // the loop breaks right after.
                                                    filteredOffers.remove(filteredOffer);
                                                    filteredOffers.add(offerDetail);
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        // Base plan does not exist, add it to the set and filtered offers list
                                        basePlansSet.add(offerTagsList.get(0));
                                        filteredOffers.add(offerDetail);
                                    }
                                }
                            }

                            //Display available offers
                            for (ProductDetails.SubscriptionOfferDetails filteredOffer : filteredOffers) {
                                ProductDetails.PricingPhases pricingPhases = filteredOffer.getPricingPhases();
                                // Takes the last pricing phase, so an offer with a free trial
                                // phase followed by a monthly phase reports the monthly price.
                                ProductDetails.PricingPhase pricingPhase = pricingPhases.getPricingPhaseList().get(pricingPhases.getPricingPhaseList().size() - 1);
                                price = pricingPhase.getFormattedPrice();

                                // The reported id is the offer id for promotional offers and the
                                // base plan id otherwise; launchPurchaseFlow matches on these same
                                // ids.
                                if (filteredOffer.getOfferId() != null) {
                                    sku = filteredOffer.getOfferId();
                                } else {
                                    sku = filteredOffer.getBasePlanId();
                                }

                                // Title and description come from the parent product, so every
                                // offer of one subscription shares them.
                                title = skuDetail.getTitle();
                                description = skuDetail.getDescription();
                                myArray.add(sku);
                                myArray.add(title);
                                myArray.add(description);
                                myArray.add(price);

                                final int endPosition = title.indexOf("(");
                                if (endPosition >= 0) {
                                    title = title.substring(0, endPosition);
                                }

                                // Several ids can map to the same ProductDetails;
                                // launchPurchaseFlow uses the id to pick the offer token.
                                _inAppProductDetails.put(sku, skuDetail);
                                logDebug("Sku: " + sku + " - Title = " + title + " - Description = " + Html.fromHtml(description).toString() + " Price: " + price);

                            }
                        }

                        // Final Subscription List
                        logDebug("MYARRAY TOTAL SIZE: "+myArray.size());
                        // One response ends the chain: status 1 with a message if neither query
                        // found anything, otherwise status 0 with the flattened list.
                        if(myArray.isEmpty()){
                            logDebug("ERROR getProductDetails + getSubscriptionDetails: 0 DETAILS FOUND.");
                            myArray.add("getProductDetails: 0 DETAILS FOUND.");
                            UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 1, myArray.toArray());
                        }
                        else {
                            UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 0, myArray.toArray());
                        }
                    }
            );
        }
    }

    /**
     * Restore entry point. Each found item is reported on its own through
     * sendNativeResponseBillingRestoreOnOpenGLThread, and a summary follows once the subscription
     * step runs.
     */
    void queryPurchaseAsync() {
        if (!mBillingConnected) {
            logDebug("ERROR queryPurchaseAsync: BillingClient disconnected. Re-initialize.");
            UtilActivity.sendNativeResponseBillingRestoreOnOpenGLThread(1, 1, 1, "Billing client disconnected","");
            initialize();


            return;
        }

        // Skips the in-app query when nothing non-consumable needs restoring;
        // backupRestoreInAppValue then keeps whatever it already holds, 203 on a fresh instance.
        if(!mActivity._notConsumableInAppList.isEmpty()) {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();

            mBillingClient.queryPurchasesAsync(queryPurchasesParams, this::onQueryPurchasesInAppResponse);

        } else {

            internalPurchaseSubscriptionAsync();

        }

    }
    private void internalPurchaseSubscriptionAsync() {

        // With no subscriptions to check, the restore ends here, reporting only the in-app outcome
        // with 203 as the subscription status.
        if(mActivity._subscriptionInAppList.isEmpty()){
            UtilActivity.sendNativeResponseBillingRestoreOnOpenGLThread(1, backupRestoreInAppValue, 203,backupRestoreInAppError,"");
            return;
        }
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        mBillingClient.queryPurchasesAsync(queryPurchasesParams, this::onQueryPurchasesSubscriptionResponse);

    }

    private void onQueryPurchasesInAppResponse(BillingResult billingResult, List<Purchase> list) {
        // A failed in-app query still continues to the subscription query, with in-app status 1
        // and the response code as error text.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            logDebug("Problem getting inapp purchases: " + billingResult.getDebugMessage());
            backupRestoreInAppError="BillingResponseCode Error: "+billingResult.getResponseCode();
            backupRestoreInAppValue=1;
            //Response del Inapp fallida.
            internalPurchaseSubscriptionAsync();
            return;
        }

        // iterar sobre las compras retreived

        int totalReponseInAppRestore = 0;

        // A copy, so removing restored items leaves the activity's list intact; what remains
        // afterwards are the non-consumables with no valid purchase.
        ArrayList<String> _notRestoredItemList = new ArrayList<>(mActivity._notConsumableInAppList);

        for (Purchase purchase : list){

            logDebug("Restore InApp: " + purchase.getOrderId() + ", State: " + purchase.getPurchaseState() + ", " + purchase.toString());
            // Only purchased items with a valid signature count; each is sent at once with code
            // 200, its first product id and its JSON.
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)) {
                //Enviar la compra a openGL
                UtilActivity.sendNativeResponseBillingRestoreOnOpenGLThread(1, 200, 203,purchase.getProducts().get(0),purchase.getOriginalJson());

                // Removes the first match; breaking right after avoids iterating a list that was
                // just modified.
                for (String item : _notRestoredItemList) {
                    if(item.equals(purchase.getProducts().get(0))){
                        _notRestoredItemList.remove(purchase.getProducts().get(0));
                        break;
                    }
                }
                totalReponseInAppRestore++;
            }
        }
        logDebug("queryPurchases inapp found: " + totalReponseInAppRestore);

        // Each non-consumable left unmatched is reported with 201.
        for (String item: _notRestoredItemList) {
            UtilActivity.sendNativeResponseBillingRestoreOnOpenGLThread(1, 201, 203,item,"");
        }

        // Any restored item sets the in-app status to 0, while none sets 202 with an error text;
        // the subscription step sends this value with each reply.
        if (totalReponseInAppRestore>0){
            backupRestoreInAppValue=0;
            backupRestoreInAppError="";
        }
        else {
            backupRestoreInAppValue=202;
            backupRestoreInAppError="Restore purchase item not found";
        }
        //Response del Inapp success.
        internalPurchaseSubscriptionAsync();
    }


    private void onQueryPurchasesSubscriptionResponse(BillingResult billingResult, List<Purchase> list) {
        // A failed subscription query ends the restore with subscription status 1 and no summary
        // message.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            logDebug("Problem getting subscription purchases: " + billingResult.getDebugMessage());
            UtilActivity.sendNativeResponseBillingRestoreOnOpenGLThread(1, backupRestoreInAppValue, 1,"BillingResponseCode Error: "+billingResult.getResponseCode(),"");
            return;
        }

        // iterar sobre las compras retreived

        int totalReponseSubRestore = 0;

        for (Purchase purchase : list){

            logDebug("Restore Subscription: " + purchase.getOrderId() + ", State: " + purchase.getPurchaseState() + ", " + purchase.toString());
            // Same filter as the in-app pass; each valid subscription is sent with 200 in the
            // subscription slot.
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)) {
                //Enviar la compra a openGL
                UtilActivity.sendNativeResponseBillingRestoreOnOpenGLThread(1, backupRestoreInAppValue, 200,purchase.getProducts().get(0),purchase.getOriginalJson());
                totalReponseSubRestore++;
            }
        }

        logDebug("queryPurchasesSubscription item found: " + totalReponseSubRestore);

        // A summary follows the per-item messages: 0 if any subscription was restored, 202
        // otherwise.
        if (totalReponseSubRestore>0){
            // succes in susbcription
            UtilActivity.sendNativeResponseBillingRestoreOnOpenGLThread(1, backupRestoreInAppValue, 0,"","");
        }
        else {
            // error in subscription
            UtilActivity.sendNativeResponseBillingRestoreOnOpenGLThread(1, backupRestoreInAppValue, 202,"","");
        }

    }

    void verifyPurchase(Purchase purchase) {
    }
    /**
     * Start a purchase or subscription replace flow
     * @param productId The bundle id or subscription id you want to purchase.
     */

    void launchPurchaseFlow(String productId) {

        if (!mBillingConnected) {
            logDebug("ERROR launchPurchaseFlow: BillingClient disconnected. Re-initialize.");
            UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 1,"Billing client disconnected","");
            initialize();
            return;
        }

        // Only ids cached by the latest getProductDetails call can be bought.
        ProductDetails productDetails = _inAppProductDetails.get(productId);
        if(productDetails==null) {
            logDebug("ERROR launchPurchaseFlow: Product not found");
            UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 1,"productDetails null for id: "+ productId,"");
            return;
        }

        logDebug("Launching flow for offerId: "+productId+" and productId: "+productDetails.getProductId());

        String offerToken="";
        // For subscriptions the id selects an offer: the first offer in list order whose offer id
        // or base plan id equals productId supplies the token for the flow.
        if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)){
            if (productDetails.getSubscriptionOfferDetails()!=null) {
                for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {


                    if (offerDetails.getOfferId()!=null && offerDetails.getOfferId().equals(productId)) {
                        offerToken = offerDetails.getOfferToken();
                        logDebug("Found offer for id: "+ productId + "with offerToken: "+offerToken+" with renewal period: "+ offerDetails.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod());
                        break;
                    }
                    if (offerDetails.getBasePlanId().equals(productId)) {
                        offerToken = offerDetails.getOfferToken();
                        logDebug("Found basePlan for id: "+ productId + " with offerToken: "+offerToken+" with renewal period: "+ offerDetails.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod());
                        break;
                    }

                }
            }
        }

        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);
        if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)){
            paramsBuilder.setOfferToken(offerToken);
        }
        productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(paramsBuilder.build());

        // Subscriptions first query owned subscriptions so an existing one can be replaced; the
        // flow itself is launched from checkIfActiveSubscription.
        if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)){
            logDebug("Checking if we have an active subscription...");
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    this::checkIfActiveSubscription
            );
            return;
        }

        // One-time products launch immediately. The purchase result comes back through
        // onPurchasesUpdated; only the immediate response code is logged here.
        billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(trackUUID)
                .build();

        BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        logDebug("Purchase responseCode: " + billingResult.getResponseCode());

    }

    private void checkIfActiveSubscription(BillingResult billingResult, List<Purchase> purchaseList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            logDebug("Problem getting purchases: " + billingResult.getDebugMessage());
        }
        // Only the first purchase in the list is treated as the active subscription.
        Purchase activeSubscription=null;
        for (Purchase purchase : purchaseList) {
            logDebug("Found subscription: " + purchase.getOrderId() + ", State: " + purchase.getPurchaseState() + ", " + purchase.toString());
            activeSubscription=purchase;
            break;
        }

        if(activeSubscription!=null) {
            // An acknowledged subscription is replaced by the new one through its purchase token,
            // charged at full price. An unacknowledged one blocks the purchase with status 1.
            if(activeSubscription.isAcknowledged()){
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(trackUUID)
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(activeSubscription.getPurchaseToken())
                                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE)
                                .build())
                        .build();
            }
            else {
                logDebug("ERROR checkIfActiveSubscription: Purchase not isAcknowledged");
                UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 1, "Purchase not isAcknowledged in checkIfActiveSubscription for bundle: "+activeSubscription.getProducts().get(0), activeSubscription.getOriginalJson());
                return;
            }

        }
        else {
            logDebug("Purchasing a new subscription...");
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(trackUUID)
                    .build();
        }

        // The flow's result reaches onPurchasesUpdated.
        BillingResult flowResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        logDebug("Purchase responseCode: " + flowResult.getResponseCode());

    }

    /**
     * Maps the flow outcome to purchase statuses. OK with a list sends each purchase to
     * handlePurchase, a user cancel sends 2 and already owned sends 102. Anything else, including
     * OK with a null list, sends 1 with the debug message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        logDebug("onPurchaseUpdate billingResult: "+billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 2,"","");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 102,"","");
        } else {
            logDebug("ERROR onPurchasesUpdated: Failed Purchase.");
            UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 1,billingResult.getDebugMessage(),"");
        }
    }

    /**
     * Handles the purchase
     *
     * @param purchase Purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        logDebug("Purchase: " + purchase.getOrderId() + ", State: " + purchase.getPurchaseState() + ", " + purchase.toString());

        // The signature is checked before the state, so an unverifiable purchase is rejected
        // whatever its state.
        if (!isSignatureValid(purchase)) {
            logDebug("ERROR handlePurchase: Invalid Purchase Signature");
            UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 1,"handlePurchase invalid signature for bundle: "+purchase.getProducts().get(0),purchase.getOriginalJson());
            return;
        }

        // Pending purchases are reported with 103, together with the product id and JSON, and get
        // no further handling here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 103,purchase.getProducts().get(0),purchase.getOriginalJson());
            return;
        }

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            logDebug("ERROR handlePurchase: Invalid Purchase State");
            UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 1,"handlePurchase in state: "+purchase.getPurchaseState()+" for bundle: "+purchase.getProducts().get(0),purchase.getOriginalJson());
            return;
        }

        // Non-consumables and subscriptions are acknowledged once, since Play refunds purchases
        // that stay unacknowledged. Success is reported from the acknowledge callback, not here.
        if (!purchase.isAcknowledged() && (mActivity.isNotConsumable(purchase.getProducts().get(0)) || mActivity.isSubscription(purchase.getProducts().get(0)))) {
            acknowledgePurchase(purchase);
        }

        // Consumables are consumed, which also lets the same product be bought again; the consume
        // callback sends the success status.
        if (mActivity.isConsumable(purchase.getProducts().get(0))) {
            consumePurchase(purchase);
        }
    }

    /**
     * After being called, the purchase is considered successful
     *
     * @param purchase the successful purchase to be acknowledged
     */
    private void acknowledgePurchase(Purchase purchase) {
        // Status 0 with the product id and JSON is sent only after Play confirms the
        // acknowledgement; a failure sends status 1 with the response code.
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                logDebug("ERROR onAcknowledgePurchaseResponse: Invalid BillingResponseCode");
                UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 1,"acknowledgePurchase, billingResponseCode: " + billingResult.getResponseCode() +" for bundle: "+purchase.getProducts().get(0),purchase.getOriginalJson());
                return;
            }

            UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 0,purchase.getProducts().get(0),purchase.getOriginalJson());
            logDebug("Acknowledge Purchase: " + purchase.getProducts().get(0));
        });
    }

    /**
     * Called after being consumed, the purchase is considered successful
     *
     * @param purchase the successful purchase to be consumed
     */
    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Reports the same way as acknowledgePurchase, once the consume call completes.
        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                logDebug("ERROR onConsumeResponse: Invalid BillingResponseCode");
                UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 1,"consumePurchase, billingResponseCode: " + billingResult.getResponseCode() +" for bundle: "+purchase.getProducts().get(0),purchase.getOriginalJson());
                return;
            }
            UtilActivity.sendNativeResponseBillingPurchaseOnOpenGLThread(0, 0,purchase.getProducts().get(0),purchase.getOriginalJson());
            logDebug("Consume Purchase: " + purchase.getProducts().get(0));
        };

        mBillingClient.consumeAsync(consumeParams, listener);
    }

    //region Listener

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        logDebug("onBillingSetupFinished billingResult: "+billingResult.getResponseCode());
        // Success marks the client connected; any other result schedules a retry with the current
        // backoff delay.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mBillingConnected = true;
            logDebug("Billing Library connected.");

            return;
        }
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only clears the flag. The next request calls initialize, and the client was also built
        // with automatic reconnection.
        mBillingConnected = false;
        logDebug("Billing Library disconnected.");
    }

    //endregion

    //region Helper methods

    public boolean checkProductInCache(String productId)
    {
        // True when getProductDetails cached details under this id: a product id for in-app items,
        // or an offer or base plan id for subscriptions.
        ProductDetails details = _inAppProductDetails.get(productId);
        return (details != null);
    }

    private boolean isSignatureValid(Purchase purchase) {
        try {
            // The key is decoded and parsed on every call, and the signature is checked with
            // SHA1withRSA over the UTF-8 bytes of the purchase's original JSON. Any exception,
            // such as bad Base64 or a malformed key, is logged and counts as invalid.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            byte[] signatureBytes = Base64.decode(purchase.getSignature(), Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signatureBytes);
        } catch (Exception e) {
            logError("Purchase signature check failed: " + e.getMessage());
            return false;
        }
    }

    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // Schedules the next attempt, then doubles the delay up to the cap. The delays run 1 s, 2
        // s, 4 s and so on up to 512 s, then 900 s for each later failure, because 1,024,000 ms
        // exceeds the 900,000 ms cap.
        handler.postDelayed(
                () -> mBillingClient.startConnection(MyBillingImpl.this),
                reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    private void logError(String msg) {
        Log.e(mDebugTag, "Billing Library error: " + msg);
    }

    private void logWarn(String msg) {
        Log.w(mDebugTag, "Billing Library warning: " + msg);
    }

    /**
     * All billing debug output goes under the mDebugTag tag.
     */
    private void logDebug(String msg) {
        Log.d(mDebugTag, msg);
    }
    //endregion
}
