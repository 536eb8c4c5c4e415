/*
 * Enumerates known vCard property kinds with component counts and a multi-value flag, and derives
 * per-kind facts: written property name, media or place kinds, extended component count and vCard
 * 4 requirement.
 */
package de.teltedex.caldavmail.domain

/**
 * vCard property kinds with their number of structured value components and
 * whether a property of that kind may carry several values.
 */
enum class VCardContactFieldKind(val components: Int = 1, val multipleValues: Boolean = false) {
  N(5, true), NICKNAME(multipleValues = true), EMAIL(), TEL(), IMPP(), ORG(2), TITLE(), ROLE(), URL(),
  ADR(7, true), NOTE(), BDAY(), ANNIVERSARY(), RELATED(), CATEGORIES(multipleValues = true), LANG(), LANGUAGE(), TZ(),
  CALADRURI(), CALURI(), FBURL(), GEO(), GENDER(2), PRONOUNS(), SOCIALPROFILE(), SOURCE(), LOGO(), SOUND(),
  KIND(), MEMBER(), KEY(), EXPERTISE(), HOBBY(), INTEREST(), ORG_DIRECTORY(), BIRTHPLACE(),
  DEATHPLACE(), DEATHDATE(), GRAMGENDER(2);

  /**
   * Enum constants cannot contain a hyphen, so ORG_DIRECTORY maps to ORG-DIRECTORY; every other
   * kind uses its constant name.
   */
  val propertyName: String get() = if (this == ORG_DIRECTORY) "ORG-DIRECTORY" else name
  val isMediaReference: Boolean get() = this == LOGO || this == SOUND

  val isBirthOrDeathPlace: Boolean get() = this == BIRTHPLACE || this == DEATHPLACE
  /**
   * ADR widens from 7 to ExtendedAddressComponentCount (18) and N from 5 to 7; all other kinds
   * keep their components value.
   */
  val extendedComponents: Int get() = when(this) { ADR->ExtendedAddressComponentCount; N->7; else->components }
  val requiresVCard4: Boolean get() = when(this) { LANG, LANGUAGE, CALADRURI, CALURI, FBURL, GENDER, PRONOUNS, SOCIALPROFILE, KIND, MEMBER, EXPERTISE, HOBBY, INTEREST, ORG_DIRECTORY, BIRTHPLACE, DEATHPLACE, DEATHDATE, GRAMGENDER -> true; else -> false }
}
