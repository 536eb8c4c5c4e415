/*
 * Holds the user's chosen planning time zone as a setting that is encoded to and decoded from a
 * three-field versioned record. The zone is published through userPlanningTimeZoneId and confirmed
 * through a compare-and-save on PreferencesStore. Decoding never throws: a malformed record
 * becomes a setting marked unreadable, which isConfirmed rejects and which confirmUserTimeZone
 * refuses to overwrite.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow

const val UserTimeZoneStorageKey = "ui-user-time-zone-v1"
const val UserTimeZoneLabelKey = "settings.user_time_zone"
const val UserTimeZoneVaultKey = "preference:USER_TIME_ZONE"
/**
 * An empty string means no confirmed zone is in effect.
 */
val userPlanningTimeZoneId = MutableStateFlow("")
val userTimeZoneChanges = MutableStateFlow(0L)
private const val UserTimeZoneVersion = "user-time-zone-v1"

fun applyUserPlanningTimeZone(setting: UserTimeZoneSetting) {
    userPlanningTimeZoneId.value =
        setting.id.takeIf {
            // The id is published only if it is confirmed and contactTimeZone recognises it;
            // otherwise takeIf yields null and orEmpty stores an empty string.
            setting.isConfirmed() &&
                contactTimeZone(it, "en", currentMorgaEpochMillis()) != null
        }.orEmpty()
}

fun UserTimeZoneSetting.isConfirmed(): Boolean =
    confirmed && !unreadable && id.isNotBlank()

/**
 * A letter followed by up to 127 more characters, so 1 to 128 in all; "Europe/Berlin" passes,
 * while "+01:00" fails on its first character.
 */
fun validUserTimeZoneIdentifier(id: String): Boolean =
    id.matches(Regex("[A-Za-z][A-Za-z0-9_+./:-]{0,127}"))

fun encodeUserTimeZone(setting: UserTimeZoneSetting): String {
    check(setting.isConfirmed() && validUserTimeZoneIdentifier(setting.id)) {
        "settings.user_time_zone_invalid"
    }
    return CollectionFields.encode(UserTimeZoneVersion, setting.id, "1")
}

fun decodeUserTimeZone(raw: String?): UserTimeZoneSetting =
    if (raw == null) {
        UserTimeZoneSetting()
    } else {
        runCatching {
            val fields = CollectionFields.decode(raw)
            // Any failure here or in CollectionFields.decode reaches getOrElse, so a bad record
            // gives unreadable=true instead of an exception.
            require(
                fields.size == 3 &&
                    fields[0] == UserTimeZoneVersion &&
                    fields[2] == "1" &&
                    validUserTimeZoneIdentifier(fields[1]),
            )
            UserTimeZoneSetting(fields[1], true)
        }.getOrElse { UserTimeZoneSetting(unreadable = true) }
    }

// Saves the confirmed zone only if the stored setting still equals the expected one.
suspend fun confirmUserTimeZone(
    store: PreferencesStore,
    expected: UserTimeZoneSetting,
    id: String,
): Boolean {
    require(contactTimeZone(id, "en", currentMorgaEpochMillis()) != null) {
        "settings.user_time_zone_invalid"
    }
    val latest = store.load()
    // An unreadable stored value throws here rather than being silently replaced.
    check(!latest.userTimeZone.unreadable) { "settings.user_time_zone_unreadable" }
    if (latest.userTimeZone != expected) return false
    return store.saveIfUnchanged(
        latest,
        latest.copy(userTimeZone = UserTimeZoneSetting(id = id, confirmed = true)),
    )
}
