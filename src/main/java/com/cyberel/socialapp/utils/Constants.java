package com.cyberel.socialapp.utils;

/**
 * Codes shared with the server and the local database.
 */
public class Constants {

    /**
     * Chat message types. The int code (toInt) is what the database column and the server's
     * data.type hold; parcels use ordinal(), so the order of the constants must not change.
     */
    public enum TYPE {
        TEXT_MESSAGE(1),
        IMAGE_MESSAGE(2),
        VOICE_MESSAGE(3),
        VIDEO_MESSAGE(4),
        LOCATION(5),
        STICKER(6),
        BROADCAST(10);

        private final int code;

        TYPE(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }

        /**
         * The type with the given code. An unknown code is read as a text message, which is how
         * the chat list shows types it does not know.
         */
        public static TYPE valueOf(int code) {
            for (TYPE type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return TEXT_MESSAGE;
        }
    }

    /**
     * Post types. toString() gives the numeric type the server uses for post.type
     * ("1" text, "2" image, "3" gif, "4" video).
     */
    public enum PostTypes {
        TEXT("1"),
        IMAGE("2"),
        GIF("3"),
        VIDEO("4");

        private final String code;

        PostTypes(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }
}
