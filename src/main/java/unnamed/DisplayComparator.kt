/*
 * Sorts displays highest id first: ids 0, 2 and 5 come out as 5, 2, 0.
 */
package unnamed

import android.view.Display

/** Orders displays by descending id, as MainActivity.findExternalDisplays does. */
class DisplayComparator : Comparator<Display> {
    override fun compare(a: Display, b: Display): Int = b.displayId.compareTo(a.displayId)
}
