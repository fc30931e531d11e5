/*
 * Incoming RTP audio packets are copied and handled one at a time on the base class's
 * single-worker executor. A start-up gate discards packets until arrivals space out, and then
 * packets collect in a jitter list until five are held. From then on each arrival sorts the list
 * by sequence number with wrap-around and takes the lowest. That packet is dropped if its number
 * repeats the last one delivered; otherwise its payload is extracted, and decrypted when a cipher
 * is set, into the base queue that getData drains. A running average of the list size decides how
 * many entries are removed after each delivery.
 */
package jp.co.ixtevan.middle.bufferunit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.ixtevan.middle.rtpunit.RTPPacketAnalyzer;
import jp.co.ixtevan.middle.rtpunit.RTPPayloadCipher;

public class AudioRecvBufferImpl extends BaseBuffer<byte[]> implements IBuffer {
    /**
     * Entries gathered before delivery begins, and the size the list is cut back to when the
     * average grows past it.
     */
    private final int    JITTER_BUFFER_NUM        = 5   ;
    private final int    CIPHER_TAG_LENGTH        = 10  ;
    /**
     * Limit on the queue of delivered payloads: above it the whole queue is cleared before adding,
     * and the oldest jitter entry is dropped on arrival.
     */
    private final int    RECV_BUFFER_THRESH       = 20  ;

    // 受信間隔の判定用
    private final int     RECV_INTERVAL_TIME_THRESH  = 10;
    private final int     RECV_INTERVAL_COUNT_THRESH = 3;

    private final double 	JITTER_AVG_PARAM			= 0.25;

    private List<SortRTPPacket> m_jitterList        = Collections.synchronizedList(new ArrayList<SortRTPPacket>()) ;
    private SortRTPPacket       m_sortRTPPacket     = null ;
    private byte[]              m_bPayloadArray     = null ;
    private boolean             isJitterBufferSaved = false ;
    private RTPPayloadCipher    m_rtpCipher         = null ;
    /**
     * Sequence number of the last delivered packet; since it starts at 0, a first packet numbered
     * 0 is taken for a repeat and dropped.
     */
    private short               m_sSequenceNo       = 0    ;
    private int                 m_iAudioSSRC        = 0    ;

    // 	バッファ数の加重平均値
    private int 	m_iAvgJitter 				= 	0 ;

    // 	受信間隔が閾値を超えた回数
    private	int	m_iPassedCount = 0;
    /**
     * Arrival time of the previous packet during the start-up gate; 0 means none has arrived yet.
     */
    private long m_lAddInterval = 0;



    private static class SortRTPPacket{
        byte[] m_bRTPPacketArray ;
        short  m_sSequenceNo     ;

        SortRTPPacket( byte[] bRTPPacketArray, short sSequenceNo ){
            m_bRTPPacketArray   = bRTPPacketArray ;
            m_sSequenceNo       = sSequenceNo ;
        }
    }

    /**
     * A null cipher means payloads are passed on without decryption.
     */
    public AudioRecvBufferImpl(RTPPayloadCipher rtpCipher, int iAudioSSRC ){
        m_rtpCipher   = rtpCipher ;
        m_iAudioSSRC  = iAudioSSRC ;
    }

