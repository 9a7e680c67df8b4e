package app.stringarray;

import app.mapping.ValueStringifier;

/**
 * Adds no members; it only fixes ValueStringifier's type parameter to String[].
 */
public interface StringArrayCallback extends ValueStringifier<String[]> {
}
