package app.extras;

import app.mapping.ValueStringifier;

/**
 * extras -> String
 */
public interface StringConverter<T> extends ValueStringifier<T> {
}
