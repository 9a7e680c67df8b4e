package app.mapping;

/**
 * value -> String
 */
public interface ValueStringifier<T> {
    String a(T value);
}
