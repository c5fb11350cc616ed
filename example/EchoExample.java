/*
 * Starts a one-link echo server on a loopback port and a client that sends two Commands, then
 * prints the replies. The server thread accepts one link, adds it to a SockLinkReceiver and polls
 * it until the link closes. For each whole Command, Echo replies with the same key and "echo: "
 * plus the text. The client collects its received bytes in its own CmdBuff and stops after two
 * answers.
 */
import com.brimetra.io.BytesReader;
import com.brimetra.io.protcl.nobound.CmdBuff;
import com.brimetra.io.server.Command;
import com.brimetra.io.server.ILinkTreater;
import com.brimetra.io.server.Link;
import com.brimetra.io.sock.PortsListener;
import com.brimetra.io.sock.SockLink;
import com.brimetra.io.sock.SockLinkReceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;

/**
 * A server on a loopback port answers each Command with its key and the text it got; a client
 * sends two Commands and prints the two answers.
 */
public class EchoExample {

    /**
     * Feeds the link's data to a CmdBuff and answers every whole Command in it.
     */
    static class Echo implements ILinkTreater {
        private final CmdBuff cmds = new CmdBuff();

        @Override
        public void onDataReceive(Link link) {
            // The bytes are copied into cmds before the link is reset. getCmd is then called until
            // it returns null, so every Command completed by this read is answered.
            cmds.writeByteBuffer(link.getBuffer());
            link.reset();
            try {
                BytesReader cmd;
                while ((cmd = cmds.getCmd()) != null) {
                    // The reply keeps the request's UINT16 key, so Command 1 "hello" prints as
                    // "answer 1: echo: hello".
                    Command answer = new Command(cmd.readUINT16());
                    answer.writeString("echo: " + cmd.readString());
                    link.sendCmd(answer);
                }
            } catch (IOException ex) {
                link.close(ex);
            }
        }

        @Override
        public void onAdd(Link link) {
        }

        @Override
        public void onRemove(Link link, Exception ex) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port;
        // Binding to port 0 lets the system choose a port. The probe socket is closed before
        // PortsListener binds that port.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        PortsListener listener = new PortsListener(true, 10);
        listener.add(port);
        SockLinkReceiver receiver = new SockLinkReceiver(true);
        Thread server = new Thread(() -> {
            try {
                Link link = listener.accept();
                receiver.add(link);
                link.setTreater(new Echo());
                while (!link.isClosed()) {
                    receiver.receive(100);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        });
        // As a daemon, the server thread cannot keep the JVM alive after main returns.
        server.setDaemon(true);
        server.start();

        SockLink client = new SockLink(SocketChannel.open(new InetSocketAddress("127.0.0.1", port)));
        Command hello = new Command(1);
        hello.writeString("hello");
        client.sendCmd(hello);
        Command world = new Command(2);
        world.writeString("world");
        client.sendCmd(world);

        CmdBuff answers = new CmdBuff();
        int printed = 0;
        // Both answers may arrive in one read or in several, so the loop counts parsed Commands
        // rather than reads.
        while (printed < 2) {
            Thread.sleep(10);
            client.receive();
            answers.writeByteBuffer(client.getBuffer());
            client.reset();
            BytesReader answer;
            while ((answer = answers.getCmd()) != null) {
                System.out.println("answer " + answer.readUINT16() + ": " + answer.readString());
                printed++;
            }
        }
        client.closeSocket();
        receiver.close();
        listener.close();
    }
}
