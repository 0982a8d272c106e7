/*
 * Work unit with a load method that may throw IOException and a cancelLoad method.
 */
package unnamed;

import java.io.IOException;

public interface Loadable {
    void cancelLoad();

    void load() throws IOException;
}
