/*
 * Host stand-in, not app code: a phone has the Play Store's billing service, which Play Billing's
 * client binds to; the Robolectric device has none (the bind fails and every setup answers
 * BILLING_UNAVAILABLE). This shadow of the library's client (BillingClientImpl, what
 * BillingClient.newBuilder(..).build() makes) stands in for that service: it connects, knows the
 * store's subscription products, and ends every purchase flow the way Play does when the user does
 * not pay (the sheet is closed: USER_CANCELED, no purchase). It grants nothing and keeps no
 * purchase history. Only a test's own call to answerNextPurchaseWith makes the next flow end with
 * a purchase; reset() (called before each test) disarms it, so no armed purchase outlives its test.
 * Answers arrive on the main thread, as Play's do.
 * The shadow is of BillingClient.Builder: build() still runs the library's own checks, then hands
 * out this service's client (the library's BillingClientImpl itself can't be rewritten by
 * Robolectric's instrumentation).
 * Installed for the start and the tests through robolectric.properties (shadows=...).
 */
package standin.host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClient {

    /** The store's subscription products (those of the stand-in server's offers): id -> title, price. */
    private static final Map<String, String[]> SUBSCRIPTIONS = new LinkedHashMap<>();

    static {
        SUBSCRIPTIONS.put("svod_monthly", new String[]{"Monthly subscription", "4990000", "P1M"});
        SUBSCRIPTIONS.put("svod_yearly", new String[]{"Yearly subscription", "49990000", "P1Y"});
    }

    /** Set only by a test: the product the next purchase flow ends bought with. */
    private static String nextPurchase;
    /** Purchase flows answered so far (a test waits on it). */
    private static int flowsAnswered;

    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    /** Makes the next purchase flow end with a purchase of this product (once). */
    public static void answerNextPurchaseWith(String productId) {
        nextPurchase = productId;
    }

    /** Disarms a purchase armed and not used by an earlier test (Robolectric runs no @Resetter of a shadow named in robolectric.properties). */
    public static void reset() {
        nextPurchase = null;
    }

    public static int flowsAnswered() {
        return flowsAnswered;
    }

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return reflector(BuilderReflector.class, realBuilder).setListener(listener);
    }

    @Implementation
    protected BillingClient build() {
        reflector(BuilderReflector.class, realBuilder).build();
        return new StandInClient(listener);
    }

    @ForType(BillingClient.Builder.class)
    interface BuilderReflector {
        @Direct
        BillingClient.Builder setListener(PurchasesUpdatedListener listener);

        @Direct
        BillingClient build();
    }

    /** The client of the stand-in billing service. */
    private static final class StandInClient extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private boolean connected;

        StandInClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            connected = true;
            post(() -> stateListener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK)));
        }

        @Override
        public void endConnection() {
            connected = false;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
            if (!connected) {
                post(() -> detailsListener.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), null));
                return;
            }
            List<SkuDetails> details = new ArrayList<>();
            if (BillingClient.SkuType.SUBS.equals(params.getSkuType())) {
                for (String id : params.getSkusList()) {
                    String[] product = SUBSCRIPTIONS.get(id);
                    if (product != null) {
                        details.add(skuDetails(id, product));
                    }
                }
            }
            post(() -> detailsListener.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), details));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!connected) {
                return result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
            final String bought = nextPurchase;
            nextPurchase = null;
            post(() -> {
                flowsAnswered++;
                if (bought == null) {
                    listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
                } else {
                    listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                            Collections.singletonList(purchase(activity.getPackageName(), bought)));
                }
            });
            return result(BillingClient.BillingResponseCode.OK);
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
            post(() -> historyListener.onPurchaseHistoryResponse(result(connected
                    ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.SERVICE_DISCONNECTED),
                    connected ? new ArrayList<>() : null));
        }

        // The library's abstract members the app does not call.
        @Override
        public boolean isReady() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getConnectionState() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener priceListener) {
            throw new UnsupportedOperationException();
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }

    private static SkuDetails skuDetails(String id, String[] product) {
        try {
            long micros = Long.parseLong(product[1]);
            return new SkuDetails(new JSONObject()
                    .put("productId", id).put("type", BillingClient.SkuType.SUBS)
                    .put("title", product[0]).put("description", product[0])
                    .put("price", String.format(java.util.Locale.US, "€%.2f", micros / 1e6))
                    .put("price_amount_micros", micros).put("price_currency_code", "EUR")
                    .put("subscriptionPeriod", product[2]).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase purchase(String packageName, String productId) {
        long now = System.currentTimeMillis();
        try {
            return new Purchase(new JSONObject()
                    .put("orderId", "GPA.0000-0000-0000-" + (now % 100000))
                    .put("packageName", packageName).put("productId", productId)
                    .put("purchaseTime", now).put("purchaseState", 0)
                    .put("purchaseToken", "standin-token-" + now)
                    .put("autoRenewing", true).put("acknowledged", false).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
