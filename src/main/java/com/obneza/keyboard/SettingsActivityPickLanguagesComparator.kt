package com.obneza.keyboard

import java.util.Comparator

/**
 * Orders map entries by their String values and ignores keys.
 */
class SettingsActivityPickLanguagesComparator : Comparator<Map.Entry<*, String>> { override fun compare(a: Map.Entry<*, String>, b: Map.Entry<*, String>) = compareValues(a.value, b.value) }
