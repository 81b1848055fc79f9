package com.galvotor.taxiquick.Main.Panel;

import java.util.ArrayList;

/**
 * Bodies of the favourite-location calls as parsed by Gson; fields are named after the JSON keys.
 */
public class FavoriteLocationDataModel {

    /**
     * One saved place. The id is kept as text; a numeric id in the reply is read as text too.
     */
    public static class Item {
        String id;
        String name;
        double lat, lng;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    /**
     * The place just added, as the server stored it.
     */
    public static class AddData {
        String id;
        String name;
        double lat, lng;
    }

    /**
     * user/favorite_locations: success with the data array, or a message.
     */
    public static class ListResponse {
        boolean success;
        String message;
        ArrayList<Item> data;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public ArrayList<Item> getData() {
            return data;
        }
    }

    /**
     * user/add_favorite_location: success with the new place, or a message.
     */
    public static class AddResponse {
        boolean success;
        String message;
        AddData data;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public AddData getData() {
            return data;
        }
    }

    /**
     * user/delete_favorite_location: success, or a message.
     */
    public static class DeleteResponse {
        boolean success;
        String message;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }
}
