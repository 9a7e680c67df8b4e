package app.extras;

import b2.a;

/**
 * extras -> String
 */
public interface StringConverter<T> extends a<T> {
}
