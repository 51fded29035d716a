package com.midalio.iptv.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

/**
 * Connects a TextureView to a MediaPlayer through a Surface kept in slot 0 of an array shared with
 * the caller. When the texture appears, a new Surface wraps it, is stored and is handed to the
 * player. When the texture is destroyed, that Surface is released and the slot is cleared.
 */
internal class SystemHostSurfaceListener(private val surface: Array<Surface?>, private val mediaPlayer: android.media.MediaPlayer) : TextureView.SurfaceTextureListener {
    /**
     * If setSurface throws, the error is ignored and the Surface stays stored, so destruction
     * still releases it.
     */
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) { val s = Surface(texture); surface[0] = s; try { mediaPlayer.setSurface(s) } catch (e: Exception) {} }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {  }

    /**
     * Returning true lets the texture be released; the stored Surface is released first.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean { surface[0]?.release(); surface[0] = null; return true }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {  }

}
