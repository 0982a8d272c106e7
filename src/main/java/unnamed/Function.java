package unnamed;

/**
 * A callable value; ArityFunction adds its arity.
 */
public interface Function {
}
