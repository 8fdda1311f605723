/*
 * Encodes a single DNS question into a wire-format message and decodes the A and AAAA addresses
 * from a wire-format reply. encodeQuery builds the header and question; decodeAnswers walks
 * header, questions and answer records in order, using skipName to jump over names. Each read
 * advances the buffer, so the steps must follow the message layout exactly.
 */
package com.melnovio.network.api.dns;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okio.Buffer;
import okio.ByteString;

/**
 * DNS wire format (RFC 1035) of one query and its answers, as DNS over HTTPS (RFC 8484) sends them.
 */
public class DnsCodec {
    /**
     * Response codes, taken from the low four bits of the flags word.
     */
    private static final int SERVFAIL = 2;
    private static final int NXDOMAIN = 3;
    public static final int TYPE_A = 0x0001;
    public static final int TYPE_AAAA = 0x001c;
    private static final int TYPE_PTR = 0x000c;

    public static ByteString encodeQuery(String host, int type) {
        Buffer buf = new Buffer();
        buf.writeShort(0); // query id
        // 256 is 0x0100, the RD bit, which asks the server to resolve recursively.
        buf.writeShort(256); // flags with recursion
        buf.writeShort(1); // question count
        buf.writeShort(0); // answer count
        buf.writeShort(0); // authority record count
        buf.writeShort(0); // additional record count
        Buffer nameBuf = new Buffer();
        // Each dot-separated label is written as a length byte then its bytes: "a.bc" becomes 1
        // 'a' 2 'b' 'c' and a closing 0.
        for (String label : host.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            // An empty label (as from "a..b") or one over 63 bytes cannot be encoded in one length
            // byte below 64, so it is rejected.
            if (bytes.length == 0 || bytes.length > 63) {
                throw new IllegalArgumentException("invalid label length " + label);
            }
            nameBuf.writeByte(bytes.length);
            nameBuf.write(bytes);
        }
        nameBuf.writeByte(0);
        // copyTo leaves nameBuf intact and appends the whole name to the message.
        nameBuf.copyTo(buf, 0, nameBuf.size());
        buf.writeShort(type);
        buf.writeShort(1); // CLASS_IN
        return buf.readByteString();
    }

    public static List<InetAddress> decodeAnswers(String hostname, ByteString byteString) throws Exception {
        List<InetAddress> result = new ArrayList<>();
        Buffer buf = new Buffer();
        buf.write(byteString);
        buf.readShort(); // query id
        int flags = buf.readShort() & 0xffff;
        // The top bit (QR) is 1 only in replies; a message with it clear is refused.
        if (flags >> 15 == 0) {
            throw new IllegalArgumentException("not a response");
        }
        // For flags 0x8183 the code is 3, NXDOMAIN. Only codes 2 and 3 throw; any other code goes
        // on to parse the answers.
        int responseCode = flags & 0xf;
        if (responseCode == NXDOMAIN) {
            throw new UnknownHostException(hostname + ": NXDOMAIN");
        } else if (responseCode == SERVFAIL) {
            throw new UnknownHostException(hostname + ": SERVFAIL");
        }
        int questionCount = buf.readShort() & 0xffff;
        int answerCount = buf.readShort() & 0xffff;
        buf.readShort(); // authority record count
        buf.readShort(); // additional record count
        // Questions are echoed back in the reply and must be consumed before the answers can be
        // read.
        for (int i = 0; i < questionCount; i++) {
            skipName(buf); // name
            buf.readShort(); // type
            buf.readShort(); // class
        }
        for (int i = 0; i < answerCount; i++) {
            skipName(buf); // name
            int type = buf.readShort() & 0xffff;
            buf.readShort(); // class
            buf.readInt(); // ttl
            int length = buf.readShort() & 0xffff;
            // An A record carries 4 address bytes and AAAA 16; getByAddress turns either into an
            // address. Other records, such as aliases, are skipped by their length.
            if (type == TYPE_A || type == TYPE_AAAA) {
                byte[] bytes = new byte[length];
                buf.read(bytes);
                result.add(InetAddress.getByAddress(bytes));
            } else {
                buf.skip(length);
            }
        }
        return result;
    }

    /**
     * Advances past one name, either a run of labels ending in a zero byte or a two-byte pointer.
     */
    private static void skipName(Buffer in) throws EOFException {
        // 0 - 63 bytes
        int length = in.readByte();
        // A pointer byte starts with bits 11, so read as a signed byte it is negative; its second
        // byte is the rest of the offset.
        if (length < 0) {
            // compressed name pointer, first two bits are 1
            in.skip(1);
        } else {
            while (length > 0) {
                in.skip(length);
                length = in.readByte();
            }
        }
    }
}
