/*
 * Raw audio payloads from addDataNotify are copied and moved, in order, through the base class's
 * single-worker executor into the base queue. getData takes the next payload, waiting up to the
 * timeout, and wraps it in a new RTP packet. That packet has a 12-byte header with version 2, the
 * payload type, a sequence number and timestamp that start at random values, and the SSRC,
 * followed by the payload and 10 spare bytes, and it is encrypted when a cipher is set. Nothing is
 * queued while the audio payload type is still -1.
 */
package jp.co.ixtevan.middle.bufferunit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jp.co.ixtevan.middle.rtpunit.RTPPayloadCipher;

public class AudioSendBufferImpl extends BaseBuffer<byte[]> implements IBuffer {
    /**
     * Marks an unset payload type; while the audio type has this value, addDataNotify drops every
     * payload.
     */
    private final int   DEFAULT_PAYLOAD_TYPE = -1 ;
    private final int   RTP_HEADER_LENGTH    = 12 ;
    private final int   CIPHER_TAG_LENGTH    = 10 ;
    private final byte  VERSION              = 2  ;
    private final int   SAVE_PAYLOAD_TEMP_NUM = 4 ;

    private List<byte[]>      m_payloadList   = Collections.synchronizedList( new ArrayList<byte[]>()   );
    private List<byte[]>      m_rtpPacketList = null ;
    private RTPPayloadCipher  m_rtpCipher     = null ;
    private byte              m_bPadding      = 0 ;
    private byte              m_bExtension    = 0 ;
    private byte		      m_bCC 			  = 0 ;
    /**
     * Only the first packet built carries the marker bit, since makeRTPPacket clears it
     * afterwards.
     */
    private byte              m_bMarker       = 1 ;
    private short             m_sSequenceNumber    = 0    ;
    private int               m_iTimestamp    = 0    ;
    private int               m_iAudioSSRC    = 0    ;
    private int               m_iAudioPayloadType  = DEFAULT_PAYLOAD_TYPE ;
    private int               m_iFECPayloadType    = DEFAULT_PAYLOAD_TYPE ;
    /**
     * Time the last packet was built, starting at construction; the timestamp advances by the time
     * elapsed since then.
     */
    private long              lastPacket           = System.currentTimeMillis();

    public AudioSendBufferImpl( RTPPayloadCipher rtpCipher,
                                int              iAudioPayloadType,
                                int              iFECPayloadType,
                                int              iAudioSSRC ){
        m_rtpCipher         = rtpCipher ;
        m_iAudioPayloadType = iAudioPayloadType ;
        m_iFECPayloadType   = iFECPayloadType ;
        m_iAudioSSRC        = iAudioSSRC ;
        Random random = new Random() ;
        // The cast keeps the low 16 bits of the random int.
        m_sSequenceNumber        = (short)random.nextInt() ;	//シーケンス番号の初期値はランダム
        m_iTimestamp        = random.nextInt() ;


    }

    /**
     * 内部向けADD処理
     * @param dataArray
     */
    private void  addDataNotifyInThread( byte[] dataArray ){
        super.addDataNotify(dataArray) ;
    }

    private ArrayList<byte[]> makeRTPAudioList( byte[] firstPayLoadArray,	 byte[] secondPayLoadArray, byte[] thirdPayLoadArray, byte[] fourthPayLoadArray  ){
        // Returns null unless all four payloads are present; otherwise it returns four packets in
        // order, using four consecutive sequence numbers. With an FEC type set, only the list's
        // starting capacity differs.
        if( null == firstPayLoadArray ) return null ;
        if( null == secondPayLoadArray ) return null ;
        if( null == thirdPayLoadArray ) return null ;
        if( null == fourthPayLoadArray ) return null ;

        ArrayList<byte[]> rtpPacketArrayList ;
        if(m_iFECPayloadType > 0 ){
            rtpPacketArrayList = new ArrayList<byte[]>(9);
        }else {
            //通常通り
            rtpPacketArrayList = new ArrayList<byte[]>(4);
        }
        rtpPacketArrayList.add( makeRTPPacket(firstPayLoadArray));
        rtpPacketArrayList.add( makeRTPPacket( secondPayLoadArray));
        rtpPacketArrayList.add( makeRTPPacket( thirdPayLoadArray));
        rtpPacketArrayList.add( makeRTPPacket( fourthPayLoadArray));
        return rtpPacketArrayList ;
    }

