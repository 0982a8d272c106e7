/*
 * Has a private constructor, so DEFAULT is the only instance there can be.
 */
package unnamed;

/**
 * The parser factories an embedded extractor is built with; DEFAULT adds none.
 */
public final class ParserFactories {
    public static final ParserFactories DEFAULT = new ParserFactories();

    private ParserFactories() {
    }
}
