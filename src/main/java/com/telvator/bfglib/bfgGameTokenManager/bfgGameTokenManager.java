package com.telvator.bfglib.bfgGameTokenManager;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the lifecycle of obtaining and caching of game tokens
 */
public class bfgGameTokenManager
{
    private static final bfgGameTokenManager sInstance = new bfgGameTokenManager();
    private static final int TOKEN_REQUEST_TIMEOUT = 2000;

    public static final String REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";

    public static final String TAG = "bfgGameTokenManager";
    public static final int MAX_RETRIES_ALLOWED = 10;
    private static final int TOKEN_RETRY_DELAY = 10000; //10 seconds in millis


    /**
    * The interface for a listener who would like to be notified
    * when a game token is available or could not be obtained.
    **/
    public interface TokenListener
    {
        public abstract void onCompletion(String token);
        public abstract void onError(Exception e);
    }


    private boolean mInitialized = false;
    private RequestQueue mRequestQueue;

    /**
     * Guards mTokenListeners and the check of mActiveTokenRequest.
     */
    private volatile Object mTokenListenerLock = new Object();
    private MockableStringRequest mActiveTokenRequest = null;    //use as flag that request happening
    private List<TokenListener> mTokenListeners = new ArrayList<>();
    private int mRetriesAvailable = MAX_RETRIES_ALLOWED;    //reset after a successful token request

    private bfgGameTokenManager()
    {

    }


    /**
     * Initialize the game token manager
     */
    public static void initialize()
    {
        if (!sInstance.mInitialized)
        {
            // We do not want to use a disk cache for our HTTP requests.
            sInstance.mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            sInstance.mRequestQueue.start();

            // The observer method is named by string, so notificationAppResume must keep its name
            // and public signature.
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notificationAppResume", "bfg_app_resume", null);

            // mInitialized is still false here, so getCachedToken returns null and the first
            // initialize always requests a token; a token from an earlier session is reused only
            // through later calls.
            if (sInstance.getCachedToken() == null)
            {
                sInstance.requestToken();
            }
            else
            {
                bfgLog.debug(TAG, "Reusing existing game token");
            }

            sInstance.mInitialized = true;
        }
    }


    public static void waitForToken(TokenListener tokenListener)
    {
        if (tokenListener != null)
        {
            if (!sInstance.mInitialized)
            {
                tokenListener.onError(new Exception("Not initialized"));
            }
            else if (getGameServiceId() == null)
            {
                tokenListener.onError(new Exception("No game service identifier"));
            }
            else synchronized (sInstance.mTokenListenerLock)
            {
                if (sInstance.mActiveTokenRequest == null)
                {
                    String token = sInstance.getCachedToken();

                    if (token == null)
                    {   //No request is active and no token is cached; if the token environment
                        // has changed, queue this listener and request a new token
                        if (!getEnvironmentMatch()) {
                            sInstance.mTokenListeners.add(tokenListener);
                            sInstance.requestToken();
                        }
                        else {
                            //If we get here the environment matches. But failed getting cached token
                            tokenListener.onError(new Exception("Token refresh failed"));
                        }
                    }
                    else
                    {
                        tokenListener.onCompletion(token);
                    }
                }
                else
                {   //an active request is in progress. We'll queue this one for successes or with failures
                    sInstance.mTokenListeners.add(tokenListener);
                }
            }
        }
    }

    /**
     * Gets the applicable game service identifier that should be used with any game token request
     * @return The game service identifier for this title, if detected.
     */
    public static String getGameServiceId()
    {
        return bfgSettings.getString("game_service_identifier", null);
    }

    /**
    * Helper method to generate string representing the environment of this token
     **/
    private static String getTokenEnvironment() {
        // Produces, for example, "en_1.2.3" for English and version name 1.2.3; changing either
        // invalidates the stored token.
        return bfgUtils.userPreferredLanguage() + "_" + bfgUtils.getAppVersionName();
    }

    /**
     * Determines if cached token environment is a match for the current environment
     * @return true if the cached token environment equals the current environment
     */
    private static boolean getEnvironmentMatch() {
        String currentEnviron = getTokenEnvironment();
        String cachedEnviron = bfgSettings.getString("game_service_token_environment", null);

        // With no stored environment, cachedEnviron is null and equals returns false, so nothing
        // counts as cached.
        return currentEnviron.equals(cachedEnviron);
    }




    /**
     * Responds when the app resumes. If the game token has not been set
     * then we will request a new game token.
     */
    public void notificationAppResume(NSNotification notification)
    {
        // Locked so a resume cannot start a second request while waitForToken is deciding whether
        // to queue.
        synchronized (sInstance.mTokenListenerLock)
        {
            if (getCachedToken() == null && mActiveTokenRequest == null)
            {
                requestToken();
            }
        }
    }

    /**
     * Gets the cached game token, if present
     * @return The cached game token or null if not cached.
     */
    private String getCachedToken()
    {
        // A stored token counts only once initialized and while language and version match the
        // ones it was fetched for; otherwise callers see null.
        return mInitialized && getEnvironmentMatch() ? bfgSettings.getString("game_service_token", null) : null;
    }

