package com.talrivex.xcodedevelopers.Profile;

import java.util.Date;

/**
 * One discovered user (swipe deck card or search grid cell), built from a discoverUsers row map by
 * ParseUtilities.mapToObjectSafely. The field names are the row keys, so each setter matches its
 * key and type: counters and coordinates arrive as strings, user_vip as a Boolean and dates as ISO
 * strings. liked and paidBoost are not row keys; callers set them by hand from is_liked and
 * is_paid_boost.
 */
public class ProfileClass {
    String objectId;
    String user_uid;
    String user_name;
    String user_gender;
    String user_image;
    String user_thumb;
    String user_cover;
    String display_photo;
    String user_about;
    String user_birthage;
    String user_city;
    String user_state;
    String user_country;
    String user_latitude;
    String user_longitude;
    String user_status;
    Date user_online;
    String user_verified;
    String user_premium;
    boolean user_vip;
    Date user_vip_expire_date;
    boolean liked;
    boolean paidBoost;

    public ProfileClass() { }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getUser_uid() {
        return user_uid;
    }

    public void setUser_uid(String user_uid) {
        this.user_uid = user_uid;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_gender() {
        return user_gender;
    }

    public void setUser_gender(String user_gender) {
        this.user_gender = user_gender;
    }

    public String getUser_image() {
        return user_image;
    }

    public void setUser_image(String user_image) {
        this.user_image = user_image;
    }

    public String getUser_thumb() {
        return user_thumb;
    }

    public void setUser_thumb(String user_thumb) {
        this.user_thumb = user_thumb;
    }

    public String getUser_cover() {
        return user_cover;
    }

    public void setUser_cover(String user_cover) {
        this.user_cover = user_cover;
    }

    public String getDisplay_photo() {
        return display_photo;
    }

    public void setDisplay_photo(String display_photo) {
        this.display_photo = display_photo;
    }

    public String getUser_about() {
        return user_about;
    }

    public void setUser_about(String user_about) {
        this.user_about = user_about;
    }

    public String getUser_birthage() {
        return user_birthage;
    }

    public void setUser_birthage(String user_birthage) {
        this.user_birthage = user_birthage;
    }

    public String getUser_city() {
        return user_city;
    }

    public void setUser_city(String user_city) {
        this.user_city = user_city;
    }

    public String getUser_state() {
        return user_state;
    }

    public void setUser_state(String user_state) {
        this.user_state = user_state;
    }

    public String getUser_country() {
        return user_country;
    }

    public void setUser_country(String user_country) {
        this.user_country = user_country;
    }

    public String getUser_latitude() {
        return user_latitude;
    }

    public void setUser_latitude(String user_latitude) {
        this.user_latitude = user_latitude;
    }

    public String getUser_longitude() {
        return user_longitude;
    }

    public void setUser_longitude(String user_longitude) {
        this.user_longitude = user_longitude;
    }

    public String getUser_status() {
        return user_status;
    }

    public void setUser_status(String user_status) {
        this.user_status = user_status;
    }

    public Date getUser_online() {
        return user_online;
    }

    public void setUser_online(Date user_online) {
        this.user_online = user_online;
    }

    public String getUser_verified() {
        return user_verified;
    }

    public void setUser_verified(String user_verified) {
        this.user_verified = user_verified;
    }

    public String getUser_premium() {
        return user_premium;
    }

    public void setUser_premium(String user_premium) {
        this.user_premium = user_premium;
    }

    public boolean isUser_vip() {
        return user_vip;
    }

    public void setUser_vip(boolean user_vip) {
        this.user_vip = user_vip;
    }

    public Date getUser_vip_expire_date() {
        return user_vip_expire_date;
    }

    public void setUser_vip_expire_date(Date user_vip_expire_date) {
        this.user_vip_expire_date = user_vip_expire_date;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isPaidBoost() {
        return paidBoost;
    }

    public void setPaidBoost(boolean paidBoost) {
        this.paidBoost = paidBoost;
    }
}
