/*
 * Supplies a Class object through getPlayerClass, which is declared non-null.
 */
package player;

import org.jetbrains.annotations.NotNull;

public interface PlayerClassProvider {
    @NotNull
    Class<?> getPlayerClass();
}
