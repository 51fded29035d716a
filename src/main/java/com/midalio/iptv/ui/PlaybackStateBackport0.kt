package com.midalio.iptv.ui

/**
 * An empty internal class with no members or behavior.
 */
internal class PlaybackStateBackport0
