/*
 * Keeps one connection in static fields shared by every RtmpPublisher, so a new rtmpconnect first
 * closes any earlier one, and connecting, closing and sending all lock on the class. rtmpconnect
 * returns 0 only once the server's onStatus carries NetStream.Publish.Start; on any failure it
 * closes whatever socket is open and returns -1. sendvideo and sendaudio write on the stream id
 * that createStream returned, giving 1 per message written, or -1 when no socket is open or the
 * write throws. The server's messages are read only while connecting; nothing is read from it
 * while sending.
 */
package stubs.rtmp;

import com.le.share.streaming.rtmp.RtmpPublisher;
import com.le.utils.common.LeLogUtils;
import com.le.utils.common.RtmpUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the SDK's native RTMP library (RtmpPublisher's four natives): a Robolectric shadow
 * that speaks RTMP itself to a real server over one connection, as the library does: handshake,
 * connect, createStream, publish, then each audio/video tag body as an RTMP message (the body
 * already says whether a video frame is a key frame, so frameType is not needed). A failure is
 * logged through {@code LeLogUtils.nativeLog} as {@code "...[Ennnnn]detail."} and its number kept
 * with {@code RtmpUtils.nativeSetLastError}: 10001 bad URL, 10002 socket connect, 10003
 * handshake or lost connection while connecting, 10004 refused by the server, 10005 send.
 */
@Implements(RtmpPublisher.class)
public class ShadowRtmpPublisher {
    private static final int CHUNK_SIZE = 4096;
    private static final int TIMEOUT_MS = 30000;

    private static Socket socket;
    private static DataInputStream in;
    private static OutputStream out;
    private static int streamId;
    private static int inChunkSize;
    private static final Map<Integer, Chunk> chunks = new HashMap<>();

    /** What one chunk stream last carried, and the message it is assembling. */
    private static final class Chunk {
        int length;
        int type;
        boolean extended;
        byte[] message;
        int read;
    }

