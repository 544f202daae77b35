/*
 * Delays 16-bit PCM audio by a set number of milliseconds using a circular byte buffer sized from
 * the delay and the stream format. setDelayMs and onConfigure both resize the buffer through
 * updateBufferSize, so they may be called in either order. queueInput emits silence until the
 * buffer fills, then emits the bytes stored one delay earlier, so each output buffer matches its
 * input in length.
 */
package eu.dorvato.app.ui.player;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

public  class  AudioDelayProcessor extends BaseAudioProcessor {
    private volatile  long delayMs=0L;
    private byte[] buffer=new byte[0];
    private int writePos=0;
    private int readPos=0;
    private int bufferedBytes=0;
    private  int bytesPerMs=0;
    private int bytesPerFrame=0;

    public  synchronized  void setDelayMs(long delayMs) {
        if(delayMs<0L){
            delayMs=0L;
        }
        if (this.delayMs == delayMs){
            return;
        }
        this.delayMs = delayMs;
        updateBufferSize();
    }
    @Override
    public AudioFormat onConfigure(AudioFormat inputAudioFormat)throws UnhandledAudioFormatException {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT){
            return AudioFormat.NOT_SET;
        }
        // For example, 48 kHz stereo gives 48000 * 2 * 2 / 1000 = 192 bytes per ms and 4 bytes per
        // frame.
        bytesPerMs =inputAudioFormat.sampleRate * inputAudioFormat.channelCount * 2 / 1000;
        bytesPerFrame = inputAudioFormat.channelCount * 2;
        updateBufferSize();
        return inputAudioFormat;
    }

    private  synchronized void  updateBufferSize(){
        if (bytesPerMs <= 0 || delayMs <= 0L) {
            buffer = new byte[0];
            writePos = 0;
            readPos = 0;
            bufferedBytes = 0;
            return;
        }
        // The buffer holds the delay rounded down to whole frames, e.g. 500 ms * 192 = 96000 bytes;
        // changing its size discards anything buffered.
        int needed = (int) (delayMs * bytesPerMs);
        // A whole number of frames keeps the read and write positions on frame boundaries.
        needed -= needed % bytesPerFrame;
        if(buffer.length != needed){
            buffer = new byte[needed];
            writePos = 0;
            readPos = 0;
            bufferedBytes = 0;
        }
    }
   @Override
    public synchronized void queueInput(ByteBuffer inputBuffer) {
        if(!inputBuffer.hasRemaining()){
            return;
        }
        if (delayMs <= 0L || buffer.length == 0) {
            ByteBuffer out = replaceOutputBuffer(inputBuffer.remaining());
            out.put(inputBuffer);
            out.flip();
            return;
        }
        ByteBuffer out = replaceOutputBuffer(inputBuffer.remaining());
        while (inputBuffer.hasRemaining()) {
            // Until a full delay is stored, each input byte is buffered and a zero byte is emitted
            // in its place, which produces the leading silence.
            if (bufferedBytes < buffer.length) {
                out.put((byte) 0);
                byte in = inputBuffer.get();
                buffer[writePos] = in;
                writePos = (writePos + 1) % buffer.length;
                bufferedBytes++;
            } else {
                // Once the buffer is full, readPos and writePos coincide, so the oldest byte is
                // read before its slot is overwritten.
                byte delayed = buffer[readPos];
                out.put(delayed);
                readPos = (readPos + 1) % buffer.length;
                byte in = inputBuffer.get();
                buffer[writePos] = in;
                writePos = (writePos + 1) % buffer.length;
            }
        }
        out.flip();
    }

    @Override
    protected synchronized void onFlush() {
        // Old bytes stay in the array, but bufferedBytes of 0 restarts the silence phase, which
        // overwrites every slot before any slot is read.
        writePos = 0;
        readPos = 0;
        bufferedBytes = 0;
    }

    @Override
    protected synchronized void onReset() {
        buffer = new byte[0];
        writePos = 0;
        readPos = 0;
        bufferedBytes = 0;
        // delayMs is kept, so the next onConfigure rebuilds the buffer at the same delay.
        bytesPerMs = 0;
    }

    public  long getDelayMs(){
        return  delayMs;
    }

}
