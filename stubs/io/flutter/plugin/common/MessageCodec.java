// Stand-in for Flutter's MessageCodec: on the object messenger nothing is encoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
