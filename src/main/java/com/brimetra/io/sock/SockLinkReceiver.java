/*
 * Drives read and write readiness for SockLink connections through one selector, as the socket
 * implementation of ILinkReceiver. add registers a link's channel for both read and write, with
 * the link attached. receive selects ready keys, reads readable links and flushes buffered output
 * on writable ones. checkTimeout, called with the current time, closes links that have been idle
 * too long. Links found already closed on either path go to removeFromTreater and are skipped.
 * selectKeysLock serialises selection and close, and keysLock guards key-set walks and
 * removeFromTreater calls.
 */
package com.brimetra.io.sock;

import com.brimetra.io.server.ILinkReceiver;
import com.brimetra.io.server.Link;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public final class SockLinkReceiver implements ILinkReceiver {

    private volatile boolean closed;
    
    private boolean blocking;

    private Selector selector;

    private final byte[] keysLock = new byte[0];

    private final byte[] selectKeysLock = new byte[0];

    public SockLinkReceiver(boolean blocking) throws IOException {
        this.selector = Selector.open();
        this.blocking = blocking;
        this.closed = false;
    }
    
    /**
     * 获取当前链接总数
     */
    public int connectionCount() {
        synchronized (keysLock) {
            return selector.keys().size();
        }
    }

    /**
     * 获取一个值，该值表示是否启用阻塞模式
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
     * @see com.brimetra.io.server.ILinkReceiver
     */
    @Override
    public synchronized boolean add(Link link) throws IOException {
        // Only SockLink has a channel to register, so any other Link is refused with an
        // IOException.
        if(!(link instanceof SockLink))
            throw new IOException("SockLinkReceiver only accept SockLink");
        // register can wait while another thread is blocked in select, so the selector is woken
        // first.
        selector.wakeup();
        // A link that is already registered is left alone, and false is returned.
        if (((SockLink)link).getChannel().keyFor(selector) != null) {
            return false;
        }
        ((SockLink)link).getChannel().configureBlocking(false);
        // keysLock keeps the key set still while checkTimeout walks it.
        synchronized (keysLock) {
            ((SockLink)link).getChannel().register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE, link);
        }
        return true;
    }

    /**
     * @see com.brimetra.io.server.ILinkReceiver
     */
    @Override
    public void remove(Link link) {
        if(!(link instanceof SockLink))
            return;
        synchronized (keysLock) {
            SelectionKey key=((SockLink)link).getChannel().keyFor(selector);
            if(key!=null)
                key.cancel();
        }
    }

    /**
     * @see com.brimetra.io.server.ILinkReceiver
     */
    @Override
    public void removeAll() {
        synchronized (keysLock) {
            SelectionKey sk;
            Iterator<SelectionKey> i = selector.keys().iterator();
            while (i.hasNext()) {
                sk = i.next();
                sk.cancel();
            }
        }
    }

    /**
     * 处理已就绪链接的读写事件,阻塞模式下最长阻塞 timeout 毫秒（不大于0时不限）
     */
    public void receive(long timeout) throws IOException {
        SelectionKey sk;
        SockLink link;
        synchronized (selectKeysLock) {
            // With no keys registered, this returns at once instead of waiting on an empty
            // selector.
            if (!selector.isOpen() || selector.keys().isEmpty()) {
                return;
            }
            int result = 0;
            if (blocking) {
                if (timeout <= 0L) {
                    result = selector.select();
                } else {
                    result = selector.select(timeout);
                }
            } else {
                result = selector.selectNow();
            }
            if (result > 0) {
                Set<SelectionKey> selected = selector.selectedKeys();
                if (!selected.isEmpty()) {
                    Iterator<SelectionKey> i = selected.iterator();
                    while (i.hasNext()) {
                        sk = i.next();
                        i.remove();
                        // Keys cancelled since the select are skipped.
                        if (!sk.isValid()) {
                            continue;
                        }
                        link = (SockLink) sk.attachment();
                        // A link closed elsewhere is handed to its treater here, on the selecting
                        // thread, under keysLock so that checkTimeout does not tell it twice.
                        if (link.isClosed()) {
                            synchronized (keysLock) {
                                link.removeFromTreater(null);
                            }
                            continue;
                        }
                        // A connected socket is writable whenever its send buffer has room, so
                        // many wake-ups are write-only and no read is made.
                        if (sk.isReadable()) {
                            link.receive();
                        }
                        // The key is checked again because the read step may have left it invalid,
                        // and handleBuff only runs when output is pending.
                        if(sk.isValid()&&link.hasRemaining()&&sk.isWritable())
                            link.handleBuff();
                    }
                }
            }
        }
    }

    /**
     * @see com.brimetra.io.server.ILinkReceiver
     */
    @Override
    public void receive() throws IOException {
        receive(0L);
    }

    /**
     * @see com.brimetra.io.server.ILinkReceiver
     */
    @Override
    public void close() {
        // Wakes a blocked receive so that close can take selectKeysLock.
        selector.wakeup();
        synchronized (selectKeysLock) {
            try {
                selector.close();
            } catch (IOException ex) {
            }
        }
        closed=true;
    }

    /**
     * @see com.brimetra.io.server.ILinkReceiver
     */
    @Override
    public void checkTimeout(long now, int timeout) {
        // timeout is in milliseconds: with now 100000, last receive 60000 and timeout 30000, 40000
        // is over the limit, so the link is closed and its treater told with a "not alive" cause.
        synchronized (keysLock) {
            if (!selector.isOpen()) {
                return;
            }
            Iterator<SelectionKey> i = selector.keys().iterator();
            while (i.hasNext()) {
                SelectionKey sk = i.next();
                SockLink link = (SockLink) sk.attachment();
                // Links closed elsewhere are told with a null cause. Exceptions are swallowed so
                // that one link cannot stop the walk.
                if (link.isClosed()) {
                    try {
                        link.removeFromTreater(null);
                    } catch (Exception ex) {
                    }
                    continue;
                }
                if (now - link.getLastReceive() > timeout) {
                    try {
                        link.close();
                        link.removeFromTreater(new IOException("not alive"));
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
}