    /**
     * 内部向けADD処理
     * @param dataArray
     */
    private void  addDataNotifyInThread( byte[] dataArray ){
        // A reader that falls behind loses the whole backlog, not just the oldest payload.
        if( RECV_BUFFER_THRESH < getBufferSize() ){
            clearData() ;
        }
        super.addDataNotify(dataArray) ;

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
    public void addDataNotify(final byte[] bDataArray) {
        // The packet is copied before returning, so a caller may reuse its array.
        final byte[] bPacketArray = bDataArray.clone();
        m_executor.submit(new Runnable() {
            @Override
            public void run() {
                    // The first packet only starts the clock and is discarded.
                    if (0L == m_lAddInterval) {
                        m_lAddInterval = System.currentTimeMillis() ;
                        return;
                    }

                    // Every packet is discarded until three gaps in a row exceed 10 ms, and a gap
                    // of 10 ms or less restarts the count. Once the count reaches three it is
                    // never changed again, so the gate stays open.
                    if (RECV_INTERVAL_COUNT_THRESH > m_iPassedCount) {
                        if (RECV_INTERVAL_TIME_THRESH < System.currentTimeMillis() - m_lAddInterval) {
                            m_iPassedCount++;
                        } else {
                            m_iPassedCount = 0;
                        }
                        m_lAddInterval = System.currentTimeMillis();

                        return;
                    }
                    // This checks the delivered-payload queue, not the jitter list.
                    if (RECV_BUFFER_THRESH < getBufferSize()) {
                        m_jitterList.remove(0);
                    }

                    m_jitterList.add(new SortRTPPacket(bPacketArray, RTPPacketAnalyzer.getSequenceNo(bPacketArray)));

                    if (isJitterBufferSaved) {
                        Collections.sort(m_jitterList, new SequenceNoComparator());

                        // After sorting, index 0 holds the earliest packet, which is the one
                        // delivered.
                        m_sortRTPPacket = m_jitterList.get(0);

                        // 同じシーケンス番号のパケットは除外
                        if (m_sSequenceNo == RTPPacketAnalyzer.getSequenceNo(m_sortRTPPacket.m_bRTPPacketArray)) {
                            m_jitterList.remove(0);
                            return;
                        }
                        m_sSequenceNo = RTPPacketAnalyzer.getSequenceNo(m_sortRTPPacket.m_bRTPPacketArray);

                        if (null != m_rtpCipher) {
                            // 暗号化ありの場合
                            m_bPayloadArray = RTPPacketAnalyzer.getPayloadData(m_sortRTPPacket.m_bRTPPacketArray, CIPHER_TAG_LENGTH);
                            // The sequence number read when the packet arrived is passed to the
                            // decryption.
                            m_rtpCipher.deCrypt(m_bPayloadArray, m_sortRTPPacket.m_bRTPPacketArray, RTPPacketAnalyzer.RTP_HEADER_LENGTH, m_iAudioSSRC, m_sortRTPPacket.m_sSequenceNo, RTPPayloadCipher.EnumMediaKind.RTP_CIPHER_AUDIO);
                        } else {
                            m_bPayloadArray = RTPPacketAnalyzer.getPayloadData(m_sortRTPPacket.m_bRTPPacketArray, 0);
                        }

                        if (null != m_bPayloadArray) {
                            addDataNotifyInThread(m_bPayloadArray);
                        }

                        //暫定の のバッファ数による　取りだし数変更
                        m_iAvgJitter = (int) (m_iAvgJitter * 0.75 + m_jitterList.size() * JITTER_AVG_PARAM);
                        if (JITTER_BUFFER_NUM < m_iAvgJitter) {
                            // The list is trimmed to 5 entries: with 9 entries 4 are removed.
                            for (int removeIndex = m_jitterList.size() - JITTER_BUFFER_NUM; removeIndex > 0; removeIndex--) {
                                m_jitterList.remove(0);
                            }
                        } else if (0 >= m_iAvgJitter) {
                            //参照するバッファがなければ溜めるところまで初期化
                            isJitterBufferSaved = false;
                            // Delivery stops until five entries are held again.
                            m_jitterList.remove(0);
                        } else {
                            // バッファリングできたら　1つ取りだし
                            m_jitterList.remove(0);
                        }
                    } else {
                        // SJB溜め込み完了
                        if (JITTER_BUFFER_NUM <= m_jitterList.size()) {
                            isJitterBufferSaved = true;
                        }
                    }
            }
        });
    }

    @Override
    public byte[] getData( long timeoutMillis ) {
        return super.getData(timeoutMillis);
    }

    private static class SequenceNoComparator implements Comparator<SortRTPPacket>, Serializable {
        /**
         * Sequence numbers are signed shorts, so 40000 is held as -25536; they are compared by their
         * difference modulo 2^16, so a number that wrapped sorts after the ones before it.
         * compare never returns 0, so equal numbers are not treated as equal. A new comparator is
         * made for each sort, so m_isCountUp lasts one sort.
         */
        static final int JUDGE_COUNTUP_SEQUENCE_NUMBER = 10 ;
        static final int COUNTUP_VALUE                 = 0x10000 ;
        boolean          m_isCountUp = false ;

        @Override
        public int compare(SortRTPPacket lhs, SortRTPPacket rhs) {
            int lhsSeq = lhs.m_sSequenceNo ;
            int rhsSeq = rhs.m_sSequenceNo ;

            if( false == m_isCountUp ){
                if( lhsSeq < JUDGE_COUNTUP_SEQUENCE_NUMBER ){
                    m_isCountUp  = true ;
                    lhsSeq += COUNTUP_VALUE ;
                    rhsSeq += COUNTUP_VALUE ;
                }
            }else{
                lhsSeq += COUNTUP_VALUE ;
                rhsSeq += COUNTUP_VALUE ;
            }

            // For example, 5 against 65530 (held as -6) gives 5 - (-6) = 11, so 5 sorts after
            // 65530.
            return ((short)(lhsSeq - rhsSeq) < 0) ? -1: 1 ;
        }
    }
}
