/*
 * Holds one coin package for the purchase list: its id, title, coin amount and display text, a
 * display price string with an integer price, a discount label, a default flag and an optional
 * badge label. Every field except token is set only by a constructor; token starts null and
 * changes only through setToken.
 */
package com.talrivex.xcodedevelopers.Chats;

public class CoinPurchaseItem {
    private String id;
    private String title;
    private int amount;
    private String amountText;
    private String priceTomanDisplay;
    private long priceIrr;
    private String off;
    private boolean isDefault;
    private String heroLabel;
    private String token;

    public CoinPurchaseItem(String id, String title, int amount, String amountText, String priceTomanDisplay,
                            long priceIrr, String off, boolean isDefault, String heroLabel) {
        this.id = id;
        this.title = title;
        this.amount = amount;
        this.amountText = amountText;
        this.priceTomanDisplay = priceTomanDisplay;
        this.priceIrr = priceIrr;
        this.off = off;
        this.isDefault = isDefault;
        this.heroLabel = heroLabel;
    }

    public CoinPurchaseItem(String id, String title, int amount, String amountText, String priceTomanDisplay,
                            long priceIrr, String off) {
        // Defaults isDefault to false and heroLabel to null; CoinPackageAdapter reads a null label
        // as no explicit badge, so such an item in row 0 gets the most-popular badge.
        this(id, title, amount, amountText, priceTomanDisplay, priceIrr, off, false, null);
    }

    public int getAmount() {
        return amount;
    }

    public String getAmountText() {
        return amountText;
    }

    public String getHeroLabel() {
        return heroLabel;
    }

    public String getId() {
        return id;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public String getOff() {
        return off;
    }

    public long getPriceIrr() {
        return priceIrr;
    }

    public String getPriceTomanDisplay() {
        return priceTomanDisplay;
    }

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
