// Stand-in for the analytics SDK's login event (see JAnalyticsInterface).
package cn.jiguang.analytics.android.api;

public final class LoginEvent extends Event {
    public LoginEvent(String loginMethod, boolean loginSuccess) {
        super("LoginEvent " + loginMethod + " " + loginSuccess);
    }
}
