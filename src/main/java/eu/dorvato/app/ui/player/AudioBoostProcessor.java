/*
 * Amplifies 16-bit PCM audio by a gain chosen through a preset mode or set directly, clipping each
 * scaled sample to the signed 16-bit range. queueInput reads the volatile factor once per buffer,
 * so a change made from another thread applies from the next buffer onward.
 */
package eu.dorvato.app.ui.player;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioBoostProcessor  extends BaseAudioProcessor{
    private  volatile float  gainFactor=1.0f;
    /**
     * Modes 1 to 3 select rising fixed gains; any other mode restores unity gain.
     */
    public  void  setBoostMode(int mode){
        switch (mode){
            case  1: setGainFactor(1.4125f); break;
            case  2: setGainFactor(1.9953f); break;
            case  3: setGainFactor(3.1623f); break;
            default: setGainFactor(1.0f);  break;
        }

    }
    public  synchronized  void  setGainFactor(float factor){
        // Factors below 1 are raised to 1, so this processor can only amplify.
        this.gainFactor=factor<1.0f? 1.0f:factor;
    }


 @Override
 public  AudioFormat onConfigure(AudioFormat inputAudioFormat)throws UnhandledAudioFormatException {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            return AudioFormat.NOT_SET;

        }
       return  inputAudioFormat;
 }


    @Override
    public void queueInput(ByteBuffer inputBuffer) {
     if(!inputBuffer.hasRemaining()){
         return;
     }
        final float  currentGain=gainFactor;
        ByteBuffer output=replaceOutputBuffer(inputBuffer.remaining());
        // Gains up to 1.01 count as unity, and the bytes are copied verbatim without the
        // per-sample loop.
        if(currentGain<=1.01f){
            output.put(inputBuffer);
            output.flip();
            return;
        }
        inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
        output.order(ByteOrder.LITTLE_ENDIAN);
        while (inputBuffer.remaining()>=2){
            int sample=inputBuffer.getShort();
            sample=Math.round(sample*currentGain);
            // For example, 20000 at gain 1.9953 gives 39906, which is clipped here to 32767.
            if(sample>32767){
                sample=32767;
            }
            else if(sample<-32768){
                sample=-32768;
            }
            output.putShort((short) sample);
        }
        // A trailing odd byte that cannot form a sample is copied unchanged.
        while (inputBuffer.hasRemaining()){
            output.put(inputBuffer.get());
        }
        output.flip();
    }

    public float getGainFactor() {
        return gainFactor;
    }
}
