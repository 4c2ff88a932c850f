/*
 * Joins Backendless.getApplicationUrl() with a fixed folder and an object id; profile images and
 * promotion images live in separate folders.
 */
package com.gartevia.studios.painaway.Utils;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.gartevia.studios.painaway.CustomObjects.Promotion;

/**
 * Builds file URLs on the configured Backendless server's file store, with each image named "<objectId>.jpg".
 */
public class UrlHelper {

    public static String getUserProfileImageUrl(BackendlessUser user){
        return Backendless.getApplicationUrl() + "/files/client_photos/" + user.getUserId() + ".jpg";
    }

    /**
     * Takes the id directly and returns null when it is null, so callers must handle a null URL.
     */
    public static String getUserProfileImageUrlFromUserId(String objectId) {
        if (objectId != null) {
            return Backendless.getApplicationUrl() + "/files/client_photos/" + objectId + ".jpg";
        } else {
            return null;
        }
    }

    public static String getPromotionImageUrl(Promotion promo){
        return Backendless.getApplicationUrl() + "/files/promotion_photos/" + promo.getObjectId() + ".jpg";
    }

}
