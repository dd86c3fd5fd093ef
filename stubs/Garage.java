/*
 * A plain stand-in for the garage's server and its ESP32 sensors, started by stubs/start (JDK
 * only). It serves the snapshots of <folder>/readings.jsonl, one a line, the last one current and
 * read anew on each request: as encrypted MQTT replies through the broker's plain listener on
 * <port>, and over HTTPS on 8443 with <folder>/garage.p12, Basic auth for user garage. Its codes,
 * password and pinned link go to <folder>/garage.properties.
 * Usage: java stubs/Garage.java <folder> <port>
 */
import java.io.*;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.net.ssl.*;

public class Garage {
    static Path dir;
    static String code, password;
    static KeyPair rsa;
    static final SecureRandom rng = new SecureRandom();

    public static void main(String[] args) throws Exception {
        dir = Path.of(args[0]);
        code = random(16);
        password = random(6);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("garage.p12"))) { store.load(in, "garage".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, "garage".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(8443, 50, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] { "TLSv1.2" });
        new Thread(() -> { while (true) serve(server); }).start();

        Socket broker = null;
        for (int i = 0; broker == null; i++) {
            try { broker = new Socket("127.0.0.1", Integer.parseInt(args[1])); }
            catch (IOException e) { if (i > 50) throw e; Thread.sleep(200); }
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(broker.getInputStream()));
        OutputStream out = broker.getOutputStream();
        String query = base() + "/q";
        // CONNECT with keep-alive 0, SUBSCRIBE to the request topic at QoS 0.
        send(out, 16, cat(field("MQTT"), new byte[] { 4, 2, 0, 0 }, field("garage" + random(6))));
        in.readUnsignedByte();
        read(in);
        send(out, 130, cat(new byte[] { 0, 1 }, field(query), new byte[] { 0 }));
        in.readUnsignedByte();
        read(in);
        String link = "https://localhost:8443/#gp3=" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(hash(store.getCertificate("garage").getEncoded()));
        String info = "code=" + code + "\nsigned=gpv1:" + code + ":" + hex(hash(rsa.getPublic().getEncoded()))
                + "\npassword=" + password + "\nlink=" + link + "\n";
        Files.writeString(dir.resolve("garage.tmp"), info);
        Files.move(dir.resolve("garage.tmp"), dir.resolve("garage.properties"), StandardCopyOption.REPLACE_EXISTING);
        System.out.print(info);
        System.out.flush();
        while (true) {
            int type = in.readUnsignedByte();
            byte[] packet = read(in);
            // Only a PUBLISH whose first byte is exactly 48 is answered: QoS 0 with no DUP or
            // RETAIN flag. A QoS 1 or retained request, which MQTT also delivers as PUBLISH, is
            // skipped here.
            if (type != 48) continue;
            int length = ((packet[0] & 255) << 8) | (packet[1] & 255);
            String topic = new String(packet, 2, length, StandardCharsets.UTF_8);
            try { answer(out, topic, Arrays.copyOfRange(packet, 2 + length, packet.length)); }
            catch (Exception e) { System.out.println("bad request: " + e); }
        }
    }

    /** Decrypts "<seconds> <client> <nonce> <path>" and publishes the reply on <base>/r/<client>. */
    static void answer(OutputStream out, String topic, byte[] payload) throws Exception {
        String[] request = new String(crypt(false, topic, payload), StandardCharsets.UTF_8).split(" ");
        String json = current(), reply = base() + "/r/" + request[1], nonce = request[2];
        String text = nonce + " " + json;
        if (request[3].equals("/v1/state")) {
            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initSign(rsa.getPrivate());
            sign.update(("GPV1 " + reply + " " + nonce + " /state " + json).getBytes(StandardCharsets.UTF_8));
            Base64.Encoder base64 = Base64.getEncoder();
            text = nonce + " " + base64.encodeToString(rsa.getPublic().getEncoded()) + " "
                    + base64.encodeToString(sign.sign()) + " " + json;
        } else if (!request[3].equals("/state")) return;
        synchronized (out) {
            send(out, 48, cat(field(reply), crypt(true, reply, text.getBytes(StandardCharsets.UTF_8))));
        }
    }

    /** One HTTPS exchange: 401 without the password, else "/", "/state" or "/history?h=H&i=I". */
    static void serve(SSLServerSocket server) {
        try (Socket socket = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] line = in.readLine().split(" ");
            String auth = "", header;
            while ((header = in.readLine()) != null && !header.isEmpty())
                if (header.toLowerCase().startsWith("authorization: ")) auth = header.substring(15);
            String status = "200 OK", type = "application/json", extra = "", body;
            Matcher history = Pattern.compile("/history\\?h=(\\d+)&i=(\\d+)").matcher(line[1]);
            // The header value must match "Basic …" exactly, whereas HTTP treats the scheme name
            // "Basic" as case-insensitive.
            if (!auth.equals("Basic " + Base64.getEncoder().encodeToString(("garage:" + password).getBytes(StandardCharsets.UTF_8)))) {
                status = "401 Unauthorized";
                extra = "WWW-Authenticate: Basic realm=\"LantaNix\"\r\n";
                body = "";
            } else if (line[1].equals("/")) {
                type = "text/html; charset=utf-8";
                body = Files.readString(Path.of("src/main/assets/index.html"));
            } else if (line[1].equals("/state")) {
                body = current();
            } else if (history.matches()) {
                body = history(Long.parseLong(history.group(1)), Integer.parseInt(history.group(2)));
            } else {
                status = "404 Not Found";
                body = "";
            }
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\n" + extra + "Content-Length: "
                    + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.flush();
        } catch (Exception e) {
            System.out.println("https: " + e);
        }
    }

    static List<String> lines() throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("readings.jsonl"))) if (!line.isBlank()) lines.add(line.trim());
        return lines;
    }

    static String current() throws IOException {
        List<String> lines = lines();
        return lines.get(lines.size() - 1);
    }

    /** The [seconds, °C] pairs of slot i from the lines of the last h hours, oldest first. */
    static String history(long hours, int i) throws IOException {
        Pattern seen = Pattern.compile("\"seen\"\\s*:\\s*(\\d+)"), t = Pattern.compile("\"t\"\\s*:\\s*\\[([^\\]]*)\\]");
        long from = System.currentTimeMillis() / 1000 - hours * 3600;
        StringJoiner points = new StringJoiner(",", "[", "]");
        for (String line : lines()) {
            Matcher s = seen.matcher(line), r = t.matcher(line);
            if (!s.find() || !r.find() || Long.parseLong(s.group(1)) < from) continue;
            String[] values = r.group(1).split(",");
            if (i < values.length && !values[i].trim().equals("null")) points.add("[" + s.group(1) + "," + values[i].trim() + "]");
        }
        return points.toString();
    }

    static String base() throws Exception {
        return "gp4/" + hex(hash(("topic:" + code).getBytes(StandardCharsets.UTF_8))).substring(0, 32);
    }

    static byte[] crypt(boolean encode, String topic, byte[] data) throws Exception {
        byte[] nonce = new byte[12];
        if (encode) rng.nextBytes(nonce);
        else System.arraycopy(data, 0, nonce, 0, 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(encode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(hash(("key:" + code).getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(topic.getBytes(StandardCharsets.UTF_8));
        return encode ? cat(nonce, cipher.doFinal(data)) : cipher.doFinal(data, 12, data.length - 12);
    }

    static void send(OutputStream out, int header, byte[] data) throws IOException {
        out.write(header);
        int length = data.length;
        do {
            out.write(length > 127 ? length % 128 + 128 : length);
            length /= 128;
        } while (length > 0);
        out.write(data);
        out.flush();
    }

    /** The body of the next packet, after its type byte has been read or skipped. */
    static byte[] read(DataInputStream in) throws IOException {
        int length = 0;
        for (int shift = 0, b = 128; b > 127; shift += 7) length += ((b = in.readUnsignedByte()) & 127) << shift;
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    static byte[] field(String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return cat(new byte[] { (byte) (data.length >> 8), (byte) data.length }, data);
    }

    static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    static byte[] hash(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte x : data) out.append(String.format("%02x", x & 255));
        return out.toString();
    }

    static String random(int bytes) {
        byte[] data = new byte[bytes];
        rng.nextBytes(data);
        return hex(data);
    }
}
