/*
 * Watches many SockConn connections for read events through one selector, and can drop idle ones.
 * add registers a connection with itself attached to its key. receive selects ready keys and calls
 * each connection's receive, which informs its treater. When keepAlive is above zero, the
 * constructor starts a daemon thread running run. Every keepAlive/4 ms, that thread asks the
 * treaters of quiet connections to check them and closes connections silent for more than
 * keepAlive ms. selectKeysLock serialises selection and close; keysLock guards key-set walks.
 */
package com.brimetra.io.sock;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public final class SockConnReceiver implements Runnable {

    private boolean blocking;

    private Selector selector;

    /**
     * Milliseconds of silence allowed; 0 or less starts no check thread.
     */
    private int keepAlive;

    private final byte[] keysLock = new byte[0];

    private final byte[] selectKeysLock= new byte[0];

    public SockConnReceiver(int keepAlive, boolean blocking) throws IOException {
        selector = Selector.open();
        this.keepAlive = keepAlive;
        this.blocking = blocking;
        if (this.keepAlive > 0) {
            // A daemon thread does not keep the JVM running, and it is named after the thread that
            // built this receiver.
            Thread check = new Thread(this, "AliveCheck for " + Thread.currentThread().getName());
            check.setDaemon(true);
            check.start();
        }
    }

    /**
     * 获取当前链接总数
     *
     * @return
     */
    public int connectionCount() {
        synchronized (keysLock) {
            return selector.keys().size();
        }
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
     * 添加一个对连接的监听, 此方法是线程安全的
     *
     * @param conn
     * @throws IOException
     */
    public synchronized boolean add(SockConn conn) throws IOException {
        // register can wait while another thread is blocked in select, so the selector is woken
        // first.
        selector.wakeup();
        // A connection that is already registered is not added twice, and false is returned.
        if (conn.getChannel().keyFor(selector) != null) {
            return false;
        }
        conn.getChannel().configureBlocking(false); //设置不阻塞
        // The connection is attached so that receive and the check thread can reach it from the
        // key. keysLock keeps the key set still while the check thread walks it.
        synchronized (keysLock) {
            conn.getChannel().register(selector, SelectionKey.OP_READ, conn); //将自己登记入selector列表
        }
        return true;
    }

    /**
     * 将指定的连接监听从列表里移除
     *
     * @param conn
     */
    public void remove(SockConn conn) {
        // Cancelling leaves the channel open; the key leaves the key set at the next selection.
        synchronized (keysLock) {
            SelectionKey key = conn.getChannel().keyFor(selector);
            if (key != null)
                key.cancel();
        }
    }

    /**
     * 将所有连接监听从列表里移除
     */
    public void removeAll() {
        // Cancels every key without closing any connection.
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
     * 获取链接接收到的消息,如果没有消息且处于阻塞模式，将阻塞到有消息为止
     *
     * @param timeout 单个链接在此方法上的最长阻塞时间，单位毫秒
     * @throws IOException
     */
    public void receive(long timeout) throws IOException {
        // Selection and close share selectKeysLock, so close waits until a running select has
        // finished.
        synchronized (selectKeysLock) {
            if (!selector.isOpen()) {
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
                Iterator<SelectionKey> i = selector.selectedKeys().iterator(); //从已就绪列表中获取连接
                SelectionKey sk;
                SockConn conn;
                while (i.hasNext()) {
                    sk = i.next();
                    i.remove();
                    // Keys cancelled since the select are skipped.
                    if (sk.isValid() && (sk.isReadable())) {
                        conn = (SockConn) sk.attachment();
                        conn.receive();
                    }
                }
            }
        }
    }

    /**
     * 获取链接接收到的消息,阻塞方式,且阻塞无超时
     *
     * @throws IOException
     */
    public void receive() throws IOException {
        receive(0L);
    }

    /**
     * 关闭整个监听
     */
    public void close() {
        // Wakes a blocked receive so that close can take selectKeysLock; the check thread then
        // stops at its next pass.
        selector.wakeup();
        synchronized (selectKeysLock) {
            try {
                selector.close();
            } catch (IOException ex) {
            }
        }
    }

    @Override
    public void run() {
        SelectionKey sk;
        SockConn conn;
        Iterator<SelectionKey> i;
        long now, leaveTime;
        while (true) {
            try {
                // With keepAlive 20000, for example, the thread sleeps 5000 ms between passes; an
                // interrupt only cuts a sleep short.
                Thread.sleep(keepAlive / 4);
            } catch (InterruptedException ex) {
            }
            synchronized (keysLock) {
                if (!selector.isOpen()) {
                    break;
                }
                now = System.currentTimeMillis();
                i = selector.keys().iterator();
                while (i.hasNext()) {
                    sk = i.next();
                    conn = (SockConn) sk.attachment();
                    leaveTime = now - conn.getLastReceive();
                    // With keepAlive 20000: a connection silent for 7000 ms is over 5000, so it
                    // gets checkAlive, and one silent for 21000 ms is closed as not alive.
                    if (leaveTime > keepAlive) {
                        try {
                            // Closing the channel cancels its key, so the connection leaves the
                            // set at the next select.
                            conn.close(new IOException("not alive"));
                        } catch (Exception ex) {
                        }
                    } else if (leaveTime > (keepAlive / 4)) {
                        conn.checkAlive();
                    }
                }
            }
        }
    }
}
