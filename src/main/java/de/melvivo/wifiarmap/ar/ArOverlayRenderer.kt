package de.melvivo.wifiarmap.ar

import android.graphics.Bitmap
import android.opengl.GLES20
import com.google.ar.core.Camera
import de.melvivo.wifiarmap.core.ar.FloorLevel
import de.melvivo.wifiarmap.core.ar.FloorSelector
import de.melvivo.wifiarmap.debug.DebugLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws one stored floor of a measurement into the AR scene: its heat map as a textured quad and
 * its path and start ring as flat-coloured triangles.
 *
 * Each frame the floor whose median height is nearest the camera is chosen ([FloorSelector]) and
 * laid onto the floor level ([FloorLevel]); the user's alignment in [OverlaySettings] then turns it
 * about Y and shifts it. [setData] may be called from any thread; everything else runs on the GL
 * thread.
 */
class ArOverlayRenderer {

    /** Floors handed over by [setData] and not yet taken up by the GL thread. */
    private val pending = AtomicReference<List<OverlayData>?>(null)

    // Everything below belongs to the GL thread.

    private var floors: List<GlFloor> = emptyList()
    private var floorHeights: List<Float> = emptyList()

    /** Set when the floors' textures have to be (re)made in the current GL context. */
    private var texturesMissing = false

    private var heatProgram = 0
    private var heatPositionAttrib = 0
    private var heatTexCoordAttrib = 0
    private var heatMvpUniform = 0
    private var heatTextureUniform = 0
    private var heatAlphaUniform = 0

    private var flatProgram = 0
    private var flatPositionAttrib = 0
    private var flatMvpUniform = 0
    private var flatColorUniform = 0

    private val projection = FloatArray(16)
    private val view = FloatArray(16)
    private val viewProjection = FloatArray(16)
    private val model = FloatArray(16)
    private val mvp = FloatArray(16)
    private val blendFunc = IntArray(4)
    private val heatTexCoords = floatBufferOf(HEAT_TEX_COORDS)

    // What was last logged; compared on every frame, so only plain values.
    private var loggedFloor = NOT_LOGGED
    private var loggedY = 0f
    private var loggedSettings: OverlaySettings? = null
    private var loggedMessage: String? = null

    /**
     * Compiles both shader programs. Runs on every `onSurfaceCreated`; old GL ids died with the old
     * context, so they are dropped without a delete and the textures are made anew.
     *
     * @throws RuntimeException when a shader does not compile or a program does not link.
     */
    fun createOnGlThread() {
        heatProgram = 0
        flatProgram = 0
        val heat = buildGlProgram(HEAT_VERTEX_SHADER, HEAT_FRAGMENT_SHADER, "overlay heat")
        val flat = try {
            buildGlProgram(FLAT_VERTEX_SHADER, FLAT_FRAGMENT_SHADER, "overlay path")
        } catch (e: RuntimeException) {
            GLES20.glDeleteProgram(heat)
            throw e
        }
        heatProgram = heat
        heatPositionAttrib = GLES20.glGetAttribLocation(heat, "a_Position")
        heatTexCoordAttrib = GLES20.glGetAttribLocation(heat, "a_TexCoord")
        heatMvpUniform = GLES20.glGetUniformLocation(heat, "u_Mvp")
        heatTextureUniform = GLES20.glGetUniformLocation(heat, "u_Texture")
        heatAlphaUniform = GLES20.glGetUniformLocation(heat, "u_Alpha")
        flatProgram = flat
        flatPositionAttrib = GLES20.glGetAttribLocation(flat, "a_Position")
        flatMvpUniform = GLES20.glGetUniformLocation(flat, "u_Mvp")
        flatColorUniform = GLES20.glGetUniformLocation(flat, "u_Color")

        floors.forEach { it.textureId = 0 }
        texturesMissing = true
    }

    /** Replaces the stored floors; safe from any thread. The GL thread takes them up on its next draw. */
    fun setData(floors: List<OverlayData>) {
        pending.set(floors.toList())
    }

