package jp.co.ixtevan.middle.bufferunit;

import app.sync.SettingsSync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Synchronized FIFO shared by the buffers. getData can wait, up to a timeout, for data to arrive.
 */
class BaseBuffer<E> {
    // One worker at most, so tasks run in order; it ends after a second idle, so a dropped buffer
    // leaves no thread behind.
    protected ExecutorService   m_executor      = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) ;
    private   volatile CountDownLatch m_countDownLatch ;
    private   List<E>           m_arrayList      = Collections.synchronizedList( new ArrayList<E>()   );

    void addDataNotify( E dataArray ){
        m_arrayList.add(dataArray) ;

        // Read once: getData may clear the field at any time.
        CountDownLatch countDownLatch = m_countDownLatch ;
        if( null == countDownLatch ){ return ; }
        // The latch exists only while getData is waiting, so adds normally just queue.
        if( 0l != countDownLatch.getCount() ){
            countDownLatch.countDown() ;
        }
    }

    void clearData(){
        m_arrayList.clear() ;
    }

    int getBufferSize(){
        return m_arrayList.size() ;
    }

    E getData(long timeoutMillis){
        // A timeout of 0 or less never waits. It returns null at once if the buffer is empty.
        if( 0 == getBufferSize() && 0 < timeoutMillis ){
            m_countDownLatch = new CountDownLatch(1) ;
            try{
                // Data added before the latch was set found none to count down, so look again.
                if( 0 == getBufferSize() ){
                    m_countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS) ;
                }
                // The latch is cleared whether data arrived or the wait timed out.
                m_countDownLatch = null ;
            }catch ( InterruptedException e ){
                SettingsSync.reportError(e);
            }
        }

        if( null == m_arrayList ) return null ;
        if( 0 == m_arrayList.size()) return null ;
        E dataArray = m_arrayList.get(0);
        m_arrayList.remove(0);
        return dataArray;
    }
}
