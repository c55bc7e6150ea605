/*
 * Holds one subscription plan for SubscriptionAdapter. Every field is set at construction, and
 * token is the only one that can change later. Prices come in two forms: a preformatted toman
 * string and an IRR amount as a long, and the adapter passes both to PriceFormatter.
 */
package com.talrivex.xcodedevelopers.Profile;

public class SubscriptionItem {
    private String id;
    private String title;
    private String dateText;       // Localized duration
    private String priceTomanDisplay; // Display price in toman
    private long priceIrr;            // Price in IRR
    private String off, heroLabel, token;
    private long date;
    private boolean isDefault;

    public String getDateText() {
        return dateText;
    }

    public String getPriceTomanDisplay() {
        return priceTomanDisplay;
    }

    public long getPriceIrr() {
        return priceIrr;
    }

    /**
     * Discount label shown with the price.
     */
    public String getOff() {
        return off;
    }

    public long getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getHeroLabel() {
        return heroLabel;
    }

    public String getId() {
        return id;
    }

    public boolean getIsDefault() { return isDefault; }

    public String getToken() {
        return token;
    }

    /**
     * The only mutator, so a token can be attached after the item has been built.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Defaults isDefault to false and heroLabel to null. In SubscriptionAdapter, a null heroLabel
     * shows the most_popular badge on row 0 only.
     */
    public SubscriptionItem(String id, String title, long date, String dateText, String priceTomanDisplay, long priceIrr, String off) {
        this(id, title, date, dateText, priceTomanDisplay, priceIrr, off, false, null);
    }

    public SubscriptionItem(String id, String title, long date, String dateText, String priceTomanDisplay, long priceIrr, String off, boolean isDefault, String heroLabel) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.dateText = dateText;
        this.priceTomanDisplay = priceTomanDisplay;
        this.priceIrr = priceIrr;
        this.off = off;
        this.isDefault = isDefault;
        this.heroLabel = heroLabel;
    }
}
