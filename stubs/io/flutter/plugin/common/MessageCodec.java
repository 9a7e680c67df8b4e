// Stand-in for the Flutter embedding's MessageCodec; messages pass as objects, so it encodes nothing.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
