/*
 * Fetches one JSON state snapshot for a device code over MQTT 3.1.1 on TLS, and tries a second
 * public broker when the first attempt fails. fetch validates the code and calls at, which opens
 * the TLS socket and hands its streams to exchange. exchange connects, subscribes to a reply topic
 * unique to this request, publishes an AES-GCM encrypted request and reads one encrypted reply.
 * decode then checks that reply against the request nonce and, for signed codes, an RSA signature.
 * The active socket and the stopped flag are shared with stop, which another thread may call to
 * abort a blocked request.
 */
package ru.lantanix.viewer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/** One minimal MQTT request: TLS, QoS0 exchange, AES-GCM payloads and optional RSA signature verification. */
final class WatchClient {
    static final SecureRandom rng = new SecureRandom();
    /**
     * Holds the socket of the connection in progress so that stop, called from another thread, can
     * close it and unblock a pending connect or read; at clears it when the connection ends.
     */
    volatile Socket active;
    /**
     * Once set, it is never reset, so this instance is single-use: both at and the broker fallback
     * in fetch refuse to proceed.
     */
    volatile boolean stopped;

    void stop(){
        stopped = true;
        try {
            if (active != null) active.close();
        } catch (Exception ignored){}
    }

    static void check(boolean good) throws IOException {
        // The exception carries no message, so callers only learn that some protocol or crypto
        // expectation failed.
        if(!good) throw new IOException();
    }