    /**
     * Draws the floor nearest the camera height, or nothing when none is within
     * [FloorSelector.DEFAULT_MAX_DISTANCE_M].
     *
     * @param detectedFloorY floor height found from ARCore planes, or null
     */
    fun draw(camera: Camera, settings: OverlaySettings, detectedFloorY: Float?) {
        pending.getAndSet(null)?.let(::takeUp)
        if (texturesMissing) uploadTextures()

        val cameraY = camera.pose.ty()
        val index = FloorSelector.pick(floorHeights, cameraY)
        if (index == null) {
            logNoFloor(cameraY)
            return
        }
        val floor = floors[index]
        val floorY = FloorLevel.resolve(detectedFloorY, FloorLevel.assumed(floor.data.medianY)) +
            settings.floorAdjustMeters
        logIfChanged(index, floorY, settings)

        val drawHeat = settings.showHeat && floor.textureId != 0
        val drawPath = settings.showPath && (floor.path != null || floor.ring != null)
        if (!drawHeat && !drawPath) return

        camera.getProjectionMatrix(projection, 0, NEAR_M, FAR_M)
        camera.getViewMatrix(view, 0)
        multiply(viewProjection, projection, view)

        // Blending is switched on for the overlay only; the state found is put back afterwards.
        val blend = GLES20.glIsEnabled(GLES20.GL_BLEND)
        val cullFace = GLES20.glIsEnabled(GLES20.GL_CULL_FACE)
        GLES20.glGetIntegerv(GLES20.GL_BLEND_SRC_RGB, blendFunc, 0)
        GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_RGB, blendFunc, 1)
        GLES20.glGetIntegerv(GLES20.GL_BLEND_SRC_ALPHA, blendFunc, 2)
        GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_ALPHA, blendFunc, 3)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Colours are premultiplied by their alpha (see uploadTextures and the colour constants).
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // The overlay is seen from above and below alike.
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        try {
            if (drawHeat) {
                setModel(settings, floorY)
                multiply(mvp, viewProjection, model)
                drawHeat(floor, settings.heatAlpha)
            }
            if (drawPath) {
                // Lifted a little so the lines stay on top of the heat quad.
                setModel(settings, floorY + PATH_LIFT_M)
                multiply(mvp, viewProjection, model)
                floor.path?.let { drawFlat(it, PATH_COLOR) }
                floor.ring?.let { drawFlat(it, RING_COLOR) }
            }
        } finally {
            if (!blend) GLES20.glDisable(GLES20.GL_BLEND)
            if (cullFace) GLES20.glEnable(GLES20.GL_CULL_FACE)
            GLES20.glBlendFuncSeparate(blendFunc[0], blendFunc[1], blendFunc[2], blendFunc[3])
        }
    }

    /** Swaps in new floors: the old textures are deleted, the new ones made on this frame. */
    private fun takeUp(data: List<OverlayData>) {
        floors.forEach { if (it.textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(it.textureId), 0) }
        floors = data.map(::GlFloor)
        floorHeights = data.map { it.medianY }
        texturesMissing = true
        // New data is a change of what is drawn, so the next frame logs again.
        loggedFloor = NOT_LOGGED
        loggedMessage = null
    }

    private fun uploadTextures() {
        texturesMissing = false
        floors.forEach { floor ->
            val bitmap = floor.data.heatBitmap
            if (floor.textureId == 0 && bitmap != null && !bitmap.isRecycled) {
                floor.textureId = uploadTexture(bitmap)
            }
        }
    }

    private fun uploadTexture(bitmap: Bitmap): Int {
        val width = bitmap.width
        val height = bitmap.height
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        // Row 0 of the bitmap lies at heatMinZ and becomes texture row t = 0, which the quad's
        // texture coordinates map to heatMinZ.
        val rgba = ByteBuffer.allocateDirect(argb.size * 4).order(ByteOrder.nativeOrder())
        argb.forEach { c ->
            val a = c ushr 24
            // Premultiplied, so linear filtering does not darken the edges to empty cells.
            rgba.put(premultiply((c shr 16) and 0xFF, a))
            rgba.put(premultiply((c shr 8) and 0xFF, a))
            rgba.put(premultiply(c and 0xFF, a))
            rgba.put(a.toByte())
        }
        rgba.position(0)

        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
        // Grid sizes are rarely powers of two, which GLES 2 allows only with clamping and no mipmaps.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba,
        )
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return ids[0]
    }

    private fun drawHeat(floor: GlFloor, alpha: Float) {
        val quad = floor.heatQuad ?: return
        GLES20.glUseProgram(heatProgram)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, floor.textureId)
        GLES20.glUniform1i(heatTextureUniform, 0)
        GLES20.glUniformMatrix4fv(heatMvpUniform, 1, false, mvp, 0)
        GLES20.glUniform1f(heatAlphaUniform, alpha.coerceIn(0f, 1f))
        GLES20.glVertexAttribPointer(heatPositionAttrib, 3, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glVertexAttribPointer(heatTexCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, heatTexCoords)
        GLES20.glEnableVertexAttribArray(heatPositionAttrib)
        GLES20.glEnableVertexAttribArray(heatTexCoordAttrib)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(heatPositionAttrib)
        GLES20.glDisableVertexAttribArray(heatTexCoordAttrib)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /** Draws a triangle list of (x, 0, z) vertices in one colour. */
    private fun drawFlat(triangles: FloatBuffer, color: FloatArray) {
        GLES20.glUseProgram(flatProgram)
        GLES20.glUniformMatrix4fv(flatMvpUniform, 1, false, mvp, 0)
        GLES20.glUniform4fv(flatColorUniform, 1, color, 0)
        GLES20.glVertexAttribPointer(flatPositionAttrib, 3, GLES20.GL_FLOAT, false, 0, triangles)
        GLES20.glEnableVertexAttribArray(flatPositionAttrib)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, triangles.capacity() / 3)
        GLES20.glDisableVertexAttribArray(flatPositionAttrib)
    }

    /**
     * Model matrix (column-major): turn by the yaw about Y, then move to the shift and height [y].
     * The turn is about the world origin, where the measurement started.
     */
    private fun setModel(settings: OverlaySettings, y: Float) {
        val rad = Math.toRadians(settings.yawDegrees.toDouble())
        val c = cos(rad).toFloat()
        val s = sin(rad).toFloat()
        model.fill(0f)
        model[0] = c
        model[2] = -s
        model[5] = 1f
        model[8] = s
        model[10] = c
        model[12] = settings.shiftX
        model[13] = y
        model[14] = settings.shiftZ
        model[15] = 1f
    }

    private fun logIfChanged(index: Int, floorY: Float, settings: OverlaySettings) {
        if (index == loggedFloor && floorY == loggedY && settings == loggedSettings) return
        loggedFloor = index
        loggedY = floorY
        loggedSettings = settings
        val message = "AR overlay floor %d at Y=%.2f m, yaw %.1f°, shift (%.2f, %.2f), heat %b (%.2f), path %b"
            .format(
                Locale.ROOT, index, floorY, settings.yawDegrees, settings.shiftX, settings.shiftZ,
                settings.showHeat, settings.heatAlpha, settings.showPath,
            )
        // Small moves of the smoothed floor level below the printed precision are not logged again.
        if (message != loggedMessage) {
            loggedMessage = message
            DebugLog.d(message)
        }
    }

    private fun logNoFloor(cameraY: Float) {
        if (loggedFloor == NO_FLOOR) return
        loggedFloor = NO_FLOOR
        val message = "AR overlay: no floor within %.1f m of camera Y=%.2f m (%d floors stored)"
            .format(Locale.ROOT, FloorSelector.DEFAULT_MAX_DISTANCE_M, cameraY, floors.size)
        loggedMessage = message
        DebugLog.d(message)
    }

    /** One floor's data with its GL-side buffers and texture. */
    private class GlFloor(val data: OverlayData) {
        /** Heat quad corners as (x, 0, z), a triangle strip; null without a bitmap. */
        val heatQuad: FloatBuffer? = data.heatBitmap?.let {
            floatBufferOf(
                floatArrayOf(
                    data.heatMinX, 0f, data.heatMinZ,
                    data.heatMaxX, 0f, data.heatMinZ,
                    data.heatMinX, 0f, data.heatMaxZ,
                    data.heatMaxX, 0f, data.heatMaxZ,
                ),
            )
        }
        val path: FloatBuffer? = data.pathTriangles.takeIf { it.isNotEmpty() }?.let(::floatBufferOf)
        val ring: FloatBuffer? = data.ringTriangles.takeIf { it.isNotEmpty() }?.let(::floatBufferOf)

        /** GL texture of the heat bitmap; 0 while there is none in the current context. */
        var textureId = 0
    }

    private companion object {
        const val NEAR_M = 0.1f
        const val FAR_M = 100f
        const val PATH_LIFT_M = 0.01f

        /** [loggedFloor] before anything was logged, and after no floor was in range. */
        const val NOT_LOGGED = -2
        const val NO_FLOOR = -1

        /** Texture corners matching the heat quad's corners. */
        val HEAT_TEX_COORDS = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        // Premultiplied RGBA: a light path and an amber start ring.
        val PATH_COLOR = floatArrayOf(0.9f, 0.9f, 0.9f, 0.9f)
        val RING_COLOR = floatArrayOf(0.95f, 0.65f, 0f, 0.95f)

        fun premultiply(channel: Int, alpha: Int): Byte = ((channel * alpha + 127) / 255).toByte()

        /** out = a × b for column-major 4×4 matrices; out must be neither a nor b. */
        fun multiply(out: FloatArray, a: FloatArray, b: FloatArray) {
            for (col in 0 until 4) {
                for (row in 0 until 4) {
                    var sum = 0f
                    for (k in 0 until 4) sum += a[k * 4 + row] * b[col * 4 + k]
                    out[col * 4 + row] = sum
                }
            }
        }

        const val HEAT_VERTEX_SHADER = """
            uniform mat4 u_Mvp;
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = u_Mvp * a_Position;
                v_TexCoord = a_TexCoord;
            }
        """

        const val HEAT_FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D u_Texture;
            uniform float u_Alpha;
            varying vec2 v_TexCoord;
            void main() {
                gl_FragColor = texture2D(u_Texture, v_TexCoord) * u_Alpha;
            }
        """

        const val FLAT_VERTEX_SHADER = """
            uniform mat4 u_Mvp;
            attribute vec4 a_Position;
            void main() {
                gl_Position = u_Mvp * a_Position;
            }
        """

        const val FLAT_FRAGMENT_SHADER = """
            precision mediump float;
            uniform vec4 u_Color;
            void main() {
                gl_FragColor = u_Color;
            }
        """
    }
}
