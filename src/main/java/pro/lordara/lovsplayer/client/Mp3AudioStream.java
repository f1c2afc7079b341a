/*
 * Adapts an MP3 input stream to Minecraft's AudioStream by decoding one MPEG Layer III frame at a
 * time with JLayer into a pending buffer of little-endian signed 16-bit PCM. The constructor
 * decodes the first frame so the format is known before getFormat is called. read then drains
 * pending and pulls more frames only when it runs out. The first frame fixes the format, and a
 * later change in rate or channel count fails.
 */
package pro.lordara.lovsplayer.client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import net.minecraft.client.sounds.AudioStream;

public final class Mp3AudioStream implements AudioStream {
    private final Bitstream bits;
    private final Decoder decoder = new Decoder();
    private AudioFormat format;
    private byte[] pending = new byte[0];
    private int position;
    private boolean eof;
    private boolean closed;

    public Mp3AudioStream(InputStream input) throws IOException {
        this.bits = new Bitstream(new BufferedInputStream(input));
        try {
            // A stream with no frames fails here. close then releases the bitstream and drops any
            // error of its own, so the first exception is the one thrown.
            if (!frame()) throw new IOException("MP3 не содержит аудиокадров");
        } catch (IOException e) {
            try { close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    private boolean frame() throws IOException {
        // eof latches once readFrame returns null, so later calls never read past the end again.
        if (eof) return false;
        try {
            Header head = bits.readFrame();
            if (head == null) {
                eof = true;
                return false;
            }
            if (head.layer() != 3) throw new IOException("MP3 (MPEG Layer III) required");
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(head, bits);
            int rate = out.getSampleFrequency(), channels = out.getChannelCount();
            if (channels < 1 || channels > 2 || rate <= 0) throw new IOException("Invalid MP3 format");
            if (format == null) {
                format = new AudioFormat(rate, 16, channels, true, false);
            } else if (format.getChannels() != channels || format.getSampleRate() != rate) {
                throw new IOException("MP3 меняет формат внутри дорожки");
            }
            // Each short becomes two bytes, low byte first, to match the little-endian format, so
            // 0x1234 becomes 0x34 then 0x12. The buffer length counts samples across all channels.
            pending = new byte[out.getBufferLength() * 2];
            position = 0;
            short[] samples = out.getBuffer();
            for (int i = 0; i < out.getBufferLength(); i++) {
                pending[i * 2] = (byte) samples[i];
                pending[i * 2 + 1] = (byte) (samples[i] >> 8);
            }
            return true;
        } catch (JavaLayerException | RuntimeException e) {
            throw new IOException("Could not decode MP3", e);
        } finally {
            // closeFrame runs in finally, so the bitstream moves past the frame even when decoding
            // throws.
            bits.closeFrame();
        }
    }

    @Override public AudioFormat getFormat() { return format; }

    @Override
    public ByteBuffer read(int size) throws IOException {
        if (closed) throw new IOException("MP3 закрыт");
        int frame = format.getFrameSize();
        // The request is rounded down to whole sample frames but is never below one. With stereo
        // 16-bit audio the frame size is 4, so a size of 10 becomes 8 and a size of 2 becomes 4.
        int requested = Math.max(frame, size / frame * frame);
        ByteBuffer out = ByteBuffer.allocateDirect(requested);
        // pending is refilled only when it is used up. At the end of the data the buffer comes
        // back part full, or empty, and flip limits it to the bytes written.
        while (out.hasRemaining() && (position != pending.length || frame())) {
            int count = Math.min(out.remaining(), pending.length - position);
            out.put(pending, position, count);
            position += count;
        }
        return out.flip();
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing, so the constructor's error path and a later caller can both
        // call it.
        if (closed) return;
        closed = true;
        try { bits.close(); } catch (BitstreamException e) { throw new IOException(e); }
    }
}