    @Implementation
    protected static synchronized int rtmpconnect(String url) {
        rtmpclose();
        URI uri;
        String app;
        String name;
        try {
            uri = new URI(url);
            String path = uri.getPath();
            int slash = path.indexOf('/', 1);
            app = path.substring(1, slash);
            name = path.substring(slash + 1);
            if (uri.getHost() == null || name.isEmpty()) {
                throw new IllegalArgumentException("no host or stream");
            }
        } catch (Exception e) {
            return fail(10001, "invalid url " + url);
        }
        int code = 10002;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()),
                    TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            code = 10003;
            handshake();
            inChunkSize = 128;
            chunks.clear();
            write(2, 1, 0, 0, new byte[] {0, 0, CHUNK_SIZE >> 8, CHUNK_SIZE & 0xFF}, 4);
            Map<String, Object> params = Map.of("app", app, "type", "nonprivate",
                    "flashVer", "FMLE/3.0 (compatible; FMSc/1.0)",
                    "tcUrl", url.substring(0, url.length() - name.length() - 1));
            command(0, "connect", 1.0, params);
            awaitResult();
            command(0, "createStream", 2.0, (Object) null);
            streamId = ((Double) awaitResult().get(3)).intValue();
            command(streamId, "publish", 0.0, null, name, "live");
            Map<?, ?> status = (Map<?, ?>) awaitStatus().get(3);
            if (!"NetStream.Publish.Start".equals(status.get("code"))) {
                throw new RefusedException(status.get("code") + ": " + status.get("description"));
            }
            return 0;
        } catch (RefusedException e) {
            rtmpclose();
            return fail(10004, e.getMessage());
        } catch (IOException | RuntimeException e) {
            rtmpclose();
            return fail(code, String.valueOf(e.getMessage()));
        }
    }

    @Implementation
    protected static synchronized void rtmpclose() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Closing is all that is left to do.
            }
            socket = null;
        }
    }

    @Implementation
    protected static int sendvideo(byte[] data, int size, int frameType, long timestamp) {
        return send(9, data, size, timestamp);
    }

    @Implementation
    protected static int sendaudio(byte[] data, int size, long timestamp) {
        return send(8, data, size, timestamp);
    }

    private static synchronized int send(int type, byte[] data, int size, long timestamp) {
        if (socket == null) {
            return fail(10005, "not connected");
        }
        try {
            write(type == 8 ? 4 : 6, type, streamId, timestamp, data, size);
            return 1;
        } catch (IOException e) {
            return fail(10005, String.valueOf(e.getMessage()));
        }
    }

    private static int fail(int code, String detail) {
        RtmpUtils.nativeSetLastError(code);
        LeLogUtils.nativeLog(0, "RTMP library: [E" + code + "]" + detail.replace(']', ')') + ".");
        return -1;
    }

    /** The plain handshake: C0+C1 out, S0+S1 in, S1 echoed as C2, S2 in. */
    private static void handshake() throws IOException {
        byte[] c1 = new byte[1537];
        new Random().nextBytes(c1);
        c1[0] = 3;
        for (int i = 1; i < 9; i++) {
            c1[i] = 0;
        }
        out.write(c1);
        byte[] s1 = new byte[1537];
        in.readFully(s1);
        if (s1[0] != 3) {
            throw new IOException("handshake: version " + s1[0]);
        }
        out.write(s1, 1, 1536);
        in.readFully(new byte[1536]);
    }

    /** Writes one message as chunks: a full header, then one-byte headers every CHUNK_SIZE bytes. */
    private static void write(int csid, int type, int sid, long timestamp, byte[] data, int size)
            throws IOException {
        boolean extended = timestamp >= 0xFFFFFF;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(size + 16 + size / CHUNK_SIZE * 5);
        DataOutputStream chunk = new DataOutputStream(buffer);
        chunk.writeByte(csid);
        write24(chunk, extended ? 0xFFFFFF : (int) timestamp);
        write24(chunk, size);
        chunk.writeByte(type);
        chunk.writeInt(Integer.reverseBytes(sid));
        for (int offset = 0; offset < size; offset += CHUNK_SIZE) {
            if (offset > 0) {
                chunk.writeByte(0xC0 | csid);
            }
            if (extended) {
                chunk.writeInt((int) timestamp);
            }
            chunk.write(data, offset, Math.min(CHUNK_SIZE, size - offset));
        }
        out.write(buffer.toByteArray());
    }

    private static void write24(DataOutputStream stream, int value) throws IOException {
        stream.writeByte(value >> 16);
        stream.writeShort(value);
    }

    /** Sends an AMF0 command message: name, transaction id, then the arguments. */
    private static void command(int sid, String name, double transaction, Object... args) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream amf = new DataOutputStream(buffer);
        writeAmf(amf, name);
        writeAmf(amf, transaction);
        for (Object arg : args) {
            writeAmf(amf, arg);
        }
        write(sid == 0 ? 3 : 5, 20, sid, 0, buffer.toByteArray(), buffer.size());
    }

    private static void writeAmf(DataOutputStream amf, Object value) throws IOException {
        if (value instanceof Double) {
            amf.writeByte(0);
            amf.writeDouble((Double) value);
        } else if (value instanceof String) {
            amf.writeByte(2);
            amf.writeUTF((String) value);
        } else if (value instanceof Map) {
            amf.writeByte(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                amf.writeUTF((String) entry.getKey());
                writeAmf(amf, entry.getValue());
            }
            amf.writeShort(0);
            amf.writeByte(9);
        } else {
            amf.writeByte(5);
        }
    }

    private static Object readAmf(DataInputStream amf) throws IOException {
        int type = amf.read();
        switch (type) {
            case 0:
                return amf.readDouble();
            case 1:
                return amf.read() != 0;
            case 2:
                return amf.readUTF();
            case 8:
                amf.readInt();
                // An ECMA array continues like an object.
            case 3:
                Map<String, Object> object = new HashMap<>();
                for (String key = amf.readUTF(); !key.isEmpty(); key = amf.readUTF()) {
                    object.put(key, readAmf(amf));
                }
                amf.read();
                return object;
            case 5:
            case 6:
                return null;
            default:
                throw new IOException("AMF0 type " + type);
        }
    }

    /** Reads commands until the answer to the last call: _result goes on, _error is refused. */
    private static List<Object> awaitResult() throws IOException {
        while (true) {
            List<Object> command = readCommand();
            if ("_result".equals(command.get(0))) {
                return command;
            }
            if ("_error".equals(command.get(0))) {
                Object info = command.size() > 3 ? command.get(3) : null;
                throw new RefusedException(info instanceof Map ? String.valueOf(((Map<?, ?>) info).get("description"))
                        : "call refused");
            }
        }
    }

    private static List<Object> awaitStatus() throws IOException {
        while (true) {
            List<Object> command = readCommand();
            if ("onStatus".equals(command.get(0))) {
                return command;
            }
        }
    }

    /** Reads messages until an AMF0 command (type 20), applying the server's chunk size on the way. */
    private static List<Object> readCommand() throws IOException {
        while (true) {
            int[] type = new int[1];
            byte[] message = readMessage(type);
            if (type[0] == 1) {
                inChunkSize = new DataInputStream(new ByteArrayInputStream(message)).readInt();
            } else if (type[0] == 20) {
                DataInputStream amf = new DataInputStream(new ByteArrayInputStream(message));
                List<Object> values = new ArrayList<>();
                while (amf.available() > 0) {
                    values.add(readAmf(amf));
                }
                return values;
            }
        }
    }

    private static byte[] readMessage(int[] type) throws IOException {
        while (true) {
            int basic = in.readUnsignedByte();
            int format = basic >> 6;
            int csid = basic & 0x3F;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + in.readUnsignedByte() * 256;
            }
            Chunk chunk = chunks.computeIfAbsent(csid, id -> new Chunk());
            if (format < 3) {
                chunk.extended = read24() == 0xFFFFFF;
                if (format < 2) {
                    chunk.length = read24();
                    chunk.type = in.readUnsignedByte();
                    if (format == 0) {
                        in.readInt();
                    }
                }
            }
            if (chunk.extended) {
                in.readInt();
            }
            if (chunk.message == null) {
                chunk.message = new byte[chunk.length];
                chunk.read = 0;
            }
            int count = Math.min(inChunkSize, chunk.length - chunk.read);
            in.readFully(chunk.message, chunk.read, count);
            chunk.read += count;
            if (chunk.read == chunk.length) {
                byte[] message = chunk.message;
                chunk.message = null;
                type[0] = chunk.type;
                return message;
            }
        }
    }

    private static int read24() throws IOException {
        return (in.readUnsignedByte() << 16) | in.readUnsignedShort();
    }

    /** The server answered a call with an error or a failed status. */
    private static final class RefusedException extends IOException {
        RefusedException(String message) {
            super(message);
        }
    }
}
