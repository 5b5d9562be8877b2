// Media the news platform server stand-in generates instead of shipping binary files:
// a one-second tone as WAV (for audio assets) and a small solid PNG (for preview images and galleries).
package stubserver

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

internal object NewsMedia {

    /** 1 s of a 440 Hz sine, 8 kHz mono 16-bit PCM, in a RIFF/WAVE container. */
    fun wav(): ByteArray {
        val rate = 8000
        val samples = rate
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) {
            buffer.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        }
        return buffer.array()
    }

    /** A 64x36 image of one colour picked from the file name, so different names give different images. */
    fun png(name: String): ByteArray {
        val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(name.hashCode() and 0xFFFFFF)
        graphics.fillRect(0, 0, 64, 36)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
