package com.teldavik.rw;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing settings derived from the provisioning document
 * 
 */
public class RwSettings {
    private static final String TAG = RwSettings.class.getSimpleName();

    /** Context to use across the whole class */
    protected static Context sContext;

    /** Delegate to which reads/writes are passed */
    private static SettingsDelegate sDelegate;

    /**
     * Settings json document that is retrieved through the provider. It is static, so every
     * method that reads or changes it locks the class, as the observer's reload does.
     */
    private static JSONObject sDoc;

    /**
     * Parsed lazily from the doc's telephony_features section. It is cleared whenever the doc is
     * reloaded, so it never outlives the doc it came from.
     */
    protected static TelephonyFeatures sTelephonyFeatures;

    /** Handler from main thread, so observer methods are executed on it */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Re-reads the whole document on any change it is notified of. The main-thread handler makes
     * onChange run on the main thread.
     */
    private static ContentObserver mSettingsObserver = new ContentObserver(sHandler) {
        @Override
        public void onChange(boolean selfChange) {
            RwLog.d(TAG, "ContentObserver#onChange(" + selfChange + ")");
            ensureDoc(true);
        }
    };

    /**
     * Constructor for delegating which already has a valid context associated with it
     * 
     * @param delegate Delegate that provides the methods for loading/saving the provisioning document
     */
    protected RwSettings(Context context, SettingsDelegate delegate) {
        this(context, delegate, mSettingsObserver);
    }

    /**
     * @param context Context for this settings class
     * @param delegate Delegate we use for loading/saving the provisioning document
     * @param contentObserver Handler register to listen for changes in settings
     */
    private RwSettings(Context context, SettingsDelegate delegate, ContentObserver contentObserver) {
        // All state is static, so each new instance replaces the context and delegate for every
        // other instance. Clearing the doc forces the next read to load through the new delegate.
        sContext = context;
        sDelegate = delegate;
        sDoc = null;
        mSettingsObserver = contentObserver;
    }

    /**
     * Factory which creates a read only instance of settings based on data in the provider
     * 
     * @param context Android containing context
     * @return Instance of RwSettings
     */
    public static RwSettings readOnlySettingsFactory(Context context) {
        SettingsDelegate readOnlyDelegate = new ReadOnlyContentProviderSettings(context);

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content");
        uriBuilder.authority("com.teldavik.rw.provider");
        uriBuilder.path("settings");
        // Registered with descendants included, so a change to any path below settings also
        // triggers a reload. The observer is static: it is registered once, whatever the calls.
        context.getContentResolver().unregisterContentObserver(mSettingsObserver);
        context.getContentResolver().registerContentObserver(uriBuilder.build(), true, mSettingsObserver);

        return new RwSettings(context, readOnlyDelegate, mSettingsObserver);
    }

    /**
     * Must be called before any data retrieval methods are called, which initializes the provisioning document based on
     * the provided document. Intended to be called when setting up a phone, and called repeatedly after that point as
     * updated provisioning settings are acquired.
     * 
     * @param provDoc
     * @return boolean true if success, false otherwise
     */
    public boolean init(String provDoc) {
        synchronized (RwSettings.class) {
            boolean result = sDelegate.putProvisioningDocument(provDoc);
            // The delegate stores the new document first. persistDoc(true) then reloads the cache from
            // it and writes it back. If nothing has been read yet, the cache stays empty and loads on
            // the next access.
            if (result) {
                persistDoc(true);
            }

            return result;
        }
    }

    /**
     * Get a string from the doc
     * 
     * @param key Settings doc key
     * @return Return value, or empty string if none
     */
    public String getString(String key) {
        synchronized (RwSettings.class) {
            ensureDoc();
            // A missing key yields an empty string.
            return sDoc.optString(key);
        }
    }

    /**
     * Get a string from the doc
     * 
     * @param key Settings doc key
     * @param defaultValue Default value to return
     * @return Return string if it exists, default value if key does not exist
     */
    public String getString(String key, String defaultValue) {
        synchronized (RwSettings.class) {
            ensureDoc();
            return sDoc.optString(key, defaultValue);
        }
    }

    /**
     * Get an integer from the doc
     * 
     * @param key Settings doc key
     * @return Return integer representation, or 0 for no value
     */
    public int getInt(String key) {
        synchronized (RwSettings.class) {
            ensureDoc();
            // A missing or non-numeric value yields 0, which callers cannot tell apart from a stored
            // 0.
            return sDoc.optInt(key);
        }
    }

    /**
     * Get an integer from the doc
     * 
     * @param key Settings doc key
     * @param defaultValue Default value to return
     * @return Return integer if it exists, default value if key does not exist or value is empty
     */
    public int getInt(String key, int defaultValue) {
        synchronized (RwSettings.class) {
            ensureDoc();
            return sDoc.optInt(key, defaultValue);
        }
    }

