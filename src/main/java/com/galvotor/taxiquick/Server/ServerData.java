package com.galvotor.taxiquick.Server;

/**
 * Response bodies of the app server as parsed by Gson. Each field is named after its JSON key;
 * a key the server leaves out stays null (or 0).
 */
public class ServerData {

    /**
     * user/checkVersion: text is "no_update" or the link of the new version.
     */
    public static class Update {
        String text;

        public String getText() {
            return text;
        }
    }

    /**
     * user/hasService: no caller reads its body.
     */
    public static class HasService {
        String status;
    }

    /**
     * user/get_distance: distance in metres and duration in seconds.
     */
    public static class GetDistance {
        String status;
        float distance;
        float duration;

        public String getStatus() {
            return status;
        }

        public float getDistance() {
            return distance;
        }

        public float getDuration() {
            return duration;
        }
    }

    /**
     * user/register: auth is "ok" with id_user, or anything else with error.
     */
    public static class register {
        String auth;
        String id_user;
        String error;

        public String getAuth() {
            return auth;
        }

        public String getId_user() {
            return id_user;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * user/login: same body as register.
     */
    public static class login extends register {
    }

    /**
     * user/activeCode: status "success" with the token and the user's data, or a message.
     */
    public static class activeCode {
        String status;
        String message;
        String token;
        String name;
        String mobile;
        String birth_date;
        String profile_image;

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public String getToken() {
            return token;
        }

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getBirth_date() {
            return birth_date;
        }

        public String getProfile_image() {
            return profile_image;
        }
    }

    public static class ProfileData {
        public String name;
        public String mobile;
        public String birth_date;
        public String profile_image;
    }

    /**
     * user/profile: status "success" with data, or a message.
     */
    public static class ProfileResponse {
        public String status;
        public String message;
        public ProfileData data;
    }

    /**
     * user/update_profile: status "success" with the stored data, or an error code in message.
     */
    public static class UpdateProfileResponse {
        public String status;
        public String message;
        public ProfileData data;
    }

    /**
     * user/send_mobile_verify_code and user/verify_mobile_code.
     */
    public static class SimpleResponse {
        public String status;
        public String message;
    }
}
