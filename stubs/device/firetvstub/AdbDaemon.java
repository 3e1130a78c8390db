/*
 * Stand-in for a Fire TV's ADB daemon, which can't be had here. Plain: it logs each request, answers
 * from what it is sent and runs nothing.
 * - CNXN is answered with CNXN, OPEN with OKAY and its own stream id, every WRTE with OKAY.
 * - A "shell:<command>" stream gets one output line naming the command, then CLSE; a command
 *   written into an open "shell:" stream gets the same line. Any other service is refused (CLSE).
 * - A "sync:" stream takes SEND, DATA and DONE, stores the pushed bytes under its folder (the remote
 *   path below it), answers DONE with a sync OKAY and QUIT with CLSE.
 * Run: java stubs/device/firetvstub/AdbDaemon.java [port, 5555] [folder, adb-stub-files]
 */
package firetvstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdbDaemon implements Runnable {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;

    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket server = new ServerSocket();
    private final File folder;
    private final Thread acceptor = new Thread(this);

    // an open stream: the client's id for it, and for sync the bytes not yet parsed and the file
    private static class Stream {
        final int remoteId;
        final boolean sync;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        String path;
        ByteArrayOutputStream file;

        Stream(int remoteId, boolean sync) {
            this.remoteId = remoteId;
            this.sync = sync;
        }
    }

    public AdbDaemon(int port, File folder) throws IOException {
        this.folder = folder;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
    }

    public static void main(String[] args) throws IOException {
        new AdbDaemon(args.length > 0 ? Integer.parseInt(args[0]) : 5555,
                new File(args.length > 1 ? args[1] : "adb-stub-files")).run();
    }

    public AdbDaemon start() {
        acceptor.start();
        return this;
    }

    // returns once the port is let go of, which happens only when the accepting thread leaves accept()
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void log(String line) {
        System.out.println("adbd: " + line);
        log.add(line);
    }

    private void serve(Socket socket) {
        Map<Integer, Stream> streams = new HashMap<>();
        int nextId = 100;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[24];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getInt(0), arg0 = h.getInt(4), arg1 = h.getInt(8);
                byte[] payload = new byte[h.getInt(12)];
                in.readFully(payload);
                String text = new String(payload, StandardCharsets.UTF_8).replace("\0", "").trim();
                if (command == CNXN) {
                    log("CNXN " + text);
                    // CNXN is answered at once with an empty banner after "device::". An adbd with
                    // authentication on replies to CNXN with AUTH first, and its banner lists
                    // device properties.
                    send(out, CNXN, 0x01000000, 4096, "device::\0".getBytes(StandardCharsets.UTF_8));
                } else if (command == OPEN) {
                    log("OPEN " + text);
                    int id = nextId++;
                    if (text.startsWith("shell:")) {
                        send(out, OKAY, id, arg0, null);
                        String shellCommand = text.substring("shell:".length()).trim();
                        if (shellCommand.isEmpty()) {
                            streams.put(id, new Stream(arg0, false));
                        } else {
                            send(out, WRTE, id, arg0, outputLine(shellCommand));
                            send(out, CLSE, id, arg0, null);
                        }
                    } else if (text.startsWith("sync:")) {
                        send(out, OKAY, id, arg0, null);
                        streams.put(id, new Stream(arg0, true));
                    } else {
                        send(out, CLSE, 0, arg0, null);
                    }
                } else if (command == WRTE) {
                    Stream stream = streams.get(arg1);
                    send(out, OKAY, arg1, arg0, null);
                    if (stream != null && stream.sync) {
                        stream.pending.write(payload);
                        if (sync(stream, out, arg1)) {
                            streams.remove(arg1);
                        }
                    } else if (stream != null) {
                        log("WRTE " + text);
                        send(out, WRTE, arg1, stream.remoteId, outputLine(text));
                    }
                } else if (command == CLSE) {
                    log("CLSE");
                    if (streams.remove(arg1) != null) {
                        send(out, CLSE, arg1, arg0, null);
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static byte[] outputLine(String command) {
        return ("received: " + command + "\r\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Parses the complete sync requests of the stream; true once QUIT ended it.
     */
    private boolean sync(Stream stream, OutputStream out, int localId) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(stream.pending.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        boolean quit = false;
        while (b.remaining() >= 8) {
            String id = new String(b.array(), b.position(), 4, StandardCharsets.US_ASCII);
            int length = b.getInt(b.position() + 4);
            boolean hasData = id.equals("SEND") || id.equals("DATA");
            if (hasData && b.remaining() < 8 + length) {
                break;
            }
            b.position(b.position() + 8);
            if (id.equals("SEND")) {
                String spec = new String(b.array(), b.position(), length, StandardCharsets.UTF_8);
                // The file mode after the last comma is dropped here, while adbd applies it to the
                // file it writes.
                stream.path = spec.contains(",") ? spec.substring(0, spec.lastIndexOf(',')) : spec;
                stream.file = new ByteArrayOutputStream();
                log("SEND " + spec);
            } else if (id.equals("DATA") && stream.file != null) {
                stream.file.write(b.array(), b.position(), length);
            } else if (id.equals("DONE") && stream.file != null) {
                // The length field of DONE carries a modification time, which adbd sets on the
                // written file and this stub ignores.
                File target = new File(folder, stream.path);
                target.getParentFile().mkdirs();
                try (FileOutputStream file = new FileOutputStream(target)) {
                    stream.file.writeTo(file);
                }
                log("DONE " + stream.path + " (" + stream.file.size() + " bytes)");
                send(out, WRTE, localId, stream.remoteId, new byte[] {'O', 'K', 'A', 'Y', 0, 0, 0, 0});
            } else if (id.equals("QUIT")) {
                log("QUIT");
                send(out, CLSE, localId, stream.remoteId, null);
                quit = true;
            } else {
                // Other requests, such as STAT, LIST and RECV, which adbd serves, are only logged
                // here and get no reply, and the stream stays open.
                log("unknown sync request " + id);
            }
            if (hasData) {
                b.position(b.position() + length);
            }
        }
        stream.pending.reset();
        stream.pending.write(b.array(), b.position(), b.remaining());
        return quit;
    }

    private static synchronized void send(OutputStream out, int command, int arg0, int arg1, byte[] data)
            throws IOException {
        int length = data == null ? 0 : data.length;
        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum += data[i] & 0xFF;
        }
        ByteBuffer frame = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(checksum).putInt(~command);
        if (data != null) {
            frame.put(data);
        }
        out.write(frame.array());
        out.flush();
    }
}
