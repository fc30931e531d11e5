/*
 * A single shared byte-array queue: adds go straight to the base queue and wake a waiting getData,
 * which returns the oldest entry, or null after the timeout.
 */
package jp.co.ixtevan.middle.bufferunit;

public class PlayFileRecvBufferImpl extends BaseBuffer<byte[]> implements IBuffer {
    private static PlayFileRecvBufferImpl ourInstance = new PlayFileRecvBufferImpl();

    private PlayFileRecvBufferImpl() {
    }

    public static PlayFileRecvBufferImpl getInstance() {
        if (ourInstance == null) {
            ourInstance = new PlayFileRecvBufferImpl();
        }
        return ourInstance;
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
        // Null is dropped here, so a null from getData always means the queue was empty.
        if( null == bDataArray       ) return ;
        super.addDataNotify( bDataArray );
    }

    @Override
    public byte[] getData( long timeoutMillis ) {
        return super.getData( timeoutMillis ) ;
    }
}
