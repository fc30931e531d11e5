/*
 * play() opens the named file through FileHelper and starts a thread that reads the stream in
 * 4-byte words until it finds the "data" marker. The thread then reads the chunk length and writes
 * each 4-byte stereo frame to an AudioTrack as one averaged mono sample. The volatile isPlaying
 * flag is set before that thread starts and cleared as it ends, so play() refuses new work
 * meanwhile, while stop() clears it early and joins the thread. The thread itself releases the
 * track and closes the file.
 */
package jp.co.ixtevan.middle.audiounit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.google.android.gms.common.util.Hex;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.ixtevan.middle.videounit.DecoderH264;
import jp.co.ixtevan.util.FileHelper;
import jp.co.ixtevan.util.Logger;

/**
 * Plays a WAV file as 8000 Hz mono 16-bit PCM on the voice-call stream. Each play() starts a new
 * thread unless one is still playing, and the shared singleton holds that thread's input and track.
 */
public class WavFilePlayer {
    private InputStream        input  ;
    private AudioTrack         output ;
    /**
     * The track is opened at this rate whatever rate the file header gives, since no header field
     * but the data length is read.
     */
    private final int          SAMPLE_RATE = 8000 ;
    private String             TAG = "WavFilePlayer" ;


    private static WavFilePlayer  singleton = new WavFilePlayer() ;
    public static WavFilePlayer getInstance(){
        return singleton ;
    }

    public  WavFilePlayer(){
        callbackSubscriber = null ;
        isPlaying          = false ;
    }

    private Thread             playThread ;
    private void runPlayThread(){
        if( null==input || null!=output ){
           Logger.logDebug(TAG,"既に再生中らしい！") ;
        }

        playThread = new Thread( new Runnable(){
           public void run() {
               int bufSize     = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
               output = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                       SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize,
                       AudioTrack.MODE_STREAM);

               byte[] buf = new byte[4] ;
               byte[] dataArray = {'d','a','t','a'} ;

               int     dataLength  = 0 ;

               try{
                   boolean dataLengthFound = false ;
                   // The search moves in whole 4-byte steps, so the marker is found only at a
                   // multiple of four from the start, as at offset 36 in a header with a 16-byte
                   // fmt chunk.
                   while (input.read(buf) > -1) {
                       if (Arrays.equals(dataArray, buf)) {
                           dataLengthFound = true;
                           break;
                       } else {
                           Logger.logDebug(TAG, "skip " + Hex.bytesToStringUppercase(buf));
                       }
                   }

                   if( dataLengthFound ) {
                       input.read(buf);
                       // The chunk size is little-endian, so its bytes are reversed before reading
                       // a big-endian int: 00 7D 00 00 gives 0x00007D00, which is 32000 bytes.
                       dataLength = ByteBuffer.wrap( new byte[]{buf[3], buf[2], buf[1], buf[0]}).getInt() ;
                       Logger.logDebug(TAG, "Got length " + dataLength) ;
                       output.play() ;

                       int readCount = 0 ;
                       // i counts bytes consumed, so the loop ends after dataLength bytes, at end
                       // of stream, or once stop() clears isPlaying.
                       for( int i=0; i<dataLength; i+=readCount ){
                           readCount = input.read(buf) ;
                           if( -1==readCount       ) break   ;
                           if( false==isPlaying    ) break   ;

                           if (readCount == 4) {
                               // Each frame holds two little-endian 16-bit samples; swapping each
                               // pair lets getShort read them, and their mean is written as one
                               // mono sample, so 1000 and 3000 give 2000. The sum is taken as an
                               // int, so it cannot overflow a short.
                               ByteBuffer buffer = ByteBuffer.wrap(new byte[] { buf[1],buf[0],buf[3],buf[2] } );
                               short[] s = { (short)((buffer.getShort(0) + buffer.getShort(2) ) / 2) }  ;
                               output.write(s, 0, 1);
                           }
                       }
                       output.stop() ;
                       output.release() ;
                       output = null ;

                       // When the data runs out on its own, the listener runs on the playback
                       // thread while isPlaying is still true, so a play() it makes is refused.
                       if( null != callbackSubscriber ){
                            callbackSubscriber.play_data_end() ;
                       }
                   }
                   else {
                       Logger.logDebug(TAG, "Cannot read");
                   }
               }catch (Exception exc) {
                   Logger.logDebug(TAG, "Playback thread exception");
                   exc.printStackTrace();
               }
               // Releases the track when the data marker was not found or an exception skipped the
               // release above.
               if( null != output ){
                   output.release() ;
                   output = null ;
               }
               try{
                   input.close() ;
               }catch (Exception e){
                   e.printStackTrace();
               }
               isPlaying = false ;
           }
        }) ;

        isPlaying = true ;
        playThread.start() ;
    }

    private volatile boolean isPlaying ;
    public boolean isPlaying(){ return isPlaying ; }


    public void play( String fileName ){
        Logger.logVerbose(TAG,"再生開始："+fileName) ;
        if( isPlaying ){
            Logger.logDebug(TAG,"既に再生中らしい！") ;
            return ;
        }
        try {
            input = new FileInputStream( FileHelper.getInstance().getFile(fileName)) ;
            runPlayThread() ;
        } catch (Exception e) {
            Logger.logDebug(TAG,"再生エラーが発生しました：") ;
            e.printStackTrace();
        }
    }

    private DecoderH264.PlayListener  callbackSubscriber ;
    public void  setCallbackSubscriber( DecoderH264.PlayListener listener ){
        callbackSubscriber = listener ;
    }


    public void stop(){
        if( isPlaying ){
            isPlaying = false ;
        }
        if( null != playThread ){
            try{
                // join returns once the loop has seen the cleared flag and the thread has released
                // its track and closed the file; if the thread has already ended it returns at
                // once.
                playThread.join() ;
            }catch (Exception e){
                e.printStackTrace();
            }
            playThread = null ;
        }
    }
}
