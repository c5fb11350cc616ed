/*
 * Listens on any number of TCP ports through one selector and hands accepted connections out one
 * at a time. add binds a non-blocking server channel and registers it for accept events. accept
 * and acceptChannel select ready ports, accept one connection per ready port onto a shared stack,
 * and pop one, so later calls are served from the stack without selecting again. queueLock guards
 * the stack, selectKeysLock guards selection and close, and keysLock guards walks over the
 * registered keys. After close, both accept methods return null.
 */
package com.brimetra.io.sock;

import com.brimetra.io.server.IListener;
import com.brimetra.io.server.Link;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PortsListener implements IListener {

    /**
     * Chooses between select(), which waits for a ready port, and selectNow(), which returns at
     * once.
     */
    private boolean blocking;

    private Selector selector;

    private int backlog;

    /**
     * Last in, first out: if two ports are ready in one select, the connection pushed second is
     * returned first and the other waits for the next call.
     */
    private Stack<SocketChannel> queue = new Stack<>();

    private final byte[] keysLock = new byte[0];

    private final byte[] selectKeysLock= new byte[0];

    private final byte[] queueLock= new byte[0];

    /**
     * The selector is opened here, and an IOException is thrown if it cannot be opened.
     */
    public PortsListener(boolean blocking, int backlog) throws IOException {
        selector = Selector.open();
        this.blocking = blocking;
        this.backlog = backlog;
    }

    /**
     * 获取一个值，该值表示是否启用阻塞模式
     *
     * @return
     */
    public boolean isBlocking() {
        return blocking;
    }

    /**
     * 设置一个值，该值表示是否启用阻塞模式
     */
    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    /**
     * 接收一个传来的链接,空闲状态下阻塞
     *
     * @return
     * @throws IOException
     */
    @Override
    public Link accept() throws IOException {
        // Locks are always taken as queueLock, then selectKeysLock, in both accept methods, so
        // that they cannot deadlock with each other.
        synchronized (queueLock) {
            // Connections left over from an earlier select are handed out first, without touching
            // the selector.
            if(!queue.empty())
                return new SockLink(queue.pop());
            synchronized (selectKeysLock) {
                if (!selector.isOpen()) {
                    return null;
                }
                int result = 0;
                if (blocking) {
                    result = selector.select();
                } else {
                    result = selector.selectNow();
                }
                // The result is 0 when selectNow finds nothing or close wakes a blocked select,
                // and then only the stack is consulted.
                if (result > 0) {
                    Set<SelectionKey> selected = selector.selectedKeys();
                    if (!selected.isEmpty()) {
                        Iterator<SelectionKey> i = selected.iterator();
                        SelectionKey sk;
                        while (i.hasNext()) {
                            sk = i.next();
                            // The selector never clears its selected-key set itself, so each
                            // handled key is removed by hand.
                            i.remove();
                            // Only add registers channels here, so each key belongs to a
                            // ServerSocketChannel.
                            queue.add(((ServerSocketChannel) sk.channel()).accept());
                        }
                    }
                }
            }

            if(!queue.empty())
                return new SockLink(queue.pop());
        }
        // Null means that nothing was pending, or that the selector is closed.
        return null;
    }

    /**
     * 接收一个传来的链接（阻塞且无超时），空闲状态下阻塞
     *
     * @return
     * @throws IOException
     */
    public SocketChannel acceptChannel() throws IOException {
        // A timeout of 0 selects with no time limit.
        return acceptChannel(0L);
    }

    /**
     * 接收一个传来的链接，从新建链接起每个读事件最长阻塞时间
     *
     * @param timeout
     * @return
     * @throws IOException
     */
    public SocketChannel acceptChannel(long timeout) throws IOException {
        // Same path as accept, but returns the bare channel and honours a timeout.
        synchronized (queueLock) {
            if(!queue.empty())
                return queue.pop();
            synchronized (selectKeysLock) {
                if (!selector.isOpen()) {
                    return null;
                }
                int result = 0;
                if (blocking) {
                    // A timeout of 500, for example, waits at most 500 ms, after which null is
                    // returned if the stack is still empty; in non-blocking mode the timeout is
                    // ignored.
                    if (timeout <= 0L) {
                        result = selector.select();
                    } else {
                        result = selector.select(timeout);
                    }
                } else {
                    result = selector.selectNow();
                }
                if (result > 0) {
                    Iterator<SelectionKey> i = selector.selectedKeys().iterator(); //从已就绪列表中获取连接
                    SelectionKey sk;
                    while (i.hasNext()) {
                        sk = i.next();
                        i.remove();
                        queue.add(((ServerSocketChannel) sk.channel()).accept());
                    }
                }
            }

            if(!queue.empty())
                return queue.pop();
        }
        return null;
    }

    /**
     * 判断监听的列表中是否有指定端口
     *
     * @param port
     * @return
     */
    public boolean hasPort(int port) {
        // Compares the local port of each registered server channel with the one asked for.
        synchronized (keysLock) {
            Iterator<SelectionKey> i = selector.keys().iterator();
            SelectionKey key;
            while (i.hasNext()) {
                key = i.next();
                if (((ServerSocketChannel) key.channel()).socket().getLocalPort() == port) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * 新增一个监听端口
     *
     * @param port
     * @throws IOException
     */
    public void add(int port) throws IOException {
        // Port 0 lets InetSocketAddress bind an ephemeral port.
        ServerSocketChannel server = ServerSocketChannel.open(); //新建一个ServerSocket
        // A channel must be non-blocking before it is registered with a selector.
        server.configureBlocking(false); //设置不阻塞
        try {
            server.socket().bind(new InetSocketAddress(port), backlog); //设置监听端口
            server.register(selector, SelectionKey.OP_ACCEPT); //将自己登记入selector列表
        } catch (IOException ex) {
            // If bind or register fails, the channel is closed so that the port is not left bound,
            // and the error is passed on.
            server.close();
            throw ex;
        }
    }

    /**
     * 将监听的端口关闭
     *
     * @param port
     */
    public void remove(int port) {
        // Every key whose port matches is closed and cancelled. A failure to close is logged, and
        // the key is cancelled anyway.
        synchronized (keysLock) {
            SelectionKey key;
            Iterator<SelectionKey> i = selector.keys().iterator();
            while (i.hasNext()) {
                key = i.next();
                if (((ServerSocketChannel) key.channel()).socket().getLocalPort() == port) {
                    try {
                        key.channel().close();
                    } catch (IOException ex) {
                        Logger.getLogger(PortsListener.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    key.cancel();
                }
            }
        }
    }

    /**
     * 将监听的所有端口关闭
     */
    public void removeAll() {
        // Closes and cancels every port but leaves the selector open, so add can still be used
        // afterwards.
        synchronized (keysLock) {
            Iterator<SelectionKey> i = selector.keys().iterator();
            SelectionKey key;
            while (i.hasNext()) {
                key = i.next();
                try {
                    key.channel().close();
                } catch (IOException ex) {
                    Logger.getLogger(PortsListener.class.getName()).log(Level.SEVERE, null, ex);
                }
                key.cancel();
            }
        }
    }

    /**
     * 关闭整个监听
     */
    public void close() {
        // Waking a thread blocked in select lets it release selectKeysLock, so that close does not
        // wait for the next connection to arrive.
        selector.wakeup();
        synchronized (selectKeysLock) {
            try {
                // The ports are closed too, so that they can be bound again.
                if (selector.isOpen()) {
                    removeAll();
                }
                selector.close();
            } catch (IOException ex) {
                Logger.getLogger(PortsListener.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
