/*
 * Reassembles an H.264 RTP video stream into whole units and hands each to the base buffer. Each
 * incoming packet is copied and queued as a task on the inherited executor. The task keeps a
 * reorder list sorted by sequence number, takes its head, and checks it against the last sequence
 * number. It then optionally decrypts and strips padding, and appends the payload to a 1 MiB work
 * buffer. Finished units carry a 4-byte big-endian RTP timestamp, plus a frame-type byte for
 * fragmented frames. They pass to the base class through addDataNotifyInThread, and nothing is
 * emitted until an SPS has been seen after the last reset.
 */
package jp.co.ixtevan.middle.bufferunit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.ixtevan.middle.rtpunit.RTPPacketAnalyzer;
import jp.co.ixtevan.middle.rtpunit.RTPPayloadCipher;

public class VideoRecvBufferImpl extends BaseBuffer<byte[]> implements IBuffer {

    /**
     * FU header values: bit 0x80 marks the start fragment, bit 0x40 the end, and the low five bits
     * are 5 here and 1 for the P-frame values below.
     */
    private static final byte IFRAME_START    = (byte)Integer.parseInt("10000101", 2);
    private static final byte IFRAME_CONTINUE = (byte)Integer.parseInt("00000101", 2);
    private static final byte IFRAME_END      = (byte)Integer.parseInt("01000101", 2);
    private static final byte PFRAME_START    = (byte)Integer.parseInt("10000001", 2);
    private static final byte PFRAME_CONTINUE = (byte)Integer.parseInt("00000001", 2);
    private static final byte PFRAME_END      = (byte)Integer.parseInt("01000001", 2);
    private static final byte NAL_TYPE_SPS    = 7;
    private static final byte NAL_TYPE_PPS    = 8;
    private static final byte NAL_TYPE_FU_A   = 28;
    private static final byte NAL_TYPE_DUMMY  = 23;
    /**
     * Keeps the low five bits of the first payload byte, the NAL unit type.
     */
    private static final byte NAL_TYPE_MASK   = 31;
    private static final byte FRAME_TYPE_I    = 101;
    private static final byte FRAME_TYPE_P    = 65;
    /**
     * Bytes skipped at the front of an FU-A payload (NAL header and FU header) before the fragment
     * data.
     */
    private static final int OFFSET_VIDEO_DATA = 2;
    private static final int CIPHER_TAG_LENGTH = 10;

    /**
     * Processing starts only once the reorder list holds this many packets.
     */
    private static final int RECV_BUFFER_THRESH = 10;

    /**
     * Pairs a queued packet copy with its timestamp and sequence number, parsed once when it is
     * queued.
     */
    private static class SortRTPPacket {
        SortRTPPacket(byte[] bRTPPacketArray, int iTimeStamp, short sSequenceNo) {
            m_bRTPPacketArray = bRTPPacketArray;
            m_iTimeStamp = iTimeStamp;
            m_sSequenceNo = sSequenceNo;
        }

        byte[] m_bRTPPacketArray;
        int m_iTimeStamp;
        short m_sSequenceNo;
    }

    /**
     * A new instance is created for each sort, so m_isCountUp starts false on every sort.
     */
    private static class SequenceNoComparator implements Comparator<SortRTPPacket>, Serializable {
        static final int JUDGE_COUNTUP_SEQUENCE_NUMBER = 10;
        static final int COUNTUP_VALUE = 65536;

        boolean m_isCountUp = false;

