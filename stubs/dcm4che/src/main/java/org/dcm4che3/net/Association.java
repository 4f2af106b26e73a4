/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * A DICOM association as requestor (PS3.8): A-ASSOCIATE, P-DATA-TF carrying DIMSE messages
 * (command set in implicit VR little endian, then the data set in the context's transfer
 * syntax), A-RELEASE and A-ABORT.
 */
public class Association implements Closeable {

    private static final int COMMAND_GROUP_LENGTH = 0x00000000;
    private static final int COMMAND_DATA_SET_TYPE = 0x00000800;
    private static final int NO_DATA_SET = 0x0101;

    /**
     * Writes the data set of a request.
     */
    @FunctionalInterface
    public interface DataWriter {
        /**
         * In dcm4che, DataWriter is a top-level interface in org.dcm4che3.net that writes to a
         * PDVOutputStream. Here it is nested and gets a plain OutputStream.
         */
        void writeTo(OutputStream out, String transferSyntax) throws IOException;
    }

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final AAssociateAC ac;
    private final int maxPDVLength;
    private volatile boolean open = true;

    private Association(Socket socket, AAssociateAC ac) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new BufferedOutputStream(socket.getOutputStream());
        this.ac = ac;
        int max = ac.getMaxPDULength();
        // A peer limit of 0 or above 1 MiB becomes a fixed 1 MiB cap here. In dcm4che the
        // connection's send PDU length bounds it.
        this.maxPDVLength = (max <= 0 || max > 1 << 20 ? 1 << 20 : max) - 6;
    }

    /**
     * Connects and asks for the association; the accept timeout bounds the wait for the answer.
     *
     * @throws AAssociateRJ when the peer refuses it
     */
    public static Association open(String host, int port, AAssociateRQ rq, int connectTimeout, int acceptTimeout)
            throws IOException {
        // dcm4che opens associations through ApplicationEntity.connect. This static method does it
        // alone and reads the answer on the caller's thread.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
            socket.setSoTimeout(acceptTimeout);
            socket.getOutputStream().write(rq.toByteArray());
            socket.getOutputStream().flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int type = in.readUnsignedByte();
            in.readUnsignedByte();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            if (type == 0x03) {
                throw new AAssociateRJ(body[1] & 0xFF, body[2] & 0xFF, body[3] & 0xFF);
            }
            if (type != 0x02) {
                throw new IOException("Unexpected PDU type " + type + " in answer to A-ASSOCIATE-RQ");
            }
            socket.setSoTimeout(0);
            return new Association(socket, AAssociateAC.parse(body));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    public AAssociateAC getAAssociateAC() {
        return ac;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Bounds each wait for a response; 0 waits without limit.
     */
    public void setResponseTimeout(int timeoutMs) throws SocketException {
        socket.setSoTimeout(timeoutMs);
    }

    /**
     * Sends a DIMSE request: its command set, then the data set that the writer gives, if any.
     */
    public void send(PresentationContext pc, Attributes command, DataWriter data) throws IOException {
        command.setInt(COMMAND_DATA_SET_TYPE, VR.US, data == null ? NO_DATA_SET : 0);
        ByteArrayOutputStream elements = new ByteArrayOutputStream();
        new DicomOutputStream(elements, DicomInputStream.IMPLICIT_VR_LE).writeDataset(command);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Attributes length = new Attributes();
        length.setInt(COMMAND_GROUP_LENGTH, VR.UL, elements.size());
        bytes.writeBytes(new byte[]{0, 0, 0, 0, 4, 0, 0, 0});
        bytes.writeBytes(length.getBytes(COMMAND_GROUP_LENGTH));
        elements.writeTo(bytes);
        try (PDataOutputStream pdv = new PDataOutputStream(pc.getPCID(), true)) {
            bytes.writeTo(pdv);
        }
        if (data != null) {
            try (PDataOutputStream pdv = new PDataOutputStream(pc.getPCID(), false)) {
                data.writeTo(pdv, pc.getTransferSyntax());
            }
        }
        out.flush();
    }

    /**
     * Reads the next DIMSE message: its command set and, when the command says so, its data set
     * in the transfer syntax of its presentation context.
     *
     * @return the command set and the data set (null when there is none)
     */
    public Attributes[] receive() throws IOException {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        ByteArrayOutputStream dataset = new ByteArrayOutputStream();
        int pcid = readPData(command, true);
        Attributes cmd = new DicomInputStream(new ByteArrayInputStream(command.toByteArray()),
                DicomInputStream.IMPLICIT_VR_LE).readDataset();
        if (cmd.getString(COMMAND_DATA_SET_TYPE, Integer.toString(NO_DATA_SET)).equals(Integer.toString(NO_DATA_SET))) {
            return new Attributes[]{cmd, null};
        }
        readPData(dataset, false);
        String ts = ac.getPresentationContexts().stream().filter(pc -> pc.getPCID() == pcid).findFirst()
                .map(PresentationContext::getTransferSyntax).orElse(DicomInputStream.IMPLICIT_VR_LE);
        return new Attributes[]{cmd, new DicomInputStream(new ByteArrayInputStream(dataset.toByteArray()), ts)
                .readDataset()};
    }

    /**
     * Gathers the fragments of a command or data set up to its last one; returns their context.
     */
    private int readPData(ByteArrayOutputStream target, boolean command) throws IOException {
        int pcid = 0;
        while (true) {
            int type = readPduType();
            long end = in.readInt() & 0xFFFFFFFFL;
            if (type == 0x07) {
                in.skipNBytes(end);
                close();
                throw new IOException("Disconnected: association aborted by the peer");
            }
            if (type != 0x04) {
                in.skipNBytes(end);
                if (type == 0x05) {
                    writePdu(0x06, new byte[4]);
                    close();
                }
                throw new IOException("Disconnected: unexpected PDU type " + type);
            }
            boolean last = false;
            for (long read = 0; read < end; ) {
                int length = in.readInt();
                pcid = in.readUnsignedByte();
                int control = in.readUnsignedByte();
                byte[] value = new byte[length - 2];
                in.readFully(value);
                read += 4L + length;
                if (((control & 1) != 0) != command) {
                    throw new IOException("Unexpected " + (command ? "data" : "command") + " fragment");
                }
                target.writeBytes(value);
                last |= (control & 2) != 0;
            }
            if (last) {
                return pcid;
            }
        }
    }

    private int readPduType() throws IOException {
        try {
            int type = in.readUnsignedByte();
            in.readUnsignedByte();
            return type;
        } catch (EOFException e) {
            open = false;
            throw new IOException("Disconnected: connection closed by the peer", e);
        }
    }

    /**
     * Asks to release the association and waits for the answer, at most timeoutMs (0: without
     * limit); the connection is closed in any case.
     */
    public void release(int timeoutMs) throws IOException {
        if (!open) {
            return;
        }
        try {
            writePdu(0x05, new byte[4]);
            socket.setSoTimeout(timeoutMs);
            while (true) {
                int type = readPduType();
                in.skipNBytes(in.readInt() & 0xFFFFFFFFL);
                if (type == 0x06 || type == 0x07) {
                    break;
                }
            }
        } finally {
            close();
        }
    }

    /**
     * Sends an A-ABORT and closes the connection.
     */
    public void abort() {
        try {
            if (open) {
                writePdu(0x07, new byte[4]);
            }
        } catch (IOException e) {
            // the connection is closed below either way
        }
        close();
    }

    private synchronized void writePdu(int type, byte[] body) throws IOException {
        out.write(type);
        out.write(0);
        writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private void writeInt(int value) throws IOException {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    @Override
    public void close() {
        open = false;
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    /**
     * Cuts what is written into P-DATA-TF PDUs of one PDV each, within the peer's maximum
     * length; closing sends the last fragment.
     */
    private final class PDataOutputStream extends OutputStream {
        private final int pcid;
        private final int control;
        private final byte[] buffer = new byte[maxPDVLength];
        private int count;

        private PDataOutputStream(int pcid, boolean command) {
            this.pcid = pcid;
            this.control = command ? 1 : 0;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            while (length > 0) {
                if (count == buffer.length) {
                    flushPdv(false);
                }
                int n = Math.min(length, buffer.length - count);
                System.arraycopy(bytes, offset, buffer, count, n);
                count += n;
                offset += n;
                length -= n;
            }
        }

        private void flushPdv(boolean last) throws IOException {
            synchronized (Association.this) {
                out.write(0x04);
                out.write(0);
                writeInt(count + 6);
                writeInt(count + 2);
                out.write(pcid);
                out.write(control | (last ? 2 : 0));
                out.write(buffer, 0, count);
            }
            count = 0;
        }

        @Override
        public void close() throws IOException {
            flushPdv(true);
        }
    }
}
