package com.example.facedoctor.data.clinical

/**
 * Orders ranked product triples by their score (third component), highest first.
 */
class RankProductsForPatientComparator : Comparator<Triple<*, *, Int>> {
    /**
     * The arguments are swapped, so higher scores sort first.
     */
    override fun compare(a: Triple<*, *, Int>, b: Triple<*, *, Int>): Int =
        compareValues(b.third, a.third)
}
