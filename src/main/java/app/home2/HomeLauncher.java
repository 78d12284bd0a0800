/*
 * Fetches home screen catalogue data through WelleliaWebClient and delivers it either to a
 * HomeDataCallback or, as Parcelable intent extras, to a new MainActivity that replaces the
 * current activity. The load and refresh methods reset the shared list fields, raise
 * pendingRequests once per request and then issue the requests. Each response is parsed with the
 * client's Gson into one field and counted by onLoadFinished, which decides when to deliver. A
 * georestricted response shows a single dialog whose button finishes the activity, and it is not
 * counted. Collections loading and logout stand apart: one launches MainActivity with the
 * collections, the other clears the stored session unless an unlocked user is found.
 */
package app.home2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.PublicCollectionModel;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.MainActivity;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.ArrayList;
import java.util.Arrays;

import callbacks.HomeDataCallback;
import app.ui.fragments.BoolConstants;
import data.UserRepository;
import app.dialogs.DialogHelper;
import util.NetworkUtils;

public class HomeLauncher
{
    /**
     * The screen that hosts the georestriction dialog and is finished when MainActivity starts.
     * When it is null, every public method does nothing and logout returns false.
     */
    private Activity activity;
    /**
     * Application context taken from the activity and used to build intents, check connectivity
     * and open the user repository. It is set only when an activity is given.
     */
    private Context context;
    /**
     * Optional dialog supplied by the caller. launchMainAndDismiss, launchMainWithCollections and
     * launchHomeScreen dismiss it if it is showing, launchMain leaves it alone, and logout only
     * hides it.
     */
    private ProgressDialog progressDialog;
    private DialogHelper apiHelper;
    /**
     * Each response callback replaces its list field with a new list instead of appending to it. A
     * list already handed to a callback or an intent is therefore not changed by this class
     * afterwards.
     */
    private ArrayList<CatalogueShow> latestShows;
    private ArrayList<CatalogueShow> popularShows;

    /**
     * Filled only by loadCollectionsWithCallback and sent only by launchMainWithCollections. It
     * starts null and is never reset, so a failed request or parse leaves its last value in place.
     */
    private ArrayList<PublicCollectionModel> collections;


    /**
     * The lists below are all sent together, in the same order, to onHomeData or as six intent
     * extras.
     */
    private ArrayList<CatalogueEpisodeItemExtendedInformation> latestEpisodes;
    private ArrayList<CatalogueEpisodeItemExtendedInformation> freeEpisodes;
    private ArrayList<SmallEpisodeViewModel> viewedEpisodes;
    private ArrayList<CatalogueEpisodeItemExtendedInformation> continueWatching;
    /**
     * These counters belong to this HomeLauncher alone. A batch is complete
     * when completedRequests catches up with pendingRequests, and both then return to 0.
     */
    private int pendingRequests = 0;
    private int completedRequests = 0;
    /**
     * Set when an offline result has already delivered the current batch, so the rest only count.
     */
    private boolean homeDeliveredEarly = false;
    /**
     * Prevents georestricted responses from stacking dialogs: the first one shows the dialog and
     * later ones return without showing another. The dialog's button clears the flag before
     * finishing the activity.
     */
    private boolean georestrictedDialogShown = false;

    /**
     * Counts one finished request and decides whether to deliver. Online, with four requests:
     * results one to three leave completedRequests below pendingRequests and return; the fourth
     * matches, resets both counters to 0 and delivers. Offline: the first result (1 of 4) sets
     * homeDeliveredEarly and delivers at once, results two and three return on that flag, and the
     * fourth resets the counters and the flag without delivering again.
     */
    private void onLoadFinished(final HomeDataCallback callback) {

        // The pre-increment includes the result being reported before the comparison. Both
        // counters are cleared here because the load methods only ever add to pendingRequests.
        if (++completedRequests == pendingRequests) {
            completedRequests = 0;
            pendingRequests = 0;

            // The flag must be cleared here. If it stayed set, every partial result of the next
            // batch would return on it, and its completion would take this branch, so that batch
            // would never deliver.
            if (homeDeliveredEarly) {
                homeDeliveredEarly = false;
                return;
            }
        } else if (homeDeliveredEarly || NetworkUtils.isOnline(context)) {
            // While online, a partial batch waits for the remaining results. Offline, the first
            // result delivers home at once with whatever lists are filled so far.
            return;
        } else {
            // Only the first result of an offline batch gets here, because the flag then sends
            // later partial results to the return above.
            homeDeliveredEarly = true;
        }

        // A callback takes priority over launching: it receives the lists as they stand, and this
        // class neither starts MainActivity nor finishes the activity.
        if (callback != null) {
            callback.onHomeData(viewedEpisodes, latestEpisodes, freeEpisodes, latestShows, popularShows, continueWatching);
            return;
        }

        // Reached when the batch completes with no callback, or offline on the first result.
        launchHome();
    }

