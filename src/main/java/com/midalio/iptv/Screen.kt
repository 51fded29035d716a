/*
 * A closed set of two singleton destinations, Home and Settings.
 */
package com.midalio.iptv

sealed class Screen {
    data object Home : Screen()
    data object Settings : Screen()
}
