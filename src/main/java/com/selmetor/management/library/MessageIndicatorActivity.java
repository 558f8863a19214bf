/*
 * Contract for screens that show a new-message count and open messaging.
 */
package com.selmetor.management.library;

public interface MessageIndicatorActivity {
    public void setNewMessageCount(String messageCount);

    public void launchMessageActivities();
}
