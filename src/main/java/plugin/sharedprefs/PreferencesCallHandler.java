/*
 * Each call reads key and value from a map argument and uses a new editor. Every setter commits
 * synchronously and replies with commit's boolean. getAll returns only keys with the flutter.
 * prefix and decodes marked strings into lists and doubles. clear removes those keys and leaves
 * any others in the file.
 */
package plugin.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Serves Flutter's shared_preferences protocol from the SharedPreferences file
 * "FlutterSharedPreferences". Ints are stored as longs; doubles and string lists are stored as
 * strings behind their marker prefixes.
 */
class PreferencesCallHandler implements MethodChannel.MethodCallHandler {

  private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";
  /**
   * Only keys starting with this are returned by getAll or removed by clear; the setters store
   * keys as given.
   */
  private static final String PREFIX = "flutter.";
  private static final String LIST_IDENTIFIER = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu";
  private static final String DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu";

  private final SharedPreferences preferences;

  PreferencesCallHandler(Context context) {
    preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Arguments that are not a map leave both key and value null.
    Map<?, ?> arguments = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String key = arguments != null ? (String) arguments.get("key") : null;
    Object value = arguments != null ? arguments.get("value") : null;
    SharedPreferences.Editor editor = preferences.edit();
    try {
      switch (call.method) {
        case "setBool":
          result.success(editor.putBoolean(key, (Boolean) value).commit());
          break;
        case "setInt":
          // Integer or Long from Dart is stored as a long, so 5 is read back as 5L.
          result.success(editor.putLong(key, ((Number) value).longValue()).commit());
          break;
        case "setDouble":
          // This stores the marker plus Double.toString; for example, 2.5 becomes the marker
          // followed by "2.5", and getAll parses it back with Double.valueOf.
          result.success(editor.putString(key, DOUBLE_PREFIX + ((Number) value).doubleValue()).commit());
          break;
        case "setString":
          result.success(editor.putString(key, (String) value).commit());
          break;
        case "setStringList":
          // Only the list's encoding can throw IOException here, which becomes the error reply
          // below.
          result.success(editor.putString(key, LIST_IDENTIFIER + encodeList((List<?>) value)).commit());
          break;
        case "commit":
          // Every setter has already committed, so there is nothing left to write.
          result.success(true);
          break;
        case "getAll":
          result.success(getAllPrefs());
          break;
        case "remove":
          result.success(editor.remove(key).commit());
          break;
        case "clear":
          for (String name : preferences.getAll().keySet()) {
            if (name.startsWith(PREFIX)) {
              editor.remove(name);
            }
          }
          // All removals go in one commit, so clear reports a single success flag.
          result.success(editor.commit());
          break;
        default:
          result.notImplemented();
          break;
      }
    } catch (IOException e) {
      // The error reply carries the method name as its message and the exception as its details.
      result.error("IOException encountered", call.method, e);
    }
  }

  private Map<String, Object> getAllPrefs() throws IOException {
    Map<String, Object> filtered = new HashMap<>();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      if (!entry.getKey().startsWith(PREFIX)) {
        continue;
      }
      Object value = entry.getValue();
      // Strings without a marker, and values of other types, are returned as stored.
      if (value instanceof String) {
        String text = (String) value;
        if (text.startsWith(LIST_IDENTIFIER)) {
          value = decodeList(text.substring(LIST_IDENTIFIER.length()));
        } else if (text.startsWith(DOUBLE_PREFIX)) {
          value = Double.valueOf(text.substring(DOUBLE_PREFIX.length()));
        }
      }
      filtered.put(entry.getKey(), value);
    }
    return filtered;
  }

  private static String encodeList(List<?> list) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream stream = new ObjectOutputStream(bytes)) {
      // The list is copied into an ArrayList so the serialized object is a known Serializable list
      // type, whatever list arrived.
      stream.writeObject(new ArrayList<>(list));
    }
    // NO_WRAP keeps the stored string free of line breaks.
    return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
  }

  private static List<?> decodeList(String encoded) throws IOException {
    try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)))) {
      return (List<?>) stream.readObject();
    } catch (ClassNotFoundException e) {
      // This is wrapped so the caller's IOException handler turns it into an error reply.
      throw new IOException(e);
    }
  }
}
