package app.extras;

import com.elvishew.xlog.formatter.Formatter;

/**
 * extras -> String
 */
public interface StringConverter<T> extends Formatter<T> {
}
