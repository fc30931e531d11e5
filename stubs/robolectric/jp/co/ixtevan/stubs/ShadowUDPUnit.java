/*
 * Stand-in for the native library aiaudpjni behind UDPUnit: the descriptors are the ones the media
 * stand-in (Media) handed out in ICE event 1, each a connected loopback DatagramSocket. Data goes
 * out on the send descriptor, RTCP back on the receive descriptor; the receive loop blocks until a
 * packet comes and ends (returns -1) once closeUdpSock ran or another receive thread took over.
 */
package jp.co.ixtevan.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import jp.co.ixtevan.middle.udpunit.UDPUnit;

@Implements(UDPUnit.class)
public class ShadowUDPUnit {
    private volatile int sendFd;
    private volatile int recvFd;
    private volatile Thread receiver;

    @Implementation
    protected void nativesetSendUdpSocketFd(int socketFd) {
        sendFd = socketFd;
    }

    @Implementation
    protected void nativesetRecvUdpSocketFd(int socketFd) {
        recvFd = socketFd;
        receiver = Thread.currentThread();
    }

    private static int send(int fd, byte[] data, int size) {
        DatagramSocket s = Media.socket(fd);
        if (s == null) {
            return -1;
        }
        try {
            s.send(new DatagramPacket(data, Math.min(size, data.length)));
            return size;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int nativesendtoData(byte[] data, int size) {
        return send(sendFd, data, size);
    }

    @Implementation
    protected int nativesendtoRtcp(byte[] data, int size) {
        return send(recvFd, data, size);
    }

    @Implementation
    protected int nativerecvfromData(byte[] data, int size) {
        while (receiver == Thread.currentThread() && recvFd != 0) {
            DatagramSocket s = Media.socket(recvFd);
            if (s == null || s.isClosed()) {
                return -1;
            }
            DatagramPacket p = new DatagramPacket(data, Math.min(size, data.length));
            try {
                s.setSoTimeout(200);
                s.receive(p);
                return p.getLength();
            } catch (SocketTimeoutException e) {
                // keep waiting
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }

    @Implementation
    protected void nativecloseSock(int socketFd) {
        Media.closeSocket(socketFd);
    }

    @Implementation
    protected void nativecloseUdpSock() {
        sendFd = 0;
        recvFd = 0;
        receiver = null;
    }
}
