// Stand-in for a Facebook game request's content.
package com.facebook.share.model;

/**
 * Keeps only the message; the SDK's GameRequestContent also carries recipients and a title.
 */
public class GameRequestContent {
    private final String message;

    private GameRequestContent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message);
        }
    }
}
