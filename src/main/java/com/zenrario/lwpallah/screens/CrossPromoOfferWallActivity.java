/*
 * Fills a list once PreferencesFragment.ParseXmlAsync hands back the ads parsed from the
 * cross_promo_file_url feed, after removing any ad whose promo link equals this app's package
 * name. Row taps come back through the two CrossPromoAdListener methods. The list variant opens
 * MainActivity and finishes this screen. The link variant opens the store listing for that
 * package.
 */
package com.zenrario.lwpallah.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.utils.CrossPromoAd;
import com.zenrario.lwpallah.utils.CrossPromoOfferWallAdapter;

import java.util.Iterator;
import java.util.List;

/**
 * The offer wall shown after the splash when online: the app's own row, which leads to the gallery,
 * then the ads of the cross-promo feed.
 */
public class CrossPromoOfferWallActivity extends AppCompatActivity implements CrossPromoAdListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cross_promo_offer_wall_activity);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewCrossPromo);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Until processFinish runs the RecyclerView has no adapter and shows nothing.
        new PreferencesFragment.ParseXmlAsync(getResources().getString(R.string.cross_promo_file_url),
                new PreferencesFragment.ParseXmlAsync.AsyncResponse() {
                    @Override
                    public void processFinish(List<CrossPromoAd> crossPromoAdList) {
                        // Do not promote this app itself
                        Iterator<CrossPromoAd> iterator = crossPromoAdList.iterator();
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that removing from the list inside a for-each would throw.
                        while (iterator.hasNext()) {
                            // The comparison ignores case, so an entry that differs from the
                            // package name only in capitals is dropped too.
                            if (iterator.next().getPromoLink().equalsIgnoreCase(getPackageName())) {
                                iterator.remove();
                            }
                        }
                        recyclerView.setAdapter(
                                new CrossPromoOfferWallAdapter(CrossPromoOfferWallActivity.this, crossPromoAdList));
                    }
                })
                .execute();
    }

    @Override
    public void btnCrossPromoClickListener(List<CrossPromoAd> crossPromoAdList) {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes the wall off the back stack, so back from the gallery does not return here.
        finish();
    }

    @Override
    public void btnCrossPromoClickListener(String promoLink) {
        try {
            // The market scheme needs a store app. When none can handle it, the catch opens the
            // same listing as a web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + promoLink)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + promoLink)));
        }
    }
}
