/*
 * Kotlin Function marker extended with a getter that returns an int arity.
 */
package unnamed;

import kotlin.Function;

public interface ArityFunction extends Function {
    int getArity();
}
