/*
 * Four overlay constants, with NONE in the set rather than null.
 */
package com.midalio.iptv.ui

enum class Overlay { NONE, BROWSER, EPG, AUDIO }
