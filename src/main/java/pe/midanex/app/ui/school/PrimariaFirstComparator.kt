/*
 * Orders pairs whose first value is "primaria" ahead of all others, which tie.
 */
package pe.midanex.app.ui.school

class PrimariaFirstComparator<T : Pair<String, *>> : Comparator<T> {
    override fun compare(
        o1: T,
        o2: T,
    ) = compareValues(if (o1.first == "primaria") 0 else 1, if (o2.first == "primaria") 0 else 1)
}