    /**
     * Get a double array from the doc
     * 
     * @param key Settings doc key
     * @param def Default value to return if key not found or set to empty array
     * @return Return value: a double array or default value
     */
    public double[] getDoubleArray(String key, double[] def) {
        synchronized (RwSettings.class) {
            // When the key is missing, is not an array or is empty, the caller's default array itself
            // is returned. Elements that are not numbers come back as NaN, e.g. [1, "x"] gives {1.0,
            // NaN}.
            double[] ret = def;

            ensureDoc();
            JSONArray array = sDoc.optJSONArray(key);
            if (array != null && array.length() != 0 && !sDoc.isNull(key)) {
                ret = new double[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ret[i] = array.optDouble(i);
                }
            }

            return ret;
        }
    }

    /**
     * Get a boolean from the doc
     * 
     * @param key Settings doc key
     * @return Return boolean representation
     */
    public boolean getBoolean(String key) {
        synchronized (RwSettings.class) {
            ensureDoc();
            // A missing key yields false.
            return sDoc.optBoolean(key);
        }
    }

    /**
     * Get a boolean from the doc
     * 
     * @param key Settings doc key
     * @param defaultValue Default value to return
     * @return Return boolean representation, or default value if not found or empty
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        synchronized (RwSettings.class) {
            ensureDoc();
            return sDoc.optBoolean(key, defaultValue);
        }
    }

    /**
     * Store a string in the doc
     * 
     * @param key
     * @param value
     */
    public void set(String key, String value) {
        synchronized (RwSettings.class) {
            // Force load of doc
            ensureDoc();

            // The doc is loaded first so the value lands in the current document rather than an empty
            // one. The whole document is then written back through the delegate, even if the put
            // failed.
            try {
                // A null value removes the key rather than storing a null.
                sDoc.put(key, value);
            } catch (JSONException e) {
                RwLog.e(TAG, "Error storing settings string value", e);
            }

            persistDoc();
        }
    }

    /**
     * Store an integer in the doc
     * 
     * @param key
     * @param value
     */
    public void set(String key, int value) {
        synchronized (RwSettings.class) {
            // Force load of doc
            ensureDoc();

            try {
                sDoc.put(key, value);
            } catch (JSONException e) {
                RwLog.e(TAG, "Error storing settings integer value", e);
            }

            persistDoc();
        }
    }

    /**
     * Store a boolean in the doc
     * 
     * @param key
     * @param value
     */
    public void set(String key, boolean value) {
        synchronized (RwSettings.class) {
            // Force load of doc
            ensureDoc();

            try {
                sDoc.put(key, value);
            } catch (JSONException e) {
                RwLog.e(TAG, "Error storing settings boolean value", e);
            }

            persistDoc();
        }
    }

    /**
     * Set a JSONObject in the doc
     * 
     * @param key
     * @param value
     */
    public void set(String key, JSONObject value) {
        synchronized (RwSettings.class) {
            ensureDoc();

            try {
                // As with the string overload, a null object removes the key.
                sDoc.put(key, value);
            } catch (JSONException e) {
                RwLog.e(TAG, "Error storing settings JSONObject value", e);
            }

            persistDoc();
        }
    }

    /**
     * Get the underlying JSONObject representing current settings
     * 
     * @return JSONObject which represents settings
     */
    public JSONObject getDoc() {
        synchronized (RwSettings.class) {
            ensureDoc();
            // Returns the cached object itself. Changes made to it are seen by later reads, but they
            // are stored only when a set method persists the doc.
            return sDoc;
        }
    }

    /**
     * Is device provisioned
     * 
     * @return boolean true if it is; false otherwise
     */
    public boolean isProvisioned() {
        // An absent flag counts as not provisioned.
        return getBoolean("is_provisioned", false);
    }

    /**
     * Get the customer supplied MDN
     * 
     * @return Customer MDN
     */
    public String getCustomerMDN() {
        return getString("customer_mdn");
    }

    /**
     * Get the VoIP phone number for this user
     * 
     * @return VoIP phone number
     */
    public String getVoipNumber() {
        return getString("phonebooth_number");
    }

    /**
     * Get the number used in voicemail prompt for VVM to connect to VXML
     * 
     * @return voicemail access number
     */
    public String getVoicemailAccessNumber() {
        return getString("voicemail_access_number");
    }

    /**
     * Get the horseshoe number
     * 
     * @return horseshoe number
     */
    public String getHorseshoeNumber() {
        return getString("voice_horseshoe");
    }

