package com.example.choferpro

/**
 * Filtro barato previo al OCR pesado: solo acepta textos que muestran a la vez
 * un importe y una métrica de tiempo y distancia.
 */
internal object OfferTextTriggerPolicy {
  /**
   * For example "$ 1.250" or "1250 ARS".
   */
  private val money = Regex("""(?:\$\s*[0-9][0-9.,]*|[0-9][0-9.,]+\s*ARS)""", RegexOption.IGNORE_CASE)
  /**
   * Minutes and distance must share a line within 32 characters, e.g. "5 min (1,2 km)".
   */
  private val metric = Regex(
    """\b[0-9]{1,3}\s*min\b[^\n]{0,32}\b[0-9]+(?:[.,][0-9]+)?\s*(?:km|m)\b""",
    RegexOption.IGNORE_CASE
  )

  fun looksLikeOffer(lines: List<String>): Boolean {
    // Java regex \s does not match a non-breaking space, so it is turned into a plain space.
    val clean = lines
      .map { it.replace("\u00A0", " ").trim() }
      .filter { it.isNotEmpty() }

    val hasMoney = clean.any { money.containsMatchIn(it) }
    if (!hasMoney) return false
    return clean.any { metric.containsMatchIn(it) }
  }
}
