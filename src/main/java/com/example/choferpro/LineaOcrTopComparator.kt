package com.example.choferpro

class LineaOcrTopComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int { return compareValues((a as BurbujaService.LineaOcr).top, (b as BurbujaService.LineaOcr).top) }
}
