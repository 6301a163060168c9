package com.obneza.keyboard

import java.util.Comparator

/**
 * Orders map entries by their String values and ignores keys. Any T that isn't a Map.Entry fails
 * the cast.
 */
class SettingsActivityPickLanguagesComparator<T> : Comparator<T> { override fun compare(a: T, b: T) = compareValues((a as Map.Entry<*, String>).value, (b as Map.Entry<*, String>).value) }
