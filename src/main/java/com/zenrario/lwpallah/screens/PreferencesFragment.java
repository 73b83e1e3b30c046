/*
 * Builds the live wallpaper settings screen from an XML resource, keeps its values in the shared
 * preferences file named LiveWallpaperPrefs, and turns most clicks into calls on the host
 * activity, which must implement PreferencesClickListener. onAttach captures that activity, then
 * onCreate inflates the screen and wires the store, info, wallpaper and restore entries in turn.
 * Most wallpaper list entries decrement the ad counter when opened and ask the host for an
 * interstitial ad when their value changes. restoreDefaultSettings, from
 * SettingsActivityRestoreDataListener, resets the widgets to the resource defaults.
 * Cross-promotion slots are filled later, once a background task has downloaded and parsed an XML
 * feed.
 */
package com.zenrario.lwpallah.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.ads.Ads;
import com.zenrario.lwpallah.preferences.AppsPrefs;
import com.zenrario.lwpallah.utils.CrossPromoAd;
import com.zenrario.lwpallah.utils.XmlContentHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@SuppressWarnings("deprecation")
public class PreferencesFragment extends PreferenceFragment implements SettingsActivityRestoreDataListener {
    /**
     * Host activity, cast once the fragment is attached; every click and change handler below
     * calls into it, so the handlers rely on attachment having happened first.
     */
    private PreferencesClickListener preferencesClickListener;
    /**
     * Keys of the ten cross-promotion slots, filled in this order; when there are fewer ads than
     * keys the ads repeat, as traced in processFinish.
     */
    private String[] crossPromoPrefsIds = {"cross_promo_ad_1_1", "cross_promo_ad_1_2", "cross_promo_ad_1_3",
                                           "cross_promo_ad_2_1", "cross_promo_ad_2_2", "cross_promo_ad_2_3",
                                           "cross_promo_ad_3_1", "cross_promo_ad_3_2", "cross_promo_ad_3_3",
                                           "cross_promo_ad_3_4"};

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host can be cast; the rethrown exception names the host, so a missing
        // interface shows up at attach time instead of as a null listener on the first click.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                preferencesClickListener = (PreferencesClickListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement PreferencesClickListener");
            }
        }
    }

    // Older platforms only call this variant, not onAttach(Context)
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and later onAttach(Context) above does the cast, and its super call also
        // reaches this method, so the check keeps the assignment on one path; older platforms only
        // get here.
        if (Build.VERSION.SDK_INT < 23) {
            try {
                preferencesClickListener = (PreferencesClickListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement PreferencesClickListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before inflation: the preferences built by addPreferencesFromResource read and
        // persist their values in this named file, the same file restoreDefaultSettings edits
        // directly.
        getPreferenceManager().setSharedPreferencesName("LiveWallpaperPrefs");
        addPreferencesFromResource(R.xml.lwp_settings);
        // Wiring looks entries up by key, so each key used in the setUp methods must exist in
        // lwp_settings; otherwise findPreference returns null and the call made on it throws.
        setUpUIforGP();
        setUpInfoUI();
        setUpMainPrefsUI();
        setUpAdditionalPrefsUI();
        getPreferenceScreen().findPreference("prefs_default_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The reset itself is left to the host; this fragment only changes widgets when
                // restoreDefaultSettings is called.
                preferencesClickListener.restoreSettings();
                return true;
            }
        });
    }

    @Override
    public void restoreDefaultSettings() {
        // The double tap and notification switches are turned on here directly, while the other
        // defaults below come from resources.
        SwitchPreference doubleTapPreferences = (SwitchPreference) findPreference("prefs_double_tap");
        doubleTapPreferences.setChecked(true);

        SwitchPreference notificationPreferences = (SwitchPreference) findPreference("prefs_notification");
        notificationPreferences.setChecked(true);

        Resources resources = getResources();

        // The background key is written straight into the file with apply, which saves
        // asynchronously, and no widget is updated for it, unlike the keys below.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LiveWallpaperPrefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("prefs_background", resources.getString(R.string.default_value_background)).apply();

        // setValue persists the value and updates the list but does not call the change listener,
        // so a reset does not trigger the interstitial request.
        ListPreference fpsPreference = (ListPreference) findPreference("prefs_fps");
        fpsPreference.setValue(resources.getString(R.string.default_value_fps));

        ListPreference typePreference = (ListPreference) findPreference("prefs_type");
        typePreference.setValue(resources.getString(R.string.default_value_type));

        ListPreference intensityPreference = (ListPreference) findPreference("prefs_intensity");
        intensityPreference.setValue(resources.getString(R.string.default_value_intensity));

        ListPreference generationTypePreference = (ListPreference) findPreference("prefs_generation_type");
        generationTypePreference.setValue(resources.getString(R.string.default_value_generation));

        ListPreference directionPreferences = (ListPreference) findPreference("prefs_direction");
        directionPreferences.setValue(resources.getString(R.string.default_value_direction));

        ListPreference speedPreference = (ListPreference) findPreference("prefs_speed");
        speedPreference.setValue(resources.getString(R.string.default_value_speed));

        ListPreference sizePreference = (ListPreference) findPreference("prefs_size");
        sizePreference.setValue(resources.getString(R.string.default_value_size));

        // Checkbox defaults come from boolean resources, so a default can change there without
        // touching this code.
        CheckBoxPreference rotationPreferences = (CheckBoxPreference) findPreference("prefs_rotation");
        rotationPreferences.setChecked(resources.getBoolean(R.bool.default_value_rotation));

        CheckBoxPreference responsePreferences = (CheckBoxPreference) findPreference("prefs_response");
        responsePreferences.setChecked(resources.getBoolean(R.bool.default_value_response));
    }

    private void setUpInfoUI() {
        // Each info entry decrements the ad counter before asking the host to show its page.
        getPreferenceScreen().findPreference("prefs_licence").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                preferencesClickListener.openLicenceDialog();
                return true;
            }
        });

        getPreferenceScreen().findPreference("prefs_terms").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                preferencesClickListener.openTermsOfServices();
                return true;
            }
        });

        getPreferenceScreen().findPreference("prefs_privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                preferencesClickListener.openPrivacyPolicy();
                return true;
            }
        });
    }

    private void setUpMainPrefsUI() {
        // Showing the background choices is left to the host; the ad counter is decremented first,
        // as for the info entries.
        getPreferenceScreen().findPreference("prefs_background").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                preferencesClickListener.openBackgroundsList();
                return true;
            }
        });

        Preference fpsPreference = getPreferenceScreen().findPreference("prefs_fps");
        // Returning true accepts the new value so it is persisted; returning false would reject
        // the choice. The interstitial request runs before the value is saved.
        fpsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preferencesClickListener.showInterstitialAd();
                return true;
            }
        });

        // The platform opens the list dialog before this listener runs, so returning true only
        // stops further handling such as an attached intent, and the dialog still shows.
        fpsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                return true;
            }
        });
    }

    private void setUpAdditionalPrefsUI() {
        // Every list below gets the same pair of listeners as prefs_fps: opening decrements the
        // counter, and picking a value asks for an interstitial and accepts the value.
        Preference typePreference = getPreferenceScreen().findPreference("prefs_type");
        typePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preferencesClickListener.showInterstitialAd();
                return true;
            }
        });

        typePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                return true;
            }
        });

        Preference intensityPreference = getPreferenceScreen().findPreference("prefs_intensity");
        intensityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preferencesClickListener.showInterstitialAd();
                return true;
            }
        });

        intensityPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                return true;
            }
        });

        Preference generationPreference = getPreferenceScreen().findPreference("prefs_generation_type");
        generationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preferencesClickListener.showInterstitialAd();
                return true;
            }
        });

        generationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                return true;
            }
        });

        Preference directionPreference = getPreferenceScreen().findPreference("prefs_direction");
        directionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preferencesClickListener.showInterstitialAd();
                return true;
            }
        });

        directionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                return true;
            }
        });

        Preference speedPreference = getPreferenceScreen().findPreference("prefs_speed");
        speedPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preferencesClickListener.showInterstitialAd();
                return true;
            }
        });

        speedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                return true;
            }
        });

        // Last of the repeated pairs; a new list entry needs both listeners to follow the same
        // pattern.
        Preference sizePreference = getPreferenceScreen().findPreference("prefs_size");
        sizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preferencesClickListener.showInterstitialAd();
                return true;
            }
        });

        sizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Ads.decrementAdCounter();
                return true;
            }
        });
    }

    private void setUpUIforGP() {
        // Store entries call the host directly and, unlike the settings entries, leave the ad
        // counter alone.
        getPreferenceScreen().findPreference("prefs_visit_gp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                preferencesClickListener.openGP();
                return true;
            }
        });

        // Hide the rate entry once the user has already rated the app
        if (AppsPrefs.getRating(getActivity()) > 0) {
            // Removing the entry from its category is enough; no click listener is set for it in
            // this branch.
            PreferenceCategory promotions = (PreferenceCategory) findPreference("prefs_category_promo");
            promotions.removePreference(getPreferenceScreen().findPreference("prefs_rate"));
        } else {
            getPreferenceScreen().findPreference("prefs_rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    preferencesClickListener.rateApp();
                    return true;
                }
            });
        }

        getPreferenceScreen().findPreference("prefs_share").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                preferencesClickListener.shareApp();
                return true;
            }
        });

        // The more-apps entry leads to the same place as prefs_visit_gp, through openGP.
        getPreferenceScreen().findPreference("cross_promo_ad_more_apps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                preferencesClickListener.openGP();
                return true;
            }
        });

        // Starts the feed download and returns at once; the slots keep their XML titles and icons
        // until the result arrives.
        setUpCrossPromoOfferWall();
    }

    private void setUpUIforSamsung() {
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("settings");

        PreferenceCategory crossPromo1Category = (PreferenceCategory) findPreference("prefs_category_cross_promo_1");
        PreferenceCategory crossPromo2Category = (PreferenceCategory) findPreference("prefs_category_cross_promo_2");
        PreferenceCategory crossPromo3Category = (PreferenceCategory) findPreference("prefs_category_cross_promo_3");
        PreferenceCategory promoCategory = (PreferenceCategory) findPreference("prefs_category_promo");

        preferenceScreen.removePreference(crossPromo1Category);
        preferenceScreen.removePreference(crossPromo2Category);
        preferenceScreen.removePreference(crossPromo3Category);
        preferenceScreen.removePreference(promoCategory);
    }


    private void setUpCrossPromoOfferWall() {
        // Captured for the callback, which runs on the main thread after the task finishes; it is
        // also used to load icons and to read this package name.
        final Context context = getActivity();
        try {
            // The URL comes from a string resource and goes to the constructor, so the task is
            // executed with no parameters.
            new ParseXmlAsync(
                    context.getResources().getString(R.string.cross_promo_file_url), new ParseXmlAsync.AsyncResponse() {
                @Override
                public void processFinish(List<CrossPromoAd> crossPromoAdList) {
                    // The settings may have been left before the feed arrived.
                    if (!isAdded()) {
                        return;
                    }
                    // A failed download hands over an empty list, so the loops below do nothing
                    // and the slots keep their XML contents.
                    Iterator<CrossPromoAd> crossPromoOfferWallIterator = crossPromoAdList.iterator();

                    // Do not promote this app itself
                    while(crossPromoOfferWallIterator.hasNext()) {
                        CrossPromoAd entry = crossPromoOfferWallIterator.next();
                        String promoAdLink = entry.getPromoLink();

                        // Ads whose link equals this package name, ignoring case, are dropped
                        // through the iterator, which avoids changing the list inside a for-each
                        // loop.
                        if(promoAdLink.equalsIgnoreCase(context.getPackageName())) {
                            crossPromoOfferWallIterator.remove();
                        }
                    }

                    // Needed because the wrap below would otherwise index into an empty list.
                    if (!crossPromoAdList.isEmpty()) {
                        // Fill every slot, cycling through the available ads
                        int crossPromoIndex = 0;
                        for (String crossPromoId : crossPromoPrefsIds) {
                            // Wraps the index instead of using a modulo. With three ads the ten
                            // slots get ads 0,1,2,0,1,2,0,1,2,0; with twelve ads only the first
                            // ten are shown.
                            if (crossPromoIndex >= crossPromoAdList.size()) {
                                crossPromoIndex = 0;
                            }
                            final Preference cross_promo_ad = getPreferenceScreen().findPreference(crossPromoId);
                            cross_promo_ad.setTitle(crossPromoAdList.get(crossPromoIndex).getTitle());
                            // Icons load asynchronously at the 100 by 100 size given to the target
                            // and are set on the preference when ready, while the title is set at
                            // once.
                            Glide.with(context)
                                    .load(crossPromoAdList.get(crossPromoIndex).getIconUrl())
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>(100, 100) {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                            cross_promo_ad.setIcon(new BitmapDrawable(getResources(), resource));
                                        }
                                    });
                            // Copied into a final local so the click listener keeps the index this
                            // slot was given, since crossPromoIndex keeps changing.
                            final int index = crossPromoIndex;
                            cross_promo_ad.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    // Looks the ad up by the captured index at click time; the
                                    // list is the filtered one, so the index matches the title
                                    // shown in the slot.
                                    preferencesClickListener.openCrossPromoAd(crossPromoAdList.get(index).getPromoLink());
                                    return true;
                                }
                            });
                            crossPromoIndex++;
                        }
                    }
                }
            })
                    .execute();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so the task holds no implicit reference to the fragment; results go back only
     * through the delegate.
     */
    public static class ParseXmlAsync extends AsyncTask<String, String, String> {
        private AsyncResponse mDelegate = null;
        /**
         * Starts empty, so when downloading or parsing fails onPostExecute hands the delegate an
         * empty list rather than null.
         */
        private List<CrossPromoAd> crossPromoAdList = new ArrayList<CrossPromoAd>();
        private String strUrl;

        ParseXmlAsync(String urlString, AsyncResponse delegate) {
            strUrl = urlString;
            mDelegate = delegate;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                URL url = new URL(strUrl);

                // Runs on a background thread; opening the stream blocks on the network.
                InputStream inputStream = url.openStream();
                // The finally block closes the stream whether parsing succeeds or throws; an
                // exception then reaches the outer catch.
                try {
                    InputSource inputSource = new InputSource(inputStream);
                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                    XMLReader reader = sp.getXMLReader();
                    // The handler collects ads while the SAX reader streams through the document,
                    // and the list is read only after parse returns.
                    XmlContentHandler handler = new XmlContentHandler();
                    reader.setContentHandler(handler);
                    reader.parse(inputSource);
                    crossPromoAdList = handler.getCrossPromoOfferWall();
                } finally {
                    inputStream.close();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result string is unused; the list travels through the field instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so the delegate may change preferences directly.
            mDelegate.processFinish(crossPromoAdList);
        }

        /**
         * Callback for the parsed feed, called once for each executed task.
         */
        public interface AsyncResponse {
            void processFinish(List<CrossPromoAd> crossPromoAdList);
        }
    }
}
