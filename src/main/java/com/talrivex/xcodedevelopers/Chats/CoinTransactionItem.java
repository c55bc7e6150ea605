/*
 * Holds one entry of the coin ledger as read from a server reply map: id, type, signed amount,
 * optional balance after it, title, description and creation time. All fields are final, so an
 * item cannot change after construction. fromMap is how CoinTransactionsBottomSheetFragment builds
 * each row.
 */
package com.talrivex.xcodedevelopers.Chats;

import java.util.Date;
import java.util.Map;

public class CoinTransactionItem {

    private final String id;
    private final String type;
    private final int amount;
    /**
     * Boxed so it can stay null when the reply map carries no balanceAfter.
     */
    private final Integer balanceAfter;
    private final String titleFa;
    private final String descriptionFa;
    private final Date createdAt;

    public CoinTransactionItem(String id, String type, int amount, Integer balanceAfter,
                               String titleFa, String descriptionFa, Date createdAt) {
        this.id = id;
        this.type = type;
        this.amount = amount;
        this.balanceAfter = balanceAfter;
        this.titleFa = titleFa;
        this.descriptionFa = descriptionFa;
        this.createdAt = createdAt;
    }

    /**
     * Returns null for a null map. Each value is cast directly, so a key holding another type
     * throws ClassCastException. Numbers are read through intValue, so a reply value of 12.9
     * becomes 12, and a missing amount becomes 0.
     */
    public static CoinTransactionItem fromMap(Map<String, Object> map) {
        if (map == null) return null;
        String id = (String) map.get("id");
        String type = (String) map.get("type");
        Number amountNum = (Number) map.get("amount");
        int amount = amountNum != null ? amountNum.intValue() : 0;
        Number balanceNum = (Number) map.get("balanceAfter");
        Integer balanceAfter = balanceNum != null ? balanceNum.intValue() : null;
        String titleFa = (String) map.get("titleFa");
        String descriptionFa = (String) map.get("descriptionFa");
        Date createdAt = (Date) map.get("createdAt");
        return new CoinTransactionItem(id, type, amount, balanceAfter, titleFa, descriptionFa, createdAt);
    }

    public int getAmount() {
        return amount;
    }

    public Integer getBalanceAfter() {
        return balanceAfter;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getDescriptionFa() {
        return descriptionFa;
    }

    public String getId() {
        return id;
    }

    public String getTitleFa() {
        return titleFa;
    }

    public String getType() {
        return type;
    }
}
