package com.talrivex.xcodedevelopers.Favorite;

import java.util.Date;

/**
 * Holds one favourite row read through ParseUtilities.toObjectSafely: the favourited user's id and
 * the time it was added, which may be null.
 */
public class FavoritesClass {
    String user_favorite;
    Date user_favorited;

    public FavoritesClass(String user_favorite, Date user_favorited) {
        this.user_favorite = user_favorite;
        this.user_favorited = user_favorited;
    }

    public FavoritesClass() { }

    public Date getUser_favorited() {
        return user_favorited;
    }

    public String getUser_favorite() {
        return user_favorite;
    }

    public void setUser_favorited(Date user_favorited) {
        this.user_favorited = user_favorited;
    }

    public void setUser_favorite(String user_favorite) {
        this.user_favorite = user_favorite;
    }

}
