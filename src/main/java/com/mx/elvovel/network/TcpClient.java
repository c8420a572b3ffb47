/*
 * Holds one MINA TCP connection to the device and feeds its traffic to MxModuleUtil. The
 * constructor blocks until the connect attempt ends. When the session opens, ConnectManager is
 * marked connected and the config read is sent; each received IoBuffer is copied into bytes and
 * parsed, and an exception or a close marks the link disconnected. The session is static, so
 * sendCmd writes to whichever connection opened last.
 */
package com.mx.elvovel.network;

import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.util.LogUtil;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class TcpClient extends IoHandlerAdapter {
    /**
     * Set by both the constructor and sessionOpened; sendCmd drops commands while it is null.
     */
    public static IoSession session;
    private NioSocketConnector connector;

    // Mina的Socket连接
    public TcpClient(int port, String ip) {
        LogUtil.d("***TcpClient start IP:" + ip + " |PORT:" + port);
        connector = new NioSocketConnector();
        connector.setHandler(this);
        final ConnectFuture connFuture = connector
                .connect(new InetSocketAddress(ip, port));
        // Waits without reacting to interrupts, so the calling thread is held until the attempt
        // succeeds or fails.
        connFuture.awaitUninterruptibly();
        // A failed connect throws from getSession; its connector is released first.
        if (!connFuture.isConnected()) {
            connector.dispose();
        }
        session = connFuture.getSession();
        LogUtil.d("TcpClient end");
    }


    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        LogUtil.e("***TcpClient exceptionCaught");
        ConnectManager.getIns().setConnectStatus(ConnectManager.CONNECT_NO);
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        if (message != null) {
            byte[] b = ioBufferToByte(message);
            MxModuleUtil.parse(b);
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        LogUtil.d("***TcpClient sessionOpened :" + session.getRemoteAddress());
        // As soon as the link opens, CONNECT_OK is set and the AP configuration is requested. The
        // reply is then handled by MxModuleUtil.parse.
        ConnectManager.getIns().setConnectStatus(ConnectManager.CONNECT_OK);
        // Assigned here because sessionOpened can run before the constructor has stored the
        // session, and the config read sent next needs it.
        TcpClient.session = session;
        MxModuleUtil.readApStationConfig();
    }

    @Override
    public void sessionClosed(IoSession sessionIoSession) throws Exception {
        LogUtil.e("***TcpClient sessionClosed :" + sessionIoSession);
        ConnectManager.getIns().setConnectStatus(ConnectManager.CONNECT_NO);
        // The connector holds one session only, so its selector and threads go with it.
        connector.dispose();
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        LogUtil.e("***TcpClient sessionIdle :" + session);
    }

    // 发送命令字节
    public static void sendCmd(byte[] b) {
        if (session != null) {
            IoBuffer ibf = IoBuffer.wrap(b);
            // The write is asynchronous, so the logged flag shows only whether it had finished at
            // that moment.
            WriteFuture future = session.write(ibf);
            LogUtil.d("sendCmd() isWritten():" + future.isWritten());
        }
    }

    // IoBuffer转为Byte[]
    public static byte[] ioBufferToByte(Object message) {
        if (!(message instanceof IoBuffer)) {
            return null;// 强制类型转换，先判断类型
        }
        IoBuffer ioBuffer = (IoBuffer) message;
        // The array is sized by limit(), so the whole received message is copied. The null
        // returned above for other message types is ignored by MxModuleUtil.parse.
        int length = ioBuffer.limit();// 获取缓冲区的limit
        byte[] b = new byte[length];
        ioBuffer.get(b);// 从当前位置读取length个字节
        return b;
    }


    /**
     * Clearing the static session stops later sendCmd calls. Closing it leads MINA to call
     * sessionClosed, which marks the link down and disposes the connector.
     */
    public void closeSocket() {
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