        @Override
        public int compare(SortRTPPacket o1, SortRTPPacket o2) {
            // The short sequence numbers widen to int here, and the cast below narrows their
            // difference back to 16 bits.
            int lhsSeq = o1.m_sSequenceNo;
            int rhsSeq = o2.m_sSequenceNo;
            if(!m_isCountUp) {
                if(lhsSeq < JUDGE_COUNTUP_SEQUENCE_NUMBER) {
                    m_isCountUp = true;
                    lhsSeq = lhsSeq + COUNTUP_VALUE;
                    rhsSeq = rhsSeq + COUNTUP_VALUE;
                }
            } else {
                lhsSeq = lhsSeq + COUNTUP_VALUE;
                rhsSeq = rhsSeq + COUNTUP_VALUE;
            }
            // The difference is taken modulo 2^16, so a number that wrapped from 32767 to -32768
            // (or from -1 to 0) still sorts after the ones before it.
            if ((short)(lhsSeq - rhsSeq) < 0) return -1;
            return 1;
        }
    }

    private SortRTPPacket m_sortRTPPacket = null;
    /**
     * Reorder window. Every task that reaches the threshold removes exactly one head entry on each
     * of its paths, so the list settles back to nine entries after each packet.
     */
    private List<SortRTPPacket> m_videoList = Collections.synchronizedList(new ArrayList<SortRTPPacket>());
    private RTPPayloadCipher m_rtpCipher = null;
    /**
     * Holds the unit being assembled. m_videoBufferLength is its fill level and returns to 0
     * whenever a unit is emitted or a loss or bad payload discards it.
     */
    private byte[] m_videoBuffer = new byte[(1024*1024)];
    private byte[] m_bPayloadArray = null;
    private byte m_bNUType = 0;
    private byte m_bFUHeader = 0;
    private byte m_bPadding = 0;
    /**
     * Last accepted sequence number. It starts at 0, so a stream whose first packet is not 1 takes
     * the loss path once and then continues from that number.
     */
    private short m_sSequenceNo = 0;
    private int m_videoBufferLength = 0;
    private int m_iVideoSSRC = 0;
    /**
     * Gate: false until an SPS arrives after construction or after any reset below.
     */
    private boolean m_isFirstSPSPPS = false;

    public VideoRecvBufferImpl(RTPPayloadCipher rtpPayloadCipher, int iVideoSSRC) {

        m_rtpCipher = rtpPayloadCipher;
        m_iVideoSSRC = iVideoSSRC;
    }

    /* BaseBuffer */
    private void addDataNotifyInThread(byte[] bDataArray) {
        // Calls the base implementation directly, because calling addDataNotify would re-enter the
        // override below and queue the finished unit as a new RTP packet.
        super.addDataNotify(bDataArray);
    }

    @Override
    public void clearData() {
        // Only the base class storage is cleared, and the reorder list, sequence number and
        // partial unit kept here keep their values.
        super.clearData();
    }

    @Override
    public int getBufferSize( ) {
        return super.getBufferSize();
    }

