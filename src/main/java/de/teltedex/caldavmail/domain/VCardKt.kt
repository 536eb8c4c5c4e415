/*
 * Reads and writes vCard files: parseVCardFile splits text into BEGIN/END blocks, adds a UID when
 * one is missing and validates each card, while encodeVCardFile and encodeVCardCards write cards
 * back with CRLF line folding. Helpers split a property header into parameter segments and
 * name/value pairs, and join two address components into a street line.
 */
@file:JvmName("VCardKt")

package de.teltedex.caldavmail.domain

const val ExtendedAddressComponentCount = 18
private const val ExtendedNameComponentCount = 7
val contactSexCodes = listOf("", "", "", "", "")
val contactGrammarGenderCodes = listOf("feminine", "masculine", "neuter", "common", "animate", "inanimate")

/**
 * Matches must tile the header from the first ';' to its end with no gaps, and any stray text
 * fails with the message key; a header without ';' has no parameters.
 */
fun vCardParameterSegments(header: String): List<String> {
  val start = header.indexOf(';')
  if (start < 0) return emptyList()
  var position = start
  return vCardParameter.findAll(header, start).map { match ->
    require(match.range.first == position) { "contacts.unsupported_device_fields" }
    position = match.range.last + 1
    match.value.substring(1)
  }.toList().also { require(position == header.length) { "contacts.unsupported_device_fields" } }
}

/**
 * A segment without '=' yields its whole text on both sides, so PREF becomes (PREF, PREF).
 */
fun vCardParameters(header: String): List<Pair<String, String>> = vCardParameterSegments(header).map { it.substringBefore('=').uppercase() to it.substringAfter('=').removeSurrounding("\"") }

internal val vCardParameter = Regex("")
internal fun languageParameter(header: String): String? = vCardParameter.findAll(header).firstOrNull { it.groupValues[1].equals("LANGUAGE", true) }?.groupValues?.get(2)?.trim(*charArrayOf())

/**
 * Takes components 11 then 10, flattening each, dropping blank entries and joining the rest with
 * single spaces; missing indices count as empty.
 */
internal fun addressStreetLine(components: List<List<String>>): String = listOf(11, 10).flatMap { components.getOrNull(it) ?: emptyList() }.filter { it.isNotBlank() }.joinToString(" ")

fun parseVCardFile(text: String): List<VCardDocument> {
  val current = mutableListOf<String>()
  return buildList {
    text.removePrefix("").lineSequence().forEach { line ->
      when {
        line.equals("BEGIN:VCARD", true) -> {
          require(current.isEmpty()) { "Ungültige vCard-Datei." }
          current += line
        }
        // Outside a card, only blank lines are allowed.
        current.isEmpty() -> require(line.isBlank()) { "Ungültige vCard-Datei." }
        else -> {
          current += line
          if (line.equals("END:VCARD", true)) {
            val parsed = VCardDocument(current.joinToString("\r\n", postfix = "\r\n"))
            val document = if (parsed.properties.none { it.name == "UID" }) {
              // Inserting at lastIndex places the generated UID line just before END:VCARD.
              current.add(current.lastIndex, "UID:${importedVCardUid(parsed.raw)}")
              VCardDocument(current.joinToString("\r\n", postfix = "\r\n"))
            } else parsed
            add(document.validate())
            current.clear()
          }
        }
      }
    }
    // Fails on a trailing card without END:VCARD, or on input with no card at all.
    require(current.isEmpty() && isNotEmpty()) { "Die Datei enthält keine vollständigen vCards." }
  }
}

fun encodeVCardFile(contacts: List<AddressBookContact>): String = encodeVCardCards(contacts.map(AddressBookContact::card))

fun encodeVCardCards(cards: List<VCardDocument>): String = buildString { cards.forEach { card -> card.raw.trimEnd(*charArrayOf()).lineSequence().forEach { line -> appendFoldedVCardLine(line) } } }

/** Appends [line] terminated by CRLF, folding it so no physical line exceeds 75 UTF-8 octets. */
private fun StringBuilder.appendFoldedVCardLine(line: String) {
  var segmentStart = 0
  var bytes = 0
  var index = 0
  while (index < line.length) {
    val character = line[index]
    val pair = character.isHighSurrogate() && line.getOrNull(index + 1)?.isLowSurrogate() == true
    val width = when {
      pair -> 4
      character < '\u0080' -> 1
      character < '\u0800' -> 2
      else -> 3
    }
    // For example, 75 ASCII characters fit exactly on one line; the 76th starts a continuation
    // line.
    if (bytes + width > 75) {
      append(line, segmentStart, index)
      append("\r\n ")
      segmentStart = index
      // The leading space of the continuation line counts as one octet.
      bytes = 1
    }
    bytes += width
    index += if (pair) 2 else 1
  }
  append(line, segmentStart, line.length)
  append("\r\n")
}