    private byte[] makeRTPPacket( byte[] payLoadArray ){
        m_bPadding   = 0 ;
        m_bExtension = 0 ;
        m_bCC        = 0 ;

        byte[] rtpPacketArray ;

        // The last 10 bytes stay zero unless the cipher writes into them.
        rtpPacketArray = new byte[payLoadArray.length + RTP_HEADER_LENGTH+ CIPHER_TAG_LENGTH];

        int rtpPacketIndex = 0 ;

        //シーケンス番号
        short sSequenceNumber = m_sSequenceNumber ;

        //タイムスタンプ
        long tsCurrent = System.currentTimeMillis();
        // Advances by payload length times milliseconds elapsed, divided by 20: a 160-byte payload
        // built 20 ms after the last gives +160, and 40 ms after gives +320.
        int  iTimeStamp = m_iTimestamp + Math.round( payLoadArray.length * (tsCurrent - lastPacket ) / 20);
        m_iTimestamp = iTimeStamp;
        lastPacket = tsCurrent;


        //1 byteの作成（バージョン、パディング、拡張、CC）
        rtpPacketArray[rtpPacketIndex]    = (byte) (  (VERSION << 6)     & 0xc0 | ((m_bPadding << 5)   & 0x20)   |
                ((m_bExtension << 4) & 0x10) | ((m_bCC & 0x0f))
        );
        rtpPacketIndex++;

        //2 byteの作成（マーカーとペイロード）
        rtpPacketArray[rtpPacketIndex]  =  (byte) ((m_bMarker << 7)  & 0x80 | (m_iAudioPayloadType & 0x7f));
        rtpPacketIndex++;

        //3,4 byteの作成（シーケンス番号）
        rtpPacketArray[rtpPacketIndex] = (byte)(sSequenceNumber >> 8);
        rtpPacketIndex++;
        rtpPacketArray[rtpPacketIndex] = (byte)sSequenceNumber ;
        rtpPacketIndex++;

        //5～8 byteの作成（タイムスタンプ）
        rtpPacketArray[rtpPacketIndex] = (byte)(iTimeStamp >> 24);
        rtpPacketIndex++;
        rtpPacketArray[rtpPacketIndex] = (byte)(iTimeStamp >> 16);
        rtpPacketIndex++;
        rtpPacketArray[rtpPacketIndex] = (byte)(iTimeStamp >> 8);
        rtpPacketIndex++;
        rtpPacketArray[rtpPacketIndex] = (byte)(iTimeStamp);
        rtpPacketIndex++;

        //9～12 byteの作成（SSRC）
        rtpPacketArray[rtpPacketIndex] = (byte)(m_iAudioSSRC>>24);
        rtpPacketIndex++;
        rtpPacketArray[rtpPacketIndex] = (byte)(m_iAudioSSRC>>16);
        rtpPacketIndex++;
        rtpPacketArray[rtpPacketIndex] = (byte)(m_iAudioSSRC>>8);
        rtpPacketIndex++;
        rtpPacketArray[rtpPacketIndex] = (byte)(m_iAudioSSRC);
        rtpPacketIndex++;

        //ペイロードデータの格納
        System.arraycopy(payLoadArray, 0, rtpPacketArray, rtpPacketIndex, payLoadArray.length);

        //暗号化する場合
        if( null != m_rtpCipher ){
            // The sequence number is passed before it is incremented, so it matches the one in
            // this header.
            m_rtpCipher.enCrypt( rtpPacketArray, payLoadArray, RTP_HEADER_LENGTH, m_iAudioSSRC, m_sSequenceNumber );
        }



        // Going past 32767 wraps to -32768, whose low 16 bits continue the count on the wire.
        m_sSequenceNumber++ ;
        m_bMarker = 0 ;

        return rtpPacketArray.clone() ;
    }

    private byte[] makeRTPPacketWithFEC( byte[] payLoadArray ,byte payLoadArray2[]){
        return null;
    }

    @Override
    public void clearData() {
        super.clearData();
    }

    @Override
    public int getBufferSize() {
        return super.getBufferSize();
    }

    @Override
    public void addDataNotify(byte[] payLoadArray) {
        if( null == payLoadArray       ) return ;
        if( DEFAULT_PAYLOAD_TYPE == m_iAudioPayloadType) return ;
        // The payload is copied so the caller may reuse its array. Each add queues one entry and
        // one task, and the tasks run in order, so the k-th task moves the k-th entry.
        m_payloadList.add( payLoadArray.clone() ) ;

        m_executor.submit( new Runnable() {
            @Override
            public void run() {
                addDataNotifyInThread( m_payloadList.get(0));
                m_payloadList.remove(0);
            }
        }) ;
    }

    @Override
    public byte[] getData( long timeoutMillis ) {
        // Packets are built here as they are read, so sequence numbers and timestamps follow read
        // order and read time.
        byte[] payload = super.getData(timeoutMillis) ;
        if( null == payload ) return payload ;
        return makeRTPPacket( payload ) ;
    }
}
