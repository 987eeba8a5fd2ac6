package com.umeng.socialize.controller;

/**
 * Stand-in for the Umeng social SDK's entry point (com.umeng.socialize.controller.UMServiceFactory).
 */
public class UMServiceFactory {

    /** A fresh service each time, so no content from an earlier share carries over. */
    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
