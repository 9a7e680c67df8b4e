/*
 * Connects a Flutter MethodChannel named plugins.flutter.io/shared_preferences to a
 * PreferencesCallHandler built with the supplied context. Both the older registerWith path and
 * onAttachedToEngine go through setupChannel. onDetachedFromEngine detaches the handler and drops
 * the channel.
 */
package plugin.sharedprefs;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class SharedPreferencesPlugin implements FlutterPlugin {

  public static final String CHANNEL_NAME = "plugins.flutter.io/shared_preferences";

  /**
   * Entry point for the older registrar API; the new plugin instance is not stored anywhere here.
   */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    SharedPreferencesPlugin plugin = new SharedPreferencesPlugin();
    plugin.setupChannel(registrar.messenger(), registrar.context());
  }

  public MethodChannel channel;

  // 初始化 MethodChannel 通信管道
  private void setupChannel(BinaryMessenger messenger, Context context) {
    channel = new MethodChannel(messenger, CHANNEL_NAME);
    PreferencesCallHandler handler =
        new PreferencesCallHandler(context);
    channel.setMethodCallHandler(handler); // 该管道后续的所有方法调用都由 handler 处理
  }

  // 销毁 MethodChannel 通信管道
  private void teardownChannel() {
    // Assumes setupChannel ran first, since detaching without a prior attach would find channel
    // still null.
    channel.setMethodCallHandler(null); // 移除消息处理器
    channel = null;
  }

  // 关联 context 和 MethodChannel 的消息处理
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    setupChannel(binding.getBinaryMessenger(), binding.getApplicationContext());
  }

  // 销毁关联
  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    teardownChannel();
  }
}
