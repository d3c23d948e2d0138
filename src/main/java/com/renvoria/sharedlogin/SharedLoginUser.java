package com.renvoria.sharedlogin;

/**
 * One stored user; the field names are the JSON keys.
 */
public class SharedLoginUser {
    public OAuth oauth;
    public String name;
    public String username;
    public String uuid;
    public Avatar avatar;
    public boolean is_stub_user;
    public String environment;

    public static class OAuth {
        public String device_secret;
        public String id_token;
        /**
         * Gson reads a JSON number here as its text, e.g. 1700000000.
         */
        public String expires;
    }

    public static class Avatar {
        public String url;
    }
}
