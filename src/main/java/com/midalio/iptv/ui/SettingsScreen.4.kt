package com.midalio.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.midalio.iptv.data.AppState
import com.midalio.iptv.ui.theme.FazaBlue
import com.midalio.iptv.vm.MainViewModel

private fun appStateOf(state: State<AppState>): AppState = state.value
private fun epgUrlValue(epgUrl: MutableState<String>): String = epgUrl.value
private fun setEpgUrlValue(epgUrl: MutableState<String>, s: String) { epgUrl.value = s }
private fun menuOpenValue(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value
private fun setMenuOpenValue(menuOpen: MutableState<Boolean>, s: Boolean) { menuOpen.value = s }
/**
 * Unlike the cloud code, the value is passed on untrimmed.
 */
private fun applyDefaultEpg(vm: MainViewModel, epgUrl: MutableState<String>) {
    vm.setDefaultEpg(epgUrlValue(epgUrl))
}
private fun logoBaseValue(logoBase: MutableState<String>): String = logoBase.value
private fun setLogoBaseValue(logoBase: MutableState<String>, s: String) { logoBase.value = s }
private fun applyLogoBase(vm: MainViewModel, logoBase: MutableState<String>) {
    vm.setLogoBase(logoBaseValue(logoBase))
}
/**
 * The field is reset first so that the view model receives exactly what the field now shows.
 */
private fun resetLogoBase(vm: MainViewModel, logoBase: MutableState<String>) {
    setLogoBaseValue(logoBase, "https://epg.ovh/logo/")
    vm.setLogoBase(logoBaseValue(logoBase))
}
private fun cloudCodeValue(cloudCode: MutableState<String>): String = cloudCode.value
private fun setCloudCodeValue(cloudCode: MutableState<String>, s: String) { cloudCode.value = s }
/**
 * The code trims before storing and then reads back from state, so the field and the view model
 * always hold the same trimmed code on every keystroke.
 */
private fun onCloudCodeChanged(vm: MainViewModel, cloudCode: MutableState<String>, it: String) {
    setCloudCodeValue(cloudCode, it.trim())
    vm.setCloudCode(cloudCodeValue(cloudCode))
}

@Composable
private fun FocusCard(
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    baseColor: Color,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // Focus is tracked per card and starts false, so the base colour shows until the first focus
    // event.
    val focused = remember { mutableStateOf(false) }
    // Order matters. Clipping comes first so the highlight fills the rounded shape. The focus
    // requester and focus listener sit before clickable, which makes the box focusable, so they
    // attach to that focus target and see its changes.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { setFocusedValue(focused, it.isFocused) }
            .clickable(onClick = onClick)
            .background(if (focusedValue(focused)) FazaBlue else baseColor),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
private fun focusedValue(focused: MutableState<Boolean>): Boolean = focused.value
private fun setFocusedValue(focused: MutableState<Boolean>, s: Boolean) { focused.value = s }
