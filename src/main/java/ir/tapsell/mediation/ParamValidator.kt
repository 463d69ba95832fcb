package ir.tapsell.mediation

/**
 * Null or under 30 characters is short: 29 characters is short, 30 is not.
 */
internal fun String?.isShortString() = this != null && length < 30

// True when the map is empty or some entry has a missing or short value.
internal fun Map<String, String>.areParamsValid(): Boolean = !entries.all { entry ->
    entry.key != null && entry.value != null && !entry.value.isShortString()
} || isEmpty()
