/*
 * Wraps the Google Play in-app billing service (API version 3) for one premium product and its
 * sale variant. The constructor binds the service and mServiceConn fills mService asynchronously,
 * so calls made before that connection do nothing or fall into error paths. makeNetworkQuery reads
 * owned purchases; a purchase starts in startBuy, whose launched flow returns to the host
 * activity's onActivityResult, which must pass request 1001 to activityGetResult. Both paths
 * record ownership in the offline_map_access preference, the isPremium field, the abstract
 * saveUserStatusToServer hook and the optional OnBilling listener. The context must be an Activity
 * for the purchase flow and finish calls, and the owner must unbind the service.
 */
package com.beldario.cityguides1268.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.helper.FlurryUtil;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.interfaces.OnBilling;
import com.beldario.cityguides1268.map_module.SuperMapActivity;
import com.beldario.cityguides1268.sale.SaleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingHelper {

    private static final String LOG_TAG = "BillingHelper";

    /**
     * Optional listener; hideBuyFromDrawer and closeAds are called once premium is confirmed, and
     * null is allowed.
     */
    private OnBilling onBilling;

    /**
     * Product ids accepted as proof of premium; SKU_SALE is bought only when startBuy gets isSale
     * true.
     */
    private String SKU = "offline_map_access";
    private String SKU_SALE = "offline_map_access_sale";
    Context context;

    /**
     * Cached ownership, set by queryIsUserPremium or a successful purchase; buy actions consult it
     * to show the already-owner dialog instead of buying.
     */
    private boolean isPremium = false;
    /**
     * When true, closing any of this helper's dialogs finishes the host, which then must be an
     * Activity.
     */
    private boolean isFinishByCancel = false;
    private String from = "";
    /**
     * Either empty, "banner" or "alert", appended to BillingActivity's start and end buy events.
     */
    private String startBuyType = "";

    public IInAppBillingService mService;
    MyPreferencesManager myPreferencesManager;
    public static final String TABLE_NAME = "premium_users";

    public BillingHelper(Context context, boolean isFinishByCancel, String from) {
        this.from = from;
        this.context = context;
        this.isFinishByCancel = isFinishByCancel;
        myPreferencesManager = new MyPreferencesManager(context);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding completes asynchronously; mService stays null until mServiceConn's callback
        // runs.
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void showBuyAlert() {
        // Only BillingActivity gets the show-alert event and the ALERT buy type; other hosts keep
        // the previous startBuyType.
        if (context instanceof BillingActivity) {
            ((BillingActivity) context).sendEvent("buy", from, "show alert");
            setStartBuyType(StartBuyType.ALERT);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        String message = context.getString(R.string.but_premium_you_will_get);
        boolean isAccessPaid = isAccessToOfflineMapPaid();
        // The offline map is named in the message only when isAccessToOfflineMapPaid holds.
        if (isAccessPaid) {
            message += ", " + context.getString(R.string.map_offline_map).toLowerCase();
        }
        message += ".";
        alert.setMessage(message);
        alert.setPositiveButton(context.getString(R.string.buy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // isPremium is read on click, not when the dialog was built, so a query finishing
                // meanwhile is respected.
                if (isPremium) {
                    userAlreadyOwnerAlert();
                } else {
                    startBuy(false);

                }
            }
        });

        alert.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isFinishByCancel) {
                    ((android.app.Activity) context).finish();
                }
            }
        });

        // Not cancellable, so the user must choose one of the two buttons.
        alert.setCancelable(false);

        alert.show();

    }


    public void setOnBilling(OnBilling onBilling) {
        this.onBilling = onBilling;
    }

    /**
     * Releases the binding made in the constructor; call it once per helper.
     */
    public void stopService() {
        context.unbindService(mServiceConn);
    }


    public void buyPressed(boolean isSale) {
            if (isPremium) {
                userAlreadyOwnerAlert();
            } else {
                startBuy(isSale);
            }
    }

    public boolean isAccessToOfflineMapPaid() {
        int paidAppStatus = Prefs.getPaidAppStatus();

        final String defaultAppLanguage = myPreferencesManager.loadStringPreferences("start_default_language");
        String currentAppLanguage = Locale.getDefault().getLanguage();
        // Paid when the app status is anything but FREE and the device language differs from the
        // saved start language; e.g. status 1, saved "en", device "fr" gives true, while device
        // "en" gives false.
        if (paidAppStatus != AccessHelper.FREE && !defaultAppLanguage.equals(currentAppLanguage)) {
            return true;
        } else {
            return false;
        }
    }

    private void userAlreadyOwnerAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.you_already_premium));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (isFinishByCancel) {
                    ((Activity)context).finish();
                }
            }
        });
        builder.show();
    }

    public boolean queryIsUserPremium(AlertDialog dialog) {
        try {
            if (mService != null) {
                // API version 3, "inapp" products and a null continuation token, so only the first
                // page of owned items is read.
                Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                // 0 means OK; any other code leaves preferences, server and isPremium untouched
                // and returns the cached value.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    // A missing list shows a toast and reports not premium without changing stored
                    // state.
                    if (purchaseDataList == null) {
                        Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (ownedSkus == null) {
                        Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String ownedSku = ownedSkus.get(i);
                        // The first matching SKU wins and returns at once, after marking premium
                        // in preferences, on the server, in the field and in the listener, and
                        // closing the passed dialog.
                        if (ownedSku != null && (ownedSku.equals(SKU) || ownedSku.equals(SKU_SALE))) {
                            myPreferencesManager.saveIntPreferences("offline_map_access", 1);
                            saveUserStatusToServer(true);

                            isPremium = true;
                            if (onBilling != null) {
                                onBilling.hideBuyFromDrawer();
                                onBilling.closeAds();
                            }
                            Log.d(LOG_TAG, "User is premium");
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            return isPremium;
                        }
                    }
                    // Reached only when no owned SKU matches, so a successful query with no match
                    // revokes premium everywhere.
                    myPreferencesManager.saveIntPreferences("offline_map_access", 0);
                    saveUserStatusToServer(false);
                    isPremium = false;
                }
            }
        } catch (RemoteException e) {
            Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();
            return false;
        }
        return isPremium;
    }



    /**
     * Implemented by the owner to mirror premium status remotely; called with true on a found or
     * new purchase and false when the query finds none.
     */
    public abstract void saveUserStatusToServer(boolean isPremium);

    /**
     * Shared by the constructor's bind and all unbind calls, so the same instance must be used for
     * both.
     */
    public ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, queryIsUserPremium skips the query and startBuy ends in its
            // error path.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public void makeNetworkQuery() {
        final Handler handler = new Handler();
        // The one-second delay gives the binding time to connect; if it still has not, the query
        // does nothing and isPremium keeps its value.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                queryIsUserPremium(null);
            }
        }, 1000);

    }

    public void activityGetResult(int resultCode, Intent data) {
        if (data == null) {
            Toast.makeText(context, "Error. Try again.", Toast.LENGTH_LONG).show();
        } else {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Needs both RESULT_OK and purchase JSON; a user cancel or missing data shows the
            // generic billing error dialog.
            if (resultCode == android.app.Activity.RESULT_OK && purchaseData != null) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // productId is read from the purchase JSON; a missing key throws
                    // JSONException, handled below as its own error.
                    String sku = jo.getString("productId");
                    if (sku != null && (sku.equals(SKU) || sku.equals(SKU_SALE))) {

                        // Each host type logs its own end events; only BillingActivity appends the
                        // buy type, e.g. "end buy banner".
                        if (context instanceof BillingActivity) {
                            ((BillingActivity) context).sendEvent("buy", from, "end buy " + startBuyType);
                            ((BillingActivity) context).sendEvent("activation", "buy", "load");//Flurry
                        }
                        if (context instanceof SaleActivity) {
                            ((SaleActivity) context).sendEvent("buy", from, "end buy");
                            ((SaleActivity) context).sendEvent("activation", "buy", "load");//Flurry
                        }
                        if (context instanceof SuperMapActivity) {
                            ((SuperMapActivity) context).sendEvent("buy", from, "end buy");
                            ((SuperMapActivity) context).sendEvent("activation", "buy", "load");//Flurry
                        }

                        // Same bookkeeping as a successful ownership query, followed by a
                        // confirmation dialog.
                        myPreferencesManager.saveIntPreferences("offline_map_access", 1);
                        isPremium = true;
                        if (onBilling != null) {
                            onBilling.hideBuyFromDrawer();
                            onBilling.closeAds();
                        }
                        saveUserStatusToServer(true);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getString(R.string.now_you_have_premium));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (isFinishByCancel) {
                                    ((Activity)context).finish();
                                }
                            }
                        });
                        builder.show();
                    } else {
                        billingErrorAlert("Invalid SKU");
                    }
                } catch (JSONException e) {
                    billingErrorAlert("JSONException");
                }
            } else {
                billingErrorAlert("Invalid code");
            }
        }
    }

    private void billingErrorAlert(String errorName) {
        Map<String, String> params = new HashMap<String, String>();
        // The error name becomes the event's single parameter key, with "load" as value.
        params.put(errorName, "load");
        FlurryUtil.logEvent("billing error", params);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Billing error!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (isFinishByCancel) {
                    ((Activity)context).finish();
                }
            }
        });
        builder.show();
    }

    public enum StartBuyType {
        BANNER, ALERT
    }


    public void setStartBuyType(StartBuyType buyType) {
        // Maps the enum to the lower-case text appended to purchase events.
        if (buyType.equals(StartBuyType.BANNER)) {
            startBuyType = "banner";
        }
        if (buyType.equals(StartBuyType.ALERT)) {
            startBuyType = "alert";
        }
    }

    public void startBuy(final boolean isSale) {
        final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            // Result codes passed from doInBackground to onPostExecute.
            private int ERROR = 0;
            private int SUCCESS = 1;
            private int ALREADY_PREMIUM = 2;
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background request, logging the start event for
                // the matching host type.
                if (context instanceof BillingActivity) {
                    ((BillingActivity) context).sendEvent("buy", from, "start buy " + startBuyType);
                }

                if (context instanceof SaleActivity) {
                    ((SaleActivity) context).sendEvent("buy", from, "start buy");
                }
                if (context instanceof SuperMapActivity) {
                    ((SuperMapActivity) context).sendEvent("buy", from, "start buy");
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {

                try{
                    // Ask the billing service for a buy intent and launch it
                    String productSku = SKU;
                    // isSale chooses the sale product id; the banner and dialog both pass false,
                    // so they always use the regular one.
                    if (isSale) {
                        productSku = SKU_SALE;
                    }
                    // Version 3, this package, the chosen product as an "inapp" item, and a fixed
                    // payload string.
                    Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), productSku, "inapp",
                            "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                    int response = buyIntentBundle.getInt("RESPONSE_CODE");
                    // 0 is OK: the buy intent is launched with request code 1001, which the host
                    // must route to activityGetResult; 7 is item already owned.
                    if (response == 0) {
                        // success
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        ((android.app.Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                                Integer.valueOf(0), Integer.valueOf(0),	Integer.valueOf(0));
                        return SUCCESS;
                    } else if (response == 7) {
                        return ALREADY_PREMIUM;
                    } else {
                        return ERROR;
                    }
                } catch (RemoteException e) {
                    Log.d(LOG_TAG, "RemoteException");
                    return ERROR;
                } catch (IntentSender.SendIntentException e) {
                    Log.d(LOG_TAG, "SendIntentException");
                    return ERROR;
                } catch (Exception e) {
                    // Any other exception, such as one thrown while mService is still null, also
                    // becomes ERROR.
                    return ERROR;
                }

            }

            @Override
            protected void onPostExecute(Integer res) {
                // SUCCESS only means the purchase screen opened; the outcome arrives later through
                // activityGetResult.
                if (res == SUCCESS) {
                    Log.d(LOG_TAG, "Billing is success");
                } else if (res == ERROR){
                    billingErrorAlert("Invalid buy");
                } else {
                    userAlreadyOwnerAlert();
                }
            }
        };
        // On Honeycomb and later, executeOnExecutor runs the task on the thread pool instead of
        // the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }
    }
}
