/*
 * Persists BrowserViewModel's hasLaunched flag in its SavedStateHandle.
 */
package com.beldalio.cardverifyui.browser

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

private const val HAS_LAUNCHED_KEY = "has_launched"

/**
 * The starting value is whether the key exists at all, not the Boolean stored under it.
 */
internal class HasLaunchedProperty(
    private val viewModel: BrowserViewModel,
) : ObservableProperty<Boolean>(
    initialValue = viewModel.savedStateHandle.contains(HAS_LAUNCHED_KEY)
) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        viewModel.savedStateHandle[HAS_LAUNCHED_KEY] = newValue
    }
}