    /**
     * Builds a launcher with no progress dialog, so the dismiss and hide steps in the launch
     * methods and in logout are skipped.
     */
    public HomeLauncher (Activity activity) {
        this.activity = activity;
        // The context and the dialog helper are derived only when an activity is given; otherwise
        // both stay null, and the context checks in the public methods stop all work.
        if (activity != null) {
            this.context = activity.getApplicationContext();
            this.apiHelper = new DialogHelper(activity);
        }
        this.progressDialog = null;
    }

    /**
     * Same as the other constructor, but keeps the caller's progress dialog so that starting
     * MainActivity can dismiss it and logout can hide it.
     */
    public HomeLauncher (Activity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        if (activity != null) {
            this.context = activity.getApplicationContext();
            this.apiHelper = new DialogHelper(activity);
        }
        this.progressDialog = progressDialog;
    }



    /**
     * Loads without a callback, so a completed batch, or the first result while offline, ends by
     * launching MainActivity with the lists as extras.
     */
    public void loadHome (WelleliaWebClient apiController) {
        loadHomeWithCallback(apiController, null);
    }

    /**
     * Issues four requests: continue watching, latest episodes, latest shows and most popular
     * shows. Each callback writes a different list field and then reports to onLoadFinished, so
     * the order in which results return does not affect what is delivered.
     */
    public void loadHomeWithCallback(WelleliaWebClient apiController, HomeDataCallback callback) {
        // Without an activity and context, nothing is reset or requested and the callback is never
        // called.
        if (activity != null && context != null) {
            // Every list is first replaced with an empty one. A list whose request fails therefore
            // arrives empty and does not carry data from an earlier load.
            latestEpisodes = new ArrayList<>();
            freeEpisodes = new ArrayList<>();
            latestShows = new ArrayList<>();
            viewedEpisodes = new ArrayList<>();
            continueWatching = new ArrayList<>();
            popularShows = new ArrayList<>();

            // Continue Watching
            pendingRequests++;
            // pendingRequests is raised before the request is issued and is added to rather than
            // reset. Calling a load again before an earlier batch has finished therefore merges
            // both into one count.
            apiController.getContinueWatching(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode responseCode, String requestType, String responseString) {
                    // Only OK parses the body. Any other code except georestriction skips parsing
                    // but still counts the request, leaving the list empty.
                    if (responseCode == WelleliaWebClient.ResultCode.OK) {
                        try {

                            // Gson maps the JSON array straight to an array of model objects. A
                            // malformed body, or a null response string, throws and is caught
                            // below, which keeps the empty list.
                            CatalogueEpisodeItemExtendedInformation[] responseEpisodes = apiController.gson
                                    .fromJson(
                                            responseString.toString(),
                                            CatalogueEpisodeItemExtendedInformation[].class
                                    );

                            // The result is copied into a new ArrayList because Arrays.asList
                            // returns a fixed-size view and the intent extra takes an ArrayList.
                            continueWatching = new ArrayList<>(Arrays.asList(responseEpisodes));
                        } catch (Exception e) {
                            // The failure is recorded only while BoolConstants.DEBUG is
                            // false. Either way the request still counts toward the batch.
                            if (!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        // No dialog is shown once the activity is finishing. In either case, the
                        // response still returns below without being counted.
                        if (activity != null && !activity.isFinishing()) {
                            if (!georestrictedDialogShown) {
                                georestrictedDialogShown = true;
                                // The dialog is shown from inside this response callback, on the
                                // activity passed in, with a listener that ends the screen.
                                DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The flag is reset before finish, so this instance could
                                        // show the dialog again; finish then ends the screen that
                                        // issued the requests.
                                        georestrictedDialogShown = false;
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        // Returning here skips onLoadFinished, so this request is not counted
                        // toward the batch. The dialog's button, which finishes the activity, is
                        // what ends this path.
                        return;
                    }

                    // Reached after an OK response, whether or not it parsed, and after any code
                    // other than georestriction.
                    onLoadFinished(callback);
                }
            });

            // Last Episodes
            pendingRequests++;
            // Fills latestEpisodes, with the same OK, failure and georestriction handling as the
            // continue-watching request.
            apiController.getLatestEpisodes(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode responseCode, String requestType, String responseString) {
                    // As in every callback here, a failed parse is swallowed after reporting, and
                    // the request still counts toward the batch.
                    if (responseCode == WelleliaWebClient.ResultCode.OK) {
                        try {

                            CatalogueEpisodeItemExtendedInformation[] responseEpisodes = apiController.gson
                                    .fromJson(
                                            responseString.toString(),
                                            CatalogueEpisodeItemExtendedInformation[].class
                                    );

                            latestEpisodes = new ArrayList<>(Arrays.asList(responseEpisodes));
                        } catch (Exception e) {
                            if (!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (activity != null && !activity.isFinishing()) {
                            if (!georestrictedDialogShown) {
                                georestrictedDialogShown = true;
                                DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        georestrictedDialogShown = false;
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        return;
                    }

                    onLoadFinished(callback);
                }
            });

            // Last Shows
            pendingRequests++;
            // Fills latestShows. The JSON is parsed as CatalogueShow models rather than as episode
            // items.
            apiController.getLatestShows(new ResultCallback () {
                @Override
                public void onResult(WelleliaWebClient.ResultCode responseCode, String requestType, String responseString) {
                    if (responseCode == WelleliaWebClient.ResultCode.OK) {
                        try {

                            CatalogueShow[] responseShows = apiController.gson
                                    .fromJson(
                                            responseString.toString(),
                                            CatalogueShow[].class
                                    );

                            latestShows = new ArrayList<>(Arrays.asList(responseShows));
                        } catch (Exception e) {
                            if (!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (activity != null && !activity.isFinishing()) {
                            if (!georestrictedDialogShown) {
                                georestrictedDialogShown = true;
                                DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        georestrictedDialogShown = false;
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        return;
                    }

                    onLoadFinished(callback);
                }
            });

            // Most Popular
            pendingRequests++;
            // Fills popularShows. This is the last request in the method, so this call adds four
            // to pendingRequests in total.
            apiController.getMostPopularShows(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode responseCode, String requestType, String responseString) {
                    if (responseCode == WelleliaWebClient.ResultCode.OK) {
                        try {

                            CatalogueShow[] responseShows = apiController.gson
                                    .fromJson(
                                            responseString.toString(),
                                            CatalogueShow[].class
                                    );

                            popularShows = new ArrayList<>(Arrays.asList(responseShows));
                        } catch (Exception e) {
                            if (!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (activity != null && !activity.isFinishing()) {
                            if (!georestrictedDialogShown) {
                                georestrictedDialogShown = true;
                                DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        georestrictedDialogShown = false;
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        return;
                    }

                    onLoadFinished(callback);
                }
            });
        }
    }

    /**
     * Loads public collections with no callback; on any outcome other than georestriction,
     * MainActivity is launched with them.
     */
    public void loadCollections(WelleliaWebClient apiController) {
        loadCollectionsWithCallback(apiController, null);
    }

    /**
     * Makes a single request outside the counters used by the home loads. Its result goes to
     * launchMainWithCollections, not to a HomeDataCallback.
     */
    public void loadCollectionsWithCallback(WelleliaWebClient apiController, final HomeDataCallback callback) {
        if (activity != null && context != null) {
            apiController.getCollection(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode responseCode, String requestType, String responseString) {
                    if (responseCode == WelleliaWebClient.ResultCode.OK) {
                        try {

                            PublicCollectionModel[] responseCollections = apiController.gson
                                    .fromJson(
                                            responseString.toString(),
                                            PublicCollectionModel[].class
                                    );

                            // collections is not reset before the request, so a failed parse keeps
                            // its previous value, which is null if the field was never set.
                            collections = new ArrayList<>(Arrays.asList(responseCollections));
                        } catch (Exception e) {
                            if (!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (activity != null && !activity.isFinishing()) {
                            if (!georestrictedDialogShown) {
                                georestrictedDialogShown = true;
                                DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        georestrictedDialogShown = false;
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        return;
                    }

                    // Also reached for non-OK codes other than georestriction, so the main screen
                    // starts even when no collections were loaded.
                    launchMainWithCollections();
                }
            });
        }
    }



    /**
     * Refreshes without a callback, ending in launchHome once the batch completes, or on the first
     * result while offline.
     */
    public void refreshHome(WelleliaWebClient apiController) {
        refreshHomeWithCallback(apiController, null);
    }

    /**
     * Works like loadHomeWithCallback but issues five requests, adding latest free episodes, so a
     * completed batch needs five counted results.
     */
    public void refreshHomeWithCallback(WelleliaWebClient apiController, final HomeDataCallback callback) {
        if (activity != null && context != null) {
            // The lists are emptied before the requests, so the screen or callback sees only data
            // from this refresh.
            latestEpisodes = new ArrayList<>();
            freeEpisodes = new ArrayList<>();
            latestShows = new ArrayList<>();
            viewedEpisodes = new ArrayList<>();
            continueWatching = new ArrayList<>();
            popularShows = new ArrayList<>();

            // Continue Watching
            pendingRequests++;
            // Same continue-watching request and handling as in loadHomeWithCallback, counted in
            // this refresh's batch.
            apiController.getContinueWatching(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode responseCode, String requestType, String responseString) {
                    if (responseCode == WelleliaWebClient.ResultCode.OK) {
                        try {

                            CatalogueEpisodeItemExtendedInformation[] responseEpisodes = apiController.gson
                                    .fromJson(
                                            responseString.toString(),
                                            CatalogueEpisodeItemExtendedInformation[].class
                                    );

                            continueWatching = new ArrayList<>(Arrays.asList(responseEpisodes));
                        } catch (Exception e) {
                            if (!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (activity != null && !activity.isFinishing()) {
                            if (!georestrictedDialogShown) {
                                georestrictedDialogShown = true;
                                DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        georestrictedDialogShown = false;
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        return;
                    }

                    onLoadFinished(callback);
                }
            });

            // Last Episodes
            pendingRequests++;
            // Fills latestEpisodes for the refresh batch.
            apiController.getLatestEpisodes(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode responseCode, String requestType, String responseString) {
                    if (responseCode == WelleliaWebClient.ResultCode.OK) {
                        try {

                            CatalogueEpisodeItemExtendedInformation[] responseShows = apiController.gson
                                    .fromJson(
                                            responseString.toString(),
                                            CatalogueEpisodeItemExtendedInformation[].class
                                    );

                            latestEpisodes = new ArrayList<>(Arrays.asList(responseShows));
                        } catch (Exception e) {
                            if (!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (activity != null && !activity.isFinishing()) {
                            if (!georestrictedDialogShown) {
                                georestrictedDialogShown = true;
                                DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        georestrictedDialogShown = false;
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        return;
                    }

                    onLoadFinished(callback);
                }
            });

            // Free Episodes
            pendingRequests++;
            // Fills freeEpisodes. Among the shown methods, only this refresh path requests it.
            apiController.getLatestFreeEpisodes(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode responseCode, String requestType, String responseString) {
                    if (responseCode == WelleliaWebClient.ResultCode.OK) {
                        try {

                            CatalogueEpisodeItemExtendedInformation[] responseShows = apiController.gson
                                    .fromJson(
                                            responseString.toString(),
                                            CatalogueEpisodeItemExtendedInformation[].class
                                    );

                            freeEpisodes = new ArrayList<>(Arrays.asList(responseShows));
                        } catch (Exception e) {
                            if (!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (activity != null && !activity.isFinishing()) {
                            if (!georestrictedDialogShown) {
                                georestrictedDialogShown = true;
                                DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        georestrictedDialogShown = false;
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        return;
                    }

                    onLoadFinished(callback);
                }
            });

            // Last Shows
            pendingRequests++;
            // Fills latestShows; its result is counted like the others in this batch.
            apiController.getLatestShows(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode responseCode, String requestType, String responseString) {
                    if (responseCode == WelleliaWebClient.ResultCode.OK) {
                        try {

                            CatalogueShow[] responseShows = apiController.gson
                                    .fromJson(
                                            responseString.toString(),
                                            CatalogueShow[].class
                                    );

                            latestShows = new ArrayList<>(Arrays.asList(responseShows));
                        } catch (Exception e) {
                            if (!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (activity != null && !activity.isFinishing()) {
                            if (!georestrictedDialogShown) {
                                georestrictedDialogShown = true;
                                DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        georestrictedDialogShown = false;
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        return;
                    }

                    onLoadFinished(callback);
                }
            });

            // Most Popular
            pendingRequests++;
            // Fills popularShows. This is the fifth request, so this call adds five to
            // pendingRequests.
            apiController.getMostPopularShows(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode responseCode, String requestType, String responseString) {
                    if (responseCode == WelleliaWebClient.ResultCode.OK) {
                        try {

                            CatalogueShow[] responseShows = apiController.gson
                                    .fromJson(
                                            responseString.toString(),
                                            CatalogueShow[].class
                                    );

                            popularShows = new ArrayList<>(Arrays.asList(responseShows));
                        } catch (Exception e) {
                            if (!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (activity != null && !activity.isFinishing()) {
                            if (!georestrictedDialogShown) {
                                georestrictedDialogShown = true;
                                DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        georestrictedDialogShown = false;
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        return;
                    }

                    onLoadFinished(callback);
                }
            });
        }
    }

    /**
     * Starts MainActivity without any list extras, dismisses the progress dialog first, then
     * finishes this activity.
     */
    public void launchMainAndDismiss() {
        if (activity != null && context != null) {
            Intent mainActivityIntent = new Intent(context, MainActivity.class);

            // The dialog is dismissed before the activity finishes so that it does not outlive the
            // activity that owns it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            activity.startActivity(mainActivityIntent);
            activity.finish();
            // overridePendingTransition is called right after startActivity and finish, so the
            // fade applies to this change of screen.
            activity.overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Same as launchMainAndDismiss, except that any progress dialog is left as it is.
     */
    public void launchMain() {
        if (activity != null && context != null) {
            Intent mainActivityIntent = new Intent(context, MainActivity.class);

            activity.startActivity(mainActivityIntent);
            activity.finish();
            activity.overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    public void launchMainWithCollections() {
        if (activity != null && context != null) {
            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            // Sent under the key collectionList. When collections was never set, the key is stored
            // with no list.
            mainActivityIntent.putParcelableArrayListExtra("collectionList", collections);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            activity.startActivity(mainActivityIntent);
            activity.finish();
            activity.overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Launches without clearing the task. onLoadFinished takes this path when no callback was
     * given.
     */
    public void launchHome() {
        launchHomeScreen(false);
    }

    /**
     * Puts each of the six home lists into the intent, dismisses the progress dialog, starts
     * MainActivity and finishes this activity.
     */
    public void launchHomeScreen(boolean clearTop) {
        if (activity != null && context != null) {
            Intent mainActivityIntent = new Intent(context, MainActivity.class);

            // With clearTop, NEW_TASK combined with CLEAR_TASK empties the existing task, so
            // MainActivity becomes its only activity. Without clearTop, the new screen is pushed
            // and only this activity is finished.
            if (clearTop) {
                mainActivityIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // The key strings are sent exactly as spelled here, and any reader of the intent must
            // use the same strings.
            mainActivityIntent.putParcelableArrayListExtra("lastestViewedEpisodeList", viewedEpisodes);

            mainActivityIntent.putParcelableArrayListExtra("lastestEpisodeList", latestEpisodes);
            mainActivityIntent.putParcelableArrayListExtra("lastestFreeEpisodeList", freeEpisodes);

            mainActivityIntent.putParcelableArrayListExtra("lastestShowList", latestShows);
            mainActivityIntent.putParcelableArrayListExtra("mostPopularShowList", popularShows);
            mainActivityIntent.putParcelableArrayListExtra("continueWatchingEpisodeList", continueWatching);

            // The dialog is dismissed only if it is showing, before the switch of screens.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            activity.startActivity(mainActivityIntent);
            activity.finish();
            activity.overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Returns true, keeping the session, when the repository holds an unlocked user for the
     * client's user id. Otherwise it clears the stored token preferences and local user data and
     * returns false. With no activity it does nothing and returns false.
     */
    public boolean logout(WelleliaWebClient apiController) {
        if (activity != null && context != null) {

            // Looks up the stored user by the id the web client currently holds.
            UserRepository userRepository = UserRepository.getInstance(context);
            User user = userRepository.getUser(apiController.getUserId());

            // An unlocked user keeps the session: the analytics user id is set and nothing is
            // cleared.
            if (user != null && !user.isLocked()) {
                AnalyticsTracker.setUserId(user.getUserId());
                return true;
            }

            // The push token is unregistered first, while the stored session data below is still
            // in place.
            apiController.unregisterFcmToken();

            // Clears every entry in the token preferences file, not just the token. commit writes
            // synchronously, so the data is gone before this method returns.
            SharedPreferences.Editor editor = activity.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();

            // The repository is cleared only when a user record was found, which at this point
            // means a locked user.
            if (user != null) {
                userRepository.clear();
            }

            // hide keeps the dialog object, whereas the launch methods dismiss it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
            }
        }

        // false covers both a cleared session and a missing activity or context.
        return false;
    }
}
