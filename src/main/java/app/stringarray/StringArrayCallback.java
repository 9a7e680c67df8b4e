package app.stringarray;

import com.elvishew.xlog.formatter.Formatter;

/**
 * Adds no members; it only fixes Formatter's type parameter to String[].
 */
public interface StringArrayCallback extends Formatter<String[]> {
}
