// Stand-in for the analytics SDK's event (see JAnalyticsInterface): a name and its key/value pairs.
package cn.jiguang.analytics.android.api;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Event {
    private final String description;
    private final Map<String, String> values = new LinkedHashMap<>();

    Event(String description) {
        this.description = description;
    }

    public void addKeyValue(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return description + " " + values;
    }
}
