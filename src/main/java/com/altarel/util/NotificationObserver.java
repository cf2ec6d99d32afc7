package com.altarel.util;

/**
 * Receives the notifications that NotificationCenter posts to the observers added for them.
 */
public interface NotificationObserver {
    void handleNotification(String notification, Object object, Object sender);
}
