/*
 * Orders OCR lines by their top coordinate, smallest first.
 */
package com.example.choferpro

class LineaOcrTopComparator : Comparator<BurbujaService.LineaOcr> {
    override fun compare(a: BurbujaService.LineaOcr, b: BurbujaService.LineaOcr): Int { return compareValues(a.top, b.top) }
}