    @Override
    public void addDataNotify(final byte[] bDataArray) {
        if (bDataArray == null) { return; }
        // The queue holds its own copy of the packet, taken before returning, so a caller may reuse
        // its array.
        final byte[] bPacketArray = bDataArray.clone();

        // All state used below lives in fields shared by every task queued on this executor.
        m_executor.submit(new Runnable() {
            public void run() {

                m_videoList.add(new SortRTPPacket(bPacketArray, RTPPacketAnalyzer.getTimeStamp(bPacketArray), RTPPacketAnalyzer.getSequenceNo(bPacketArray)));

                if(RECV_BUFFER_THRESH > m_videoList.size()) {
                    return;
                }

                Collections.sort(m_videoList, new SequenceNoComparator());

                m_sortRTPPacket = m_videoList.get(0);

                // A head packet repeating the last accepted number is dropped.
                if(m_sSequenceNo == RTPPacketAnalyzer.getSequenceNo(m_sortRTPPacket.m_bRTPPacketArray)) {
                    String strSequenceRepeatLog = "Sequence Repeat: " + m_sortRTPPacket.m_sSequenceNo;
                    m_videoList.remove(0);
                    return;
                }

                // The cast wraps 32767+1 to -32768. On a gap the head packet is dropped but its
                // number is adopted. For example, after 100 a head of 103 sets m_sSequenceNo to
                // 103 and expects 104 next, while the partial unit is discarded and a new SPS is
                // awaited.
                if((short)(m_sSequenceNo+1) != RTPPacketAnalyzer.getSequenceNo(m_sortRTPPacket.m_bRTPPacketArray)) {
                    String strPacketLossDetailLog = "パケットロス　" + (m_sSequenceNo+1) + "->" + RTPPacketAnalyzer.getSequenceNo(m_sortRTPPacket.m_bRTPPacketArray);
                    String strPacketLossLog = "Packet Lost " + (m_sSequenceNo+1) + " ~ " + RTPPacketAnalyzer.getSequenceNo(m_sortRTPPacket.m_bRTPPacketArray);
                    m_sSequenceNo = RTPPacketAnalyzer.getSequenceNo(m_sortRTPPacket.m_bRTPPacketArray);
                    m_videoList.remove(0);
                    m_videoBufferLength = 0;
                    m_isFirstSPSPPS = false;
                    return;
                }

                m_sSequenceNo = RTPPacketAnalyzer.getSequenceNo(m_sortRTPPacket.m_bRTPPacketArray);
                m_bPadding = RTPPacketAnalyzer.getPadding(m_sortRTPPacket.m_bRTPPacketArray);

                if(null != m_rtpCipher) {
                    m_bPayloadArray = RTPPacketAnalyzer.getPayloadData(m_sortRTPPacket.m_bRTPPacketArray, CIPHER_TAG_LENGTH);
                    m_rtpCipher.deCrypt(m_bPayloadArray, m_sortRTPPacket.m_bRTPPacketArray, RTPPacketAnalyzer.RTP_HEADER_LENGTH, m_iVideoSSRC, m_sSequenceNo, RTPPayloadCipher.EnumMediaKind.RTP_CIPHER_VIDEO);
                    if(0 != m_bPadding && null != m_bPayloadArray && 0 < m_bPayloadArray.length) {
                        // The last byte gives the padding count. For example, a 20-byte payload
                        // ending in 4 keeps 16 bytes, and a count larger than the payload discards
                        // the packet and the partial unit.
                        int iPaddingLength = m_bPayloadArray[m_bPayloadArray.length - 1] & 0xFF;
                        if(iPaddingLength > m_bPayloadArray.length) {
                            m_videoList.remove(0);
                            m_videoBufferLength = 0;
                            m_isFirstSPSPPS = false;
                            return;
                        }
                        m_bPayloadArray = Arrays.copyOf(m_bPayloadArray, m_bPayloadArray.length - iPaddingLength);
                    }
                } else {
                    m_bPayloadArray = RTPPacketAnalyzer.getPayloadData(m_sortRTPPacket.m_bRTPPacketArray, 0);
                }

                // At least two bytes are needed to read the NAL header and the FU header below.
                if(null == m_bPayloadArray || OFFSET_VIDEO_DATA > m_bPayloadArray.length) {
                    m_videoList.remove(0);
                    m_videoBufferLength = 0;
                    m_isFirstSPSPPS = false;
                    return;
                }

                m_bNUType = (byte)(m_bPayloadArray[0] & NAL_TYPE_MASK);
                m_bFUHeader = m_bPayloadArray[1];

                // The head packet is consumed here, so the SPS gate below drops it without leaving
                // it in the list.
                m_videoList.remove(0);

                String strNalUnitLog = "NAL Unit Type:" + m_bNUType + " FU Header: " + Integer.toBinaryString(m_bFUHeader & 255);

                String strFragmentLog = "";

                if(NAL_TYPE_FU_A == m_bNUType) {
                    strFragmentLog = "Type: " + (((m_bFUHeader & 4) > 0) ? "I" : "P") + " Marker: " + ((m_bFUHeader & 128) > 0 ? "Start" : "") + ((m_bFUHeader & 64) > 0 ? "End" : "");
                }

                // Packets are dropped until the first SPS arrives
                if(m_isFirstSPSPPS) {

                } else {
                    if(NAL_TYPE_SPS == m_bNUType) {
                        m_isFirstSPSPPS = true;
                    } else {
                        return;
                    }
                }

                String strBufferLog = "Buffer is already " + m_videoBufferLength;

                // If this payload plus a 4-byte timestamp would overflow the 1 MiB buffer, the
                // partial unit is discarded and writing restarts at offset 0.
                if(m_videoBuffer.length < m_videoBufferLength + m_bPayloadArray.length + 4) {
                    m_videoBufferLength = 0;
                    m_isFirstSPSPPS = false;
                }

                if(NAL_TYPE_FU_A == m_bNUType && (IFRAME_START == m_bFUHeader || PFRAME_START == m_bFUHeader)) {
                    m_videoBuffer[m_videoBufferLength] = (byte)(m_sortRTPPacket.m_iTimeStamp >> 24);
                    m_videoBuffer[m_videoBufferLength + 1] = (byte)(m_sortRTPPacket.m_iTimeStamp >> 16);
                    m_videoBuffer[m_videoBufferLength + 2] = (byte)(m_sortRTPPacket.m_iTimeStamp >> 8);
                    m_videoBuffer[m_videoBufferLength + 3] = (byte)(m_sortRTPPacket.m_iTimeStamp);

                    if(IFRAME_START  == m_bFUHeader) {
                        m_videoBuffer[m_videoBufferLength + 4] = FRAME_TYPE_I;
                    } else {
                        m_videoBuffer[m_videoBufferLength + 4] = FRAME_TYPE_P;
                    }
                    m_videoBufferLength = m_videoBufferLength + 4 + 1;
                }

                if(NAL_TYPE_FU_A == m_bNUType) {
                    // Fragment data is appended without its two header bytes. For example, a
                    // 1000-byte start fragment leaves the buffer at 5 + 998 = 1003 bytes.
                    System.arraycopy(m_bPayloadArray.clone(), OFFSET_VIDEO_DATA, m_videoBuffer, m_videoBufferLength, m_bPayloadArray.length - OFFSET_VIDEO_DATA);
                    m_videoBufferLength = m_videoBufferLength + m_bPayloadArray.length - OFFSET_VIDEO_DATA;

                    // Only an exact end header emits the frame, so continuation fragments just
                    // append.
                    if((IFRAME_END == m_bFUHeader) || (PFRAME_END == m_bFUHeader)) {

                        String strFrameWriteLog = "Frame Write Type " + ((IFRAME_END == m_bFUHeader) ? "I" : "P");

                        addDataNotifyInThread(Arrays.copyOf(m_videoBuffer, m_videoBufferLength));
                        m_videoBufferLength = 0;
                    }
                } else if(NAL_TYPE_SPS == m_bNUType || NAL_TYPE_PPS == m_bNUType || NAL_TYPE_DUMMY == m_bNUType) {
                    m_videoBuffer[m_videoBufferLength] = (byte)(m_sortRTPPacket.m_iTimeStamp >> 24);
                    m_videoBuffer[m_videoBufferLength + 1] = (byte)(m_sortRTPPacket.m_iTimeStamp >> 16);
                    m_videoBuffer[m_videoBufferLength + 2] = (byte)(m_sortRTPPacket.m_iTimeStamp >> 8);
                    m_videoBuffer[m_videoBufferLength + 3] = (byte)(m_sortRTPPacket.m_iTimeStamp);
                    m_videoBufferLength = m_videoBufferLength + 4;

                    System.arraycopy(m_bPayloadArray.clone(), 0, m_videoBuffer, m_videoBufferLength, m_bPayloadArray.length);
                    m_videoBufferLength = m_videoBufferLength + m_bPayloadArray.length;
                    addDataNotifyInThread(Arrays.copyOf(m_videoBuffer, m_videoBufferLength));
                    m_videoBufferLength = 0;
                }
            }
        });
    }
    @Override
    public byte[] getData(long sequenceNo) {
        return super.getData(sequenceNo);
    }
}