    /**
     * Flushes any queued token listeners with the cached token. Clears token listener queue post event.
     * If no token is cached, the onError method of each listener is invoked.
     */
    private void flushTokenListeners()
    {
        synchronized (mTokenListenerLock)
        {
            String token = getCachedToken();
            // Listeners run while the lock is held.
            for (TokenListener listener : mTokenListeners)
            {
                if (token == null)
                {
                    listener.onError(new Exception("Token refresh failed"));
                }
                else
                {
                    listener.onCompletion(token);
                }
            }
            // Cleared after the loop so each queued listener gets exactly one callback.
            mTokenListeners.clear();
        }
    }

    /**
     * Request a new game token
     */
    private void requestToken()
    {
        // Remove any previously cached token
        bfgSettings.set("game_service_token", null);

        // If not already requesting, notify that we are beginning a request for a new game token
        if (mActiveTokenRequest == null)
        {
            // Retries call requestToken while the previous request is still set, so the
            // notification is posted once per refresh, not once per attempt.
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(REFRESHING_TOKEN_NOTIFICATION, null), 0);
        }

        final String serviceIdentifier = getGameServiceId();
        if (serviceIdentifier == null)
        {
            bfgLog.e(TAG, "Token request failed due to absence of service identifier");
            mActiveTokenRequest = null;
            // Without a service id every queued listener receives onError.
            flushTokenListeners();
        }
        else
        {
            String appstore;
            // Matching is case-insensitive and any store other than "amazon" is sent as "play".
            switch (bfgPurchase.sharedInstance().getAppstoreName().toLowerCase())
            {
                case "amazon":
                    appstore = "amazon";
                    break;
                default:
                    appstore = "play";
                    break;
            }

            final String locale = bfgUtils.userPreferredLanguage();
            final String versionCode = bfgUtils.getAppVersionName();

            final String environment = getTokenEnvironment();

            String serviceURL = bfgSettings.getString("bfg_game_token_service", "https://platform-identity.telvator.com");
            serviceURL = serviceURL + "/identity/gameTokens";

            mActiveTokenRequest = new MockableStringRequest(Request.Method.POST, serviceURL, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    //validate the token matches the current environment; if not try again

                    boolean isEnvironmentMatch = getTokenEnvironment().equals(environment);
                    if (!isEnvironmentMatch) {
                        retryToken();
                    }
                    else {
                        //Valid environment; try to parse token and use it;
                        try
                        {
                            JSONObject json = new JSONObject(response);
                            // getString throws JSONException when "token" is absent, which the
                            // catch below turns into a retry; an empty value is retried
                            // separately.
                            String token = json.getString("token");

                            if (TextUtils.isEmpty(token))
                            {
                                bfgLog.e(TAG, "Missing 'token' element from JSON: " + response);
                                retryToken();
                                // Returning here leaves mActiveTokenRequest set, so queued
                                // listeners stay queued and new waiters keep joining the queue
                                // while the retry is pending.
                                return;
                            }
                            else
                            {
                                bfgSettings.set("game_service_token", token);
                                bfgSettings.set("game_service_token_environment", environment);

                                //clear success resets retries available
                                resetRetriesAvailable();
                            }
                        }
                        catch (JSONException e)
                        {
                            retryToken();
                            return;
                        }

                        // Cleared before flushing so later waitForToken calls are answered
                        // straight from the stored token instead of being queued.
                        mActiveTokenRequest = null;
                        flushTokenListeners();
                    }

                }
            }, new Response.ErrorListener()
            {

                @Override
                public void onErrorResponse(VolleyError error)
                {
                    retryToken();
                }
            })
            {
                @Override
                public String getBodyContentType()
                {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError
                {
                    Map<String, String> properties = new HashMap<>();

                    properties.put("bundleExternalId", bfgUtils.getAppIdentifier());
                    properties.put("gameExternalId", serviceIdentifier);
                    properties.put("languageCode", locale);
                    properties.put("marketplace", appstore);
                    properties.put("version", versionCode);
                    properties.put("platform", "android");

                    JSONObject body = new JSONObject(properties);
                    // The body uses the default charset, which is UTF-8 on Android and so matches
                    // the declared content type.
                    return body.toString().getBytes();
                }
            };

            // Allow no retries as the timeout specified through DefaultRetryPolicy is applied to each retry
            mActiveTokenRequest.setRetryPolicy(new DefaultRetryPolicy(TOKEN_REQUEST_TIMEOUT, 0, 0f));
            mActiveTokenRequest.setShouldCache(false);
            mRequestQueue.add(mActiveTokenRequest);
        }
    }


    //Retry getting a valid token after a short delay
    //Will not retry if retries exceed MAX_RETRIES_ALLOWED
    //Retries count will reset after a successful token request
    private void retryToken() {
        // Up to 10 retries, each 10 s after a failure that may itself take the 2 s timeout, so
        // about 120 s before giving up; the count is restored only by a successful reply.
        if (mRetriesAvailable > 0) {
            mRetriesAvailable--;    //decrement retries remaining
            //set up handle to retry token after short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    requestToken();
                }
            }, TOKEN_RETRY_DELAY);
        }
        else {
            bfgLog.e(TAG, "No more retries available. Won't retry getting Game Token anymore");
            mActiveTokenRequest = null;
            flushTokenListeners();
        }
    }

    private void resetRetriesAvailable() {
        mRetriesAvailable = MAX_RETRIES_ALLOWED;
    }
}
