package com.midalio.iptv.ui

import androidx.compose.runtime.Composer
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.VlcDecode

/**
 * Wraps the composable body as a (Composer, Int) lambda and passes every captured argument, plus
 * both call arguments, to playbackContent unchanged.
 */
internal class PlaybackContentLambda(private val text: String, private val engine: Engine, private val enabled: Boolean, private val label: String, private val decode: VlcDecode, private val selected: Int?, private val onSelect: Function1<*, *>, private val first: Int, private val second: Int) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p0: Composer, p1: Int) = playbackContent(text, engine, enabled, label, decode, selected, onSelect, first, second, p0, p1)
}