    static byte[] hash(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String hex(byte[] data){
        StringBuilder out = new StringBuilder();
        // Adding 256 forces three hex digits, and dropping the first keeps a zero-padded pair,
        // e.g. byte 0x0A gives 266, then "10a", then "0a".
        for(byte x : data) out.append(Integer.toHexString((x & 255) + 256).substring(1));
        return out.toString();
    }

    static String unique(){
        // Twelve random bytes give a 24-character hex string, used for client IDs, nonces and the
        // generation stamp.
        byte[] data = new byte[12];
        rng.nextBytes(data);
        return hex(data);
    }

    static byte[] cat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    static byte[] field(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // MQTT string encoding: a two-byte big-endian length followed by the UTF-8 bytes.
        return cat(new byte[]{(byte) (data.length >> 8), (byte) data.length}, data);
    }

    static void send(OutputStream out, int header, byte[] data) throws Exception {
        out.write(header);
        int length = data.length;
        // Writes the MQTT remaining length, 7 bits per byte with 128 as the continuation bit, e.g.
        // 200 becomes 72+128=200 and then 1.
        do {
            int part = length % 128;
            length /= 128;
            out.write(length == 0 ? part : part + 128);
        } while(length > 0);
        out.write(data);
        out.flush();
    }

    static byte[] read(DataInputStream in, int header) throws Exception {
        check(in.readUnsignedByte() == header);
        int length = 0;
        // Steps 0, 7, 14 and 21 allow at most four length bytes, as MQTT does; a fifth
        // continuation byte falls through to the exception.
        for(int step = 0; step < 28; step += 7){
            int got = in.readUnsignedByte();
            length |= (got & 127) << step;
            // Checked after every byte so that a hostile length never triggers a large allocation;
            // replies over 32000 bytes are rejected.
            check(length <= 32000);
            if(got < 128){
                byte[] data = new byte[length];
                in.readFully(data);
                return data;
            }
        }
        throw new IOException();
    }

    static byte[] crypt(boolean encode, String id, String topic, byte[] data) throws Exception {
        byte[] nonce = new byte[12];
        // A fresh random nonce per message; when decoding, the nonce is the first 12 bytes of the
        // payload.
        if(encode) rng.nextBytes(nonce);
        else {
            // 28 is 12 nonce bytes plus the 16-byte GCM tag, the minimum for an empty plaintext.
            check(data.length >= 28);
            System.arraycopy(data, 0, nonce, 0, nonce.length);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(encode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(hash(("key:" + id).getBytes(StandardCharsets.UTF_8)), "AES"),
                new GCMParameterSpec(128, nonce));
        // The topic is authenticated data, so a payload copied onto a different topic fails tag
        // verification.
        cipher.updateAAD(topic.getBytes(StandardCharsets.UTF_8));
        return encode ? cat(nonce, cipher.doFinal(data))
                : cipher.doFinal(data, 12, data.length - 12);
    }

    static boolean valid(String id){
        return id != null && id.matches("([a-f0-9]{32}|gpv1:[a-f0-9]{32}:[a-f0-9]{64})");
    }

    static JSONObject decode(String response, String signer, String topic, String nonce) throws Exception {
        // The reply must echo this request's nonce, which ties it to this request and prevents an
        // older reply being replayed.
        check(response.startsWith(nonce + " "));
        String body = response.substring(nonce.length() + 1);
        if(signer != null){
            // Signed form is "base64Key base64Signature json"; limit 3 keeps spaces inside the
            // JSON intact.
            String[] signed = body.split(" ", 3);
            check(signed.length == 3);
            byte[] key = Base64.getDecoder().decode(signed[0]);
            // The public key is pinned: its SHA-256 in hex must equal the 64-hex part of the code.
            check(hex(hash(key)).equals(signer));
            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            body = signed[2];
            // The signature covers the reply topic, the nonce and the exact JSON text, so none of
            // them can be swapped.
            String message = "GPV1 " + topic + " " + nonce + " /state " + body;
            sign.update(message.getBytes(StandardCharsets.UTF_8));
            check(sign.verify(Base64.getDecoder().decode(signed[1])));
        }
        return new JSONObject(body);
    }

    JSONObject fetch(String id) throws Exception {
        check(valid(id));
        try { return at(id, "broker.emqx.io", 8883); }
        // first broker failed: try the second one unless the request was stopped
        catch(Exception first) {
            // Throwing here discards the first failure; a stopped request never tries the second
            // broker.
            check(!stopped);
            return at(id, "test.mosquitto.org", 8886);
        }
    }

    JSONObject at(String id, String host, int port) throws Exception {
        try (Socket socket = new Socket()) {
            // Published before the stopped check, so a concurrent stop either closes this socket
            // or is seen by the check.
            active = socket;
            check(!stopped);
            socket.connect(new InetSocketAddress(host, port), 6500);
            socket.setSoTimeout(8500);
            try (SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, host, port, true)) {
                SSLParameters params = tls.getSSLParameters();
                // Enables host-name verification against the broker certificate, which a raw
                // SSLSocket skips by default.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(params);
                tls.setSoTimeout(8500);
                tls.startHandshake();
                return exchange(id, new DataInputStream(new BufferedInputStream(tls.getInputStream())),
                        tls.getOutputStream());
            }
        } finally {
            active = null;
        }
    }

    JSONObject exchange(String id, DataInputStream in, OutputStream out) throws Exception {
        String[] parts = id.split(":");
        // A signed code "gpv1:<32 hex>:<64 hex>" is reduced to its 32-hex part for keys and
        // topics, and the 64-hex part becomes the expected key hash.
        if(parts.length != 1) id = parts[1];
        String signer = parts.length == 1 ? null : parts[2];
        String client = unique();
        String nonce = unique();
        // Both sides derive the topic from a hash of the code, so the code itself never appears on
        // the broker.
        String base = "gp4/" + hex(hash(("topic:" + id).getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        String query = base + "/q";
        String answer = base + "/r/" + client;
        // CONNECT with protocol level 4, clean-session flag 2 and a 60-second keep-alive, then the
        // client ID "GW" plus 20 random hex characters.
        send(out, 16, cat(field("MQTT"), new byte[]{4, 2, 0, 60}, field("GW" + client.substring(0, 20))));
        // CONNACK must report session-present 0 and return code 0 (accepted).
        check(Arrays.equals(read(in, 32), new byte[]{0, 0}));
        // SUBSCRIBE with packet id 1 to the private reply topic at QoS 0; the SUBACK must echo id
        // 1 and grant QoS 0.
        send(out, 130, cat(new byte[]{0, 1}, field(answer), new byte[]{0}));
        check(Arrays.equals(read(in, 144), new byte[]{0, 1, 0}));
        // QoS 0 PUBLISH: the request text is "<unix seconds> <client> <nonce> /state", or
        // "/v1/state" for signed codes.
        send(out, 48, cat(field(query), crypt(true, id, query,
                ((System.currentTimeMillis() / 1000) + " " + client + " " + nonce +
                (signer == null ? " /state" : " /v1/state")).getBytes(StandardCharsets.UTF_8))));
        // Only a QoS 0 PUBLISH is accepted next, and its topic must be the reply topic; with no
        // packet id, the payload starts right after the topic field.
        byte[] packet = read(in, 48);
        byte[] prefix = field(answer);
        check(packet.length > prefix.length && Arrays.equals(prefix, Arrays.copyOf(packet, prefix.length)));
        return decode(new String(crypt(false, id, answer, Arrays.copyOfRange(packet, prefix.length, packet.length)),
                StandardCharsets.UTF_8), signer, answer, nonce);
    }
}
