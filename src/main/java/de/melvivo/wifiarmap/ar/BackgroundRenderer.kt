package de.melvivo.wifiarmap.ar

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import de.melvivo.wifiarmap.debug.DebugLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws the camera image as a full-screen quad behind everything else.
 *
 * ARCore writes each camera image into the external texture [textureId]; the quad's texture
 * coordinates come from the frame, so the image keeps the right crop and rotation for the view.
 * All calls run on the GL thread.
 */
class BackgroundRenderer {

    /** The camera texture; 0 until [createOnGlThread] ran. */
    var textureId: Int = 0
        private set

    private var program = 0
    private var positionAttrib = 0
    private var texCoordAttrib = 0
    private var textureUniform = 0

    /** Quad corners in normalized device coordinates, as a triangle strip. */
    private val quadPositions = floatBufferOf(QUAD_POSITIONS)

    /** The same corners in view coordinates: (0,0) top left, (1,1) bottom right. */
    private val quadViewCoords = floatBufferOf(QUAD_VIEW_COORDS)

    /** Texture coordinates for the corners, filled from the frame. */
    private val quadTexCoords = floatBufferOf(FloatArray(QUAD_VIEW_COORDS.size))
    private var texCoordsValid = false

    /** Scratch for the depth write mask, which [draw] restores. */
    private val depthWrite = BooleanArray(1)

    /**
     * Creates the camera texture and the shader program. Runs on every `onSurfaceCreated`: a
     * recreated EGL context has lost all old objects, so their ids are dropped, not deleted (a
     * delete could hit a new object that reuses the id).
     */
    fun createOnGlThread() {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        val target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        GLES20.glBindTexture(target, textureId)
        // External textures allow only clamping and no mipmaps.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glBindTexture(target, 0)

        // Without a program the texture still exists, so the session and tracking keep running;
        // only the camera image is missing.
        program = try {
            buildGlProgram(VERTEX_SHADER, FRAGMENT_SHADER, "camera background")
        } catch (e: RuntimeException) {
            DebugLog.e("AR camera background disabled", e)
            0
        }
        if (program != 0) {
            positionAttrib = GLES20.glGetAttribLocation(program, "a_Position")
            texCoordAttrib = GLES20.glGetAttribLocation(program, "a_TexCoord")
            textureUniform = GLES20.glGetUniformLocation(program, "u_Texture")
        }
        texCoordsValid = false
    }

    /** Draws the frame's camera image over the whole view. */
    fun draw(frame: Frame) {
        if (program == 0) return
        // The mapping from view to camera image changes with rotation and view size.
        if (!texCoordsValid || frame.hasDisplayGeometryChanged()) {
            frame.transformCoordinates2d(
                Coordinates2d.VIEW_NORMALIZED,
                quadViewCoords,
                Coordinates2d.TEXTURE_NORMALIZED,
                quadTexCoords,
            )
            texCoordsValid = true
        }
        quadTexCoords.position(0)

        // The image is the backdrop: it neither tests against nor writes depth.
        val depthTest = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST)
        GLES20.glGetBooleanv(GLES20.GL_DEPTH_WRITEMASK, depthWrite, 0)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)

        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(textureUniform, 0)
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, quadPositions)
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords)
        GLES20.glEnableVertexAttribArray(positionAttrib)
        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, QUAD_VERTEX_COUNT)
        GLES20.glDisableVertexAttribArray(positionAttrib)
        GLES20.glDisableVertexAttribArray(texCoordAttrib)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)

        GLES20.glDepthMask(depthWrite[0])
        if (depthTest) GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    private companion object {
        const val QUAD_VERTEX_COUNT = 4

        // Bottom left, bottom right, top left, top right.
        val QUAD_POSITIONS = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        val QUAD_VIEW_COORDS = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)

        const val VERTEX_SHADER = """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = a_Position;
                v_TexCoord = a_TexCoord;
            }
        """

        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES u_Texture;
            varying vec2 v_TexCoord;
            void main() {
                gl_FragColor = texture2D(u_Texture, v_TexCoord);
            }
        """
    }
}

/** A direct, native-order buffer holding [values], as GL reads client-side arrays. */
internal fun floatBufferOf(values: FloatArray): FloatBuffer =
    ByteBuffer.allocateDirect(values.size * Float.SIZE_BYTES)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            put(values)
            position(0)
        }

/**
 * Compiles and links a GLES 2 program from two shader sources.
 *
 * @throws RuntimeException with the GL info log when a shader does not compile or the program
 * does not link; nothing is left behind in that case.
 */
internal fun buildGlProgram(vertexSource: String, fragmentSource: String, label: String): Int {
    val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource, label)
    val fragmentShader = try {
        compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource, label)
    } catch (e: RuntimeException) {
        GLES20.glDeleteShader(vertexShader)
        throw e
    }
    val program = GLES20.glCreateProgram()
    if (program == 0) {
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        throw RuntimeException("$label: glCreateProgram failed")
    }
    GLES20.glAttachShader(program, vertexShader)
    GLES20.glAttachShader(program, fragmentShader)
    GLES20.glLinkProgram(program)
    // The linked program keeps its own copy; the shaders are only flagged for deletion.
    GLES20.glDeleteShader(vertexShader)
    GLES20.glDeleteShader(fragmentShader)
    val status = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    if (status[0] == 0) {
        val log = GLES20.glGetProgramInfoLog(program)
        GLES20.glDeleteProgram(program)
        throw RuntimeException("$label: program link failed: $log")
    }
    return program
}

private fun compileShader(type: Int, source: String, label: String): Int {
    val shader = GLES20.glCreateShader(type)
    if (shader == 0) throw RuntimeException("$label: glCreateShader failed")
    GLES20.glShaderSource(shader, source.trimIndent())
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) {
        val log = GLES20.glGetShaderInfoLog(shader)
        GLES20.glDeleteShader(shader)
        val kind = if (type == GLES20.GL_VERTEX_SHADER) "vertex" else "fragment"
        throw RuntimeException("$label: $kind shader compile failed: $log")
    }
    return shader
}
