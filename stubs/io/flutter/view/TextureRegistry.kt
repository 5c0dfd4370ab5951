// Stand-in for Flutter's TextureRegistry (the host engine's textures): implemented by the host.
package io.flutter.view

import android.graphics.SurfaceTexture

interface TextureRegistry {
    fun createSurfaceTexture(): SurfaceTextureEntry

    /**
     * Flutter's entry also has id().
     */
    interface SurfaceTextureEntry {
        fun surfaceTexture(): SurfaceTexture
        fun release()
    }
}
