/*
 * Names the two sources; Repository treats every non-XTREAM value as M3U.
 */
package com.midalio.iptv.data

enum class SourceMode { M3U, XTREAM }
