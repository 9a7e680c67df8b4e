// Stand-in for the analytics SDK's count event (see JAnalyticsInterface).
package cn.jiguang.analytics.android.api;

public final class CountEvent extends Event {
    public CountEvent(String eventId) {
        super("CountEvent " + eventId);
    }
}
