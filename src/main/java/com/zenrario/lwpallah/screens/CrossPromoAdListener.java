package com.zenrario.lwpallah.screens;

import com.zenrario.lwpallah.utils.CrossPromoAd;

import java.util.List;

/**
 * Implemented by the activity hosting the offer wall: the app's own row passes the whole list, an
 * ad's row its promo link.
 */
public interface CrossPromoAdListener {
    /**
     * Two overloads: a bare null argument would need a cast to pick one.
     */
    void btnCrossPromoClickListener(List<CrossPromoAd> crossPromoAdList);

    void btnCrossPromoClickListener(String promoLink);
}
