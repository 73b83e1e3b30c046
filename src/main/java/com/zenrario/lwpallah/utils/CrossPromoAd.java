package com.zenrario.lwpallah.utils;

/**
 * One entry of the cross-promo feed. The promo link is the package name of the promoted app.
 */
public class CrossPromoAd {

    /**
     * All three stay null until XmlContentHandler sets them from the feed; an element missing from
     * an entry leaves its field null.
     */
    private String title;
    private String iconUrl;
    private String promoLink;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getPromoLink() {
        return promoLink;
    }

    public void setPromoLink(String promoLink) {
        this.promoLink = promoLink;
    }
}