    /**
     * Get the horseshoe KEY
     * 
     * @return horseshoe key
     */
    public String getHorseshoeKey() {
        return getString("hshoe_key");
    }

    /**
     * Get the horseshoe timeout value
     * 
     * @return horseshoe timeout, 9000 if unset or above 9000
     */
    public int getHorseshoeTimeout() {
        int timeout = getInt("hshoe_timeout");
        // A 0 covers both a missing and a non-numeric value. Values above 9000 are clamped: 12000
        // gives 9000, and 4000 is kept. Negative values pass through unchanged.
        if (timeout == 0 || timeout > 9000) {
            RwLog.v(TAG, "Returning 9sec horseshoe timeout as t=" + timeout);
            timeout = 9000;
        } else {
            RwLog.v(TAG, "Returning HS timeout: " + timeout);
        }
        return timeout;
    }

    /**
     * Get the plan id
     * 
     * @return plan id as an integer
     */
    public int getPlanId() {
        return getInt("plan_id");
    }

    /**
     * Get the service line uuid
     * 
     * @return Service line uuid
     */
    public String getServiceLineUuid() {
        return getString("external_id");
    }

    /**
     * Get the rtp_config block
     * 
     * @return rtp_config JSONObject
     */
    public JSONObject getRtpConfig() {
        // Null when the block is missing or is not an object.
        return getDoc().optJSONObject("rtp_config");
    }

    /**
     * Gets the subsection of the provisioning document which indicates available telephony features. If missing, a
     * default TelephonyFeatures is returned.
     */
    public TelephonyFeatures getTelephonyFeatures() {
        synchronized (RwSettings.class) {
            // parseTelephonyFeatures returns null for a section it cannot parse. The cache then stays
            // empty, parsing is retried on every call, and callers can receive null.
            if (sTelephonyFeatures == null) {
                sTelephonyFeatures = parseTelephonyFeatures();
            }

            return sTelephonyFeatures;
        }
    }

    /**
     * Ensure that a settings doc has been read.
     */
    private void ensureDoc() {
        ensureDoc(false);
    }

    /**
     * Ensure that a settings doc has been read.
     * 
     * @param forceQuery Query the underlying data source
     */
    protected static synchronized void ensureDoc(boolean forceQuery) {
        // Once loaded, sDoc is never null, because unmarshall always returns an object. Reloading
        // drops the cached telephony features so they are reparsed from the new doc.
        if (sDoc == null || forceQuery) {
            sDoc = unmarshall(sDelegate.getProvisioningDocument());
            sTelephonyFeatures = null;
        }
    }

    /**
     * Persist the settings doc
     */
    private static void persistDoc() {
        persistDoc(false);
    }

    /**
     * Persist the settings doc
     * 
     * @param forceQuery Query the underlying data source
     */
    private static synchronized void persistDoc(boolean forceQuery) {
        // Does nothing until the doc has been read once. With forceQuery, the in-memory doc is
        // replaced by the stored one before writing, so changes made only in memory are lost.
        if (sDoc != null) {
            ensureDoc(forceQuery);
            String persistedDocs = marshall(sDoc);
            sDelegate.putProvisioningDocument(persistedDocs);
        }
    }

    /**
     * Parse en electronic provisioning document into a JSONObject for easy access
     * 
     * @param provDoc EP document
     * @return parsed settings, or an empty JSONObject if provDoc is invalid
     */
    private static JSONObject unmarshall(String provDoc) {
        JSONObject doc = new JSONObject();

        // Null, empty or unparseable input yields an empty object instead of failing, so readers
        // get their defaults. Any Throwable from parsing is caught.
        if (!TextUtils.isEmpty(provDoc)) {
            try {
                doc = new JSONObject(provDoc);
            } catch (Throwable t) {
                RwLog.e(TAG, "error parsing provisioning document", t);
            }
        }

        return doc;
    }

    /**
     * Converts the JSONObject to a string, which can in turn be stored (persisted)
     * 
     * @param settings JSONObject settings
     * @return Persisted settings string
     */
    private static String marshall(JSONObject settings) {
        return settings != null ? settings.toString() : null;
    }

    private TelephonyFeatures parseTelephonyFeatures() {
        TelephonyFeatures features = null;

        // A missing section gives defaults, but a section that is present and not an object gives
        // null.
        if (getDoc().has("telephony_features")) {
            try {
                JSONObject telephonyFeaturesJson = getDoc().getJSONObject("telephony_features");
                features = new TelephonyFeatures(telephonyFeaturesJson);
            } catch (JSONException e) {
                RwLog.e(TAG, "Unable to parse telephony features: " + e);
            }
        } else {
            RwLog.w(TAG, "Telephony features settings not found, using defaults");
            features = new TelephonyFeatures();
        }
        return features;
    }
}
