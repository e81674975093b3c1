// Stand-in for Firebase's RemoteMessage: Firebase is not served by the package registry. The real
// one is built by the Firebase service from a delivered intent; the public constructor here is this
// stand-in's own, so a test can build a notification message (title and body both null gives a
// data-only message, whose getNotification() is null).
package com.google.firebase.messaging;

public final class RemoteMessage {
    private final Notification notification;

    public RemoteMessage(String title, String body) {
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
