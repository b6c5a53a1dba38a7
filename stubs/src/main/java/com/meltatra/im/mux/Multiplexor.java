/* Stand-in for the client multiplexor, a separate program, written from the server's multiplexor protocol. */
package com.meltatra.im.mux;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts XMPP client connections and relays each as one channel over a single connection to the
 * server's multiplexor port, in frames of a command byte, an int channel id and data:
 * HELLO 4 maj min, NEW 1 id addr[4], DATA 3 id len bytes, CLOSE 2 id, BYE 5.
 * Usage: Multiplexor [host:]listenport [[host:]serverport]; hosts default to 127.0.0.1, the
 * server port to 45222.
 */
public class Multiplexor {
    private static final byte CMD_NEW   = 1;
    private static final byte CMD_CLOSE = 2;
    private static final byte CMD_DATA  = 3;
    private static final byte CMD_HELLO = 4;
    private static final byte CMD_BYE   = 5;

    private final Map<Integer, Socket> clients = new ConcurrentHashMap<>();
    private DataInputStream is;
    private DataOutputStream os;
    private ServerSocket listener;
    private int lastId;
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Multiplexor [host:]listenport [[host:]serverport]");
            System.exit(2);
        }
        new Multiplexor().run(address(args[0]), address(args.length > 1 ? args[1] : "45222"));
    }

    static InetSocketAddress address(String s) {
        int i = s.lastIndexOf(':');
        return new InetSocketAddress(i < 0 ? "127.0.0.1" : s.substring(0, i), Integer.parseInt(s.substring(i + 1)));
    }

    void run(InetSocketAddress listen, InetSocketAddress server) throws Exception {
        Socket link = new Socket(server.getAddress(), server.getPort());
        link.setTcpNoDelay(true);
        is = new DataInputStream(new BufferedInputStream(link.getInputStream()));
        os = new DataOutputStream(new BufferedOutputStream(link.getOutputStream()));
        synchronized (os) {
            os.writeByte(CMD_HELLO);
            os.writeByte(3);
            os.writeByte(0);
            os.flush();
        }
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(listen, 50);
        System.out.println("multiplexor: clients on " + listen + ", server " + server);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!running) return;
            running = false;
            try {
                synchronized (os) {
                    os.writeByte(CMD_BYE);
                    os.flush();
                }
            } catch (IOException e) {
            }
        }));
        Thread acceptor = new Thread(this::accept, "mux-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        try {
            readServer();
        } catch (IOException e) {
            if (running) System.err.println("multiplexor: server link lost: " + e);
        }
        running = false;
        try { listener.close(); } catch (IOException e) {}
        for (Iterator<Socket> i = clients.values().iterator(); i.hasNext();) {
            try { i.next().close(); } catch (IOException e) {}
        }
        clients.clear();
        link.close();
    }

    /** Reads server frames until BYE or end of stream. */
    private void readServer() throws IOException {
        while (true) {
            byte cmd = is.readByte();
            switch (cmd) {
            case CMD_HELLO:
                System.out.println("multiplexor: server HELLO " + is.readByte() + "." + is.readByte());
                break;
            case CMD_DATA: {
                int id = is.readInt();
                int len = is.readInt();
                byte[] data = new byte[len];
                is.readFully(data);
                Socket c = clients.get(id);
                if (c != null) {
                    try {
                        c.getOutputStream().write(data);
                    } catch (IOException e) {
                        closeClient(id, true);
                    }
                }
                break;
            }
            case CMD_CLOSE:
                closeClient(is.readInt(), false);
                break;
            case CMD_BYE:
                System.out.println("multiplexor: server said BYE");
                return;
            default:
                throw new IOException("unknown command " + cmd);
            }
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket c = listener.accept();
                c.setTcpNoDelay(true);
                int id;
                synchronized (this) {
                    id = ++lastId;
                }
                byte[] a = c.getInetAddress().getAddress();
                clients.put(id, c);
                synchronized (os) {
                    os.writeByte(CMD_NEW);
                    os.writeInt(id);
                    os.write(a, a.length - 4, 4);
                    os.flush();
                }
                new Thread(() -> relay(id, c), "mux-client-" + id).start();
            } catch (IOException e) {
                if (running) System.err.println("multiplexor: accept: " + e);
            }
        }
    }

    /** Copies one client's bytes into DATA frames; at its end sends CLOSE. */
    private void relay(int id, Socket c) {
        byte[] b = new byte[8192];
        try {
            InputStream in = c.getInputStream();
            for (int n; (n = in.read(b)) > 0;) {
                if (!clients.containsKey(id)) break;
                synchronized (os) {
                    os.writeByte(CMD_DATA);
                    os.writeInt(id);
                    os.writeInt(n);
                    os.write(b, 0, n);
                    os.flush();
                }
            }
        } catch (IOException e) {
        }
        closeClient(id, true);
    }

    /** Drops a channel; tells the server with CLOSE unless the server closed it. */
    private void closeClient(int id, boolean tellServer) {
        Socket c = clients.remove(id);
        if (c == null) return;
        try { c.close(); } catch (IOException e) {}
        if (tellServer && running) {
            try {
                synchronized (os) {
                    os.writeByte(CMD_CLOSE);
                    os.writeInt(id);
                    os.flush();
                }
            } catch (IOException e) {
            }
        }
    }
}
