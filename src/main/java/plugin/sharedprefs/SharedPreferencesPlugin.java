package plugin.sharedprefs;

import android.content.Context;

import t5.l_2;
import t5.n_2;

public class SharedPreferencesPlugin implements k5.a {

  /**
   * Must match the channel name used on the Flutter side, or calls never reach the handler.
   */
  public static final String CHANNEL_NAME = "plugins.flutter.io/shared_preferences";

  public static void registerWith(n_2.d_2 registrar) {
    SharedPreferencesPlugin plugin = new SharedPreferencesPlugin();
    plugin.setupChannel(registrar.r(), registrar.d());
  }

  public l_2 channel;

  // 初始化 MethodChannel 通信管道
  private void setupChannel(t5.d_2 messenger, Context context) {
    channel = new l_2(messenger, CHANNEL_NAME);
    PreferencesCallHandler handler =
        new PreferencesCallHandler(context);
    channel.f(handler); // 该管道后续的所有方法调用都由 handler 处理
  }

  // 销毁 MethodChannel 通信管道
  private void teardownChannel() {
    // Requires setupChannel to have run first; channel is null otherwise.
    channel.f(null); // 移除消息处理器
    channel = null;
  }

  // 关联 context 和 MethodChannel 的消息处理
  @Override
  public void f(k5.a.b binding) {
    setupChannel(binding.b(), binding.a());
  }

  // 销毁关联
  @Override
  public void k(k5.a.b binding) {
    teardownChannel();
  }
}
