/*
 * Process-wide singleton that works out country and language for server requests and turns them
 * into query or form parameters. initialize must run before getInstance, and each call re-reads
 * the telephony country. Country comes from the SIM (CDMA phones are set to US), else from the
 * default locale, and is later updated by address callbacks registered in the constructor. Base
 * params are appended to URIs, while a JSON array of names chooses which live values resolveParams
 * adds to a URL or a POST body.
 */
package com.pelvalia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvalia.localytics.AnalyticsHelper;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.util.location.AddressListener;
import com.pelvalia.util.location.SensorHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class LocaleParams implements AddressListener {

    private static final String tag = LogTagFactory.getTag(LocaleParams.class);

    private static LocaleParams instance = null;
    private final SensorHelper sensorHelper;
    private final SharedPreferences preferences;

    /**
     * Holds "intl" only until updateCountry runs, which initialize does right after construction.
     */
    public String countryCode = "intl";
    /**
     * True when the SIM or a CDMA phone supplied countryCode; onAddressResolved then leaves
     * countryCode alone.
     */
    public boolean hasSimCountry = false;
    public String countryName = null;
    public String localCountryCode = null;
    public String language = null;

    /**
     * Registers with the address resolver so that onAddressResolved can update the country fields.
     */
    private LocaleParams(Context context, SensorHelper sensorHelper) {
        this.sensorHelper = sensorHelper;
        this.sensorHelper.getAddressResolver().addListener(this);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static LocaleParams getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Please call " + LocaleParams.class + ".initialize(context,sensorHelper) before using getInstance()");
        }

        return instance;
    }

    /**
     * Creates the singleton on the first call and keeps that first context and SensorHelper; later
     * calls only refresh the country, using the context they pass.
     */
    public static LocaleParams initialize(Context ctx, SensorHelper sensorHelper) {
        if (instance == null) {
            instance = new LocaleParams(ctx, sensorHelper);
        }

        instance.updateCountry(ctx);

        return instance;
    }

    /**
     * Joins the builder's query onto url. A builder holding only query params builds to a string
     * starting with '?', which substring(1) drops when url already has a query. Example: "a?x=1"
     * plus "?b=2" gives "a?x=1&b=2", "a?" gives "a?b=2", and "a" gives "a?b=2".
     */
    private String appendParams(String url, Uri.Builder builder) {
        String paramsString = builder.build().toString();
        // An empty builder builds to "", and then url is returned unchanged.
        if (!"".equals(paramsString)) {
            if (url.contains("?")) {
                char lastChar = url.charAt(url.length() - 1);
                boolean endsWithQueryOrAmp = lastChar == '?' || lastChar == '&';
                if (endsWithQueryOrAmp) {
                    url += paramsString.substring(1);
                } else {
                    url += "&" + paramsString.substring(1);
                }
            } else {
                url += paramsString;
            }
        }
        return url;
    }

    private void updateCountry(Context ctx) {

        TelephonyManager tm = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
        if (tm != null) {
            // CDMA phones are taken as US without reading the SIM, and localCountryCode is left as
            // it was.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                this.countryCode = "US";
                this.hasSimCountry = true;
            } else {
                String simCountry = tm.getSimCountryIso().toUpperCase();

                hasSimCountry = !TextUtils.isEmpty(simCountry);

                this.countryCode = hasSimCountry ? simCountry : java.util.Locale.getDefault().getCountry().toUpperCase();
                // if no simcountry, we use locale, which may not be a useful country code.

                String localCountryCode = tm.getNetworkCountryIso().toUpperCase();
                // The network country is stored as null when empty, so buildBaseParams then omits
                // it.
                this.localCountryCode = !TextUtils.isEmpty(localCountryCode) ? localCountryCode : null;
            }
        } else {
            // No telephony service available: fall back to the default locale
            this.countryCode = java.util.Locale.getDefault().getCountry().toUpperCase();
            this.hasSimCountry = false;
            this.localCountryCode = null;
        }
        // refreshLanguage also pushes a changed language to AppContextHolder.
        this.refreshLanguage();
    }

    /**
     * Maps a known key to its current value. lat, lon and alt come from SensorHelper's last
     * location and are null when there is none; unknown keys also give null, so resolveParams
     * drops them.
     */
    private String getParamValue(String pKey) {
        if (pKey == null)
            return null;

        String value = null;

        if ("lat".equals(pKey)) {
            if (SensorHelper.getLastLocation() != null)
                value = Double.toString(SensorHelper.getLastLocation().getLatitude());
        } else if ("lon".equals(pKey)) {
            if (SensorHelper.getLastLocation() != null)
                value = Double.toString(SensorHelper.getLastLocation().getLongitude());
        } else if ("alt".equals(pKey)) {
            if (SensorHelper.getLastLocation() != null)
                value = Double.toString(SensorHelper.getLastLocation().getAltitude());
        } else if ("lang".equals(pKey)) {
            value = this.language;
        } else if ("countryCode".equals(pKey)) {
            value = countryCode;
        } else if ("localCountryCode".equals(pKey)) {
            value = localCountryCode;
        } else if ("version".equals(pKey)) {
            // Same literal as in buildBaseParams; the two need to change together.
            value = "8.3";
        }

        return value;
    }

    /**
     * Pairs come in a fixed order: phoneId, version, countryCode and lang, then localCountryCode
     * and token only when present. The token is read from AppContextHolder's preferences, not from
     * this instance's preferences.
     */
    private ArrayList<NameValuePair> buildBaseParams(boolean useForLocationUpdate) {

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phoneId", getPhoneId()));
        params.add(new BasicNameValuePair("version", "8.3"));
        params.add(new BasicNameValuePair("countryCode", getCountryCode(useForLocationUpdate)));
        // refreshLanguage re-reads the default locale on every build, so a locale change is picked
        // up without reinitializing.
        params.add(new BasicNameValuePair("lang", this.refreshLanguage()));
        if (localCountryCode != null) {
            params.add(new BasicNameValuePair("localCountryCode", localCountryCode));
        }

        String token = AppContextHolder.getInstance().getPreferences().getString("settings.user.logintoken", null);
        if (token != null) {
            params.add(new BasicNameValuePair("token", token));
        }
        return params;
    }

    /**
     * Uppercases the locale's language. Chinese is split by comparing the whole locale with
     * SIMPLIFIED_CHINESE, so zh_CN gives "ZH-CN" and every other zh locale, bare "zh" included,
     * gives "ZH-TW". AppContextHolder is only told when the value changes.
     */
    private synchronized String refreshLanguage() {
        java.util.Locale defaultLocale = java.util.Locale.getDefault();
        String language = defaultLocale.getLanguage().toUpperCase();
        if ("ZH".equals(language)) {
            if (java.util.Locale.SIMPLIFIED_CHINESE.equals(defaultLocale)) {
                language += "-CN";
            } else {
                language += "-TW";
            }
        }

        if (this.language == null || !language.equals(this.language)) {
            this.language = language;
            AppContextHolder.getInstance().setLanguage(language);
        }
        return this.language;
    }

    /**
     * Uri.Builder encodes each value, and because the params come from a HashMap they are appended
     * in no fixed order.
     */
    public String appendJsonParams(String url, String pJsonParams) {
        Map<String, String> params = this.resolveParams(pJsonParams);
        Uri.Builder builder = new Uri.Builder();

        Iterator<Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> curParam = it.next();
            builder.appendQueryParameter(curParam.getKey(), curParam.getValue());
        }

        return appendParams(url, builder);
    }

    /**
     * For location updates, a stored prefs.location.countrycode overrides the detected code; when
     * none is stored, or otherwise, countryCode is used.
     */
    public String getCountryCode(boolean useForLocationUpdate) {
        String cc;
        if (useForLocationUpdate) {
            cc = this.preferences.getString("prefs.location.countrycode", null);
            if (cc == null)
                cc = countryCode;
        } else {
            cc = countryCode;
        }

        return cc;
    }

    /**
     * Resolves the param names in the JSON array to their current values.
     *
     * @param pJsonArray JSON array containing param names
     * @return map of the param names that have a value to that value
     */
    public Map<String, String> resolveParams(String pJsonArray) {
        // Null, empty or unparsable JSON gives an empty map, and a JSONException partway through
        // keeps the entries added before it.
        Map<String, String> map = new HashMap<String, String>();
        try {
            if (pJsonArray == null || "".equals(pJsonArray))
                return map;
            JSONArray jsonArray = new JSONArray(pJsonArray);
            int len = jsonArray.length();
            if (len == 0)
                return map;

            for (int i = 0; i < len; i++) {
                String pKey = jsonArray.getString(i);

                if (pKey == null)
                    continue;

                String value = getParamValue(pKey);

                if (value != null) {
                    map.put(pKey, value);
                }
            }

        } catch (JSONException e1) {
        }
        return map;
    }

    /**
     * Sets an entity only when at least one name resolves; otherwise the request is returned
     * untouched. resolveParams already swallows JSON errors, so this catch only covers the form
     * entity's encoding.
     */
    public HttpPost setFormParams(HttpPost httpPost, String pJsonParams) {
        List<NameValuePair> valuePairs;

        try {
            Map<String, String> paramMap = this.resolveParams(pJsonParams);
            if (paramMap.size() > 0) {
                valuePairs = new ArrayList<NameValuePair>();
                Iterator<Entry<String, String>> it = paramMap.entrySet().iterator();
                Entry<String, String> entry;
                while (it.hasNext()) {
                    entry = it.next();
                    valuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                httpPost.setEntity(new UrlEncodedFormEntity(valuePairs));
            }
        } catch (UnsupportedEncodingException e) {
        }
        return httpPost;
    }

    /**
     * A changed country replaces localCountryCode, and also countryCode unless a SIM or CDMA set
     * it; an address without a country code changes neither. countryName follows a change, or is
     * filled in the first time while it is still null.
     */
    @Override
    public void onAddressResolved(Address address) {
        String countryCode = address.getCountryCode();
        // Example: the SIM gives NL and an address reports DE, so localCountryCode becomes DE,
        // countryCode stays NL and countryName takes the address's name.
        if (countryCode != null && (this.localCountryCode == null || !this.localCountryCode.equals(countryCode))) {
            this.localCountryCode = countryCode;
            if (!this.hasSimCountry) {
                this.countryCode = countryCode;
            }

            this.countryName = address.getCountryName();
        }
        if (this.countryName == null)
            this.countryName = address.getCountryName();
    }


    /**
     * Appends the base params to the builder.
     */
    public void appendQueryParams(Uri.Builder builder) {
        this.appendBaseParams(builder, false);
    }

    /**
     * useForLocationUpdate only changes which country code is sent, through getCountryCode.
     */
    public void appendBaseParams(Uri.Builder builder, boolean useForLocationUpdate) {
        ArrayList<NameValuePair> params = buildBaseParams(useForLocationUpdate);
        for (NameValuePair p : params) {
            builder.appendQueryParameter(p.getName(), p.getValue());
        }
    }

    /**
     * Builds an https URI on the configured server host, with the base params as its query and the
     * detected countryCode.
     */
    public Uri buildAboutUri() {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority(PlayerConfig.getInstance().getServerHost())
                .path("/resources/documents/aboutlayar");

        appendQueryParams(builder);
        return builder.build();
    }

    public String getPhoneId() {
        return AnalyticsHelper.getDeviceId();
    }
}
