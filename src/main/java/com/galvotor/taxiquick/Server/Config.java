/*
 * Constants shared across the app: the REST base, the same host with an uploads/ path, the socket
 * and web addresses, and two map service keys, all implicitly public static final.
 */
package com.galvotor.taxiquick.Server;

public interface Config {

    String baseUrl = "https://app-server.example:2665/";
    String baseUrlProf = "https://app-server.example:2665/uploads/";
    String baseUrlSocket = "https://app-server.example:2665";
    String BASE_WEB_URL = "https://app-server.example";

    String token_neshan = "NESHAN_SERVICE_KEY_PLACEHOLDER";

    // Neshan Map API Key
    String neshanApiKey = "NESHAN_MOBILE_KEY_PLACEHOLDER";

}
