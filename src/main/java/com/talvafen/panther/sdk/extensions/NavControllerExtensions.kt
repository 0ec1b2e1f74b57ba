/*
 * Navigation guard: with no current destination, or one lacking the action, nothing happens,
 * rather than navigate throwing.
 */
package com.talvafen.panther.sdk.extensions

import androidx.navigation.NavController
import androidx.navigation.NavDirections

/** Navigates only when the current destination has the action, so a second tap does nothing. */
fun NavController.safeNavigate(direction: NavDirections) {
    if (currentDestination?.getAction(direction.actionId) != null) navigate(direction)
}
