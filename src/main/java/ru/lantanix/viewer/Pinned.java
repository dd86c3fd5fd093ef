/*
 * Fetches JSON from a garage server over TLS 1.2, trusting only the certificate whose SHA-256
 * digest the link fragment gives, and sends HTTP Basic credentials for the fixed user garage. The
 * constructor validates the link and builds an SSLContext around a trust manager that compares
 * digests. read then opens a new socket per call, sends one GET with Connection: close and returns
 * the body sized by Content-Length. Fields are final and set only in the constructor.
 */
package ru.lantanix.viewer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class Pinned {
  private final String host;
  private final int port;
  private final String auth;
  private final SSLContext tls;

  Pinned(String address, String password) throws Exception {
    URI link = new URI(address);
    String fingerprint = link.getFragment();
    if (!"https".equals(link.getScheme()) || link.getHost() == null
        || link.getUserInfo() != null
        || !link.getRawPath().isEmpty() && !link.getRawPath().equals("/")
        || link.getRawQuery() != null || link.getPort() < 1
        || link.getPort() > 65535 || fingerprint == null
        || !fingerprint.matches("gp3=[A-Za-z0-9_-]{43}"))
      throw new IllegalArgumentException();
    // Brackets are stripped from IPv6 literals for the socket address; read adds them back for the
    // Host header.
    host = link.getHost().replace("[", "").replace("]", "");
    port = link.getPort();
    // The link fragment carries the SHA-256 of the server certificate.
    byte[] expected =
        Base64.getUrlDecoder().decode(fingerprint.substring(4));
    auth = Base64.getEncoder().encodeToString(
        ("garage:" + password).getBytes(StandardCharsets.UTF_8));
    tls = SSLContext.getInstance("TLS");
    tls.init(null, new TrustManager[] { new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String type)
          throws CertificateException {
        // Client chains are always rejected.
        throw new CertificateException();
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String type)
          throws CertificateException {
        // Only the leaf certificate is examined, for its validity dates and the digest of its
        // encoding; issuers and the rest of the chain are not consulted.
        if (chain == null || chain.length == 0)
          throw new CertificateException();
        chain[0].checkValidity();
        try {
          byte[] actual = MessageDigest.getInstance("SHA-256")
              .digest(chain[0].getEncoded());
          // isEqual compares the digests in time that does not depend on where they differ.
          if (!MessageDigest.isEqual(expected, actual))
            throw new CertificateException("Pin mismatch");
        } catch (NoSuchAlgorithmException e) {
          throw new CertificateException(e);
        }
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    } }, null);
  }

  /**
   * Reads one header line byte by byte, mapping each byte to one char, dropping CR and stopping at
   * LF; end of stream or 2048 chars without LF raises an exception.
   */
  private static String line(InputStream input) throws IOException {
    StringBuilder text = new StringBuilder();
    while (text.length() < 2048) {
      int value = input.read();
      if (value == -1) throw new EOFException();
      if (value == '\n') return text.toString();
      if (value != '\r') text.append((char) value);
    }
    throw new IOException();
  }

  byte[] read(String path) throws IOException {
    // Only exact forms pass, e.g. "/history?h=24&i=3" is accepted while "/history?h=2&i=12" is
    // not.
    if (!path.matches("/(state|history\\?h=(1|24|168|720)&i=([0-9]|10|11))"))
      throw new IOException();
    try (SSLSocket socket = (SSLSocket)
        tls.getSocketFactory().createSocket()) {
      // Each call opens a new connection limited to TLS 1.2, waiting up to 9 s to connect and up
      // to 18 s per read.
      socket.setEnabledProtocols(new String[] { "TLSv1.2" });
      socket.connect(new InetSocketAddress(host, port), 9000);
      socket.setSoTimeout(18000);
      // The handshake runs the pin check before any credentials are written.
      socket.startHandshake();
      String bracketed = host.contains(":") ? "[" + host + "]" : host;
      OutputStream output = socket.getOutputStream();
      String request = "GET " + path + " HTTP/1.1\r\n"
          + "Host: " + bracketed + ":" + port + "\r\n"
          + "Authorization: Basic " + auth + "\r\n"
          + "Connection: close\r\n\r\n";
      output.write(request.getBytes(StandardCharsets.US_ASCII));
      output.flush();
      InputStream input = socket.getInputStream();
      String status = line(input);
      // A 401 becomes SecurityException, which MainActivity reports as a wrong password; any other
      // non-200 status is an IOException.
      if (status.startsWith("HTTP/1.1 401 ")) throw new SecurityException();
      if (!status.startsWith("HTTP/1.1 200 ")) throw new IOException();
      int length = -1;
      // At most 32 header lines are read, and the body needs an exact-case "Content-Length: "
      // header between 0 and 196608 bytes, so responses without one are refused.
      for (int i = 0; i < 32; ++i) {
        String header = line(input);
        if (header.isEmpty()) {
          if (length < 0 || length > 196608) throw new IOException();
          byte[] response = new byte[length];
          // readFully waits for the whole length and throws EOFException if the stream ends first.
          new DataInputStream(input).readFully(response);
          return response;
        }
        if (header.startsWith("Content-Length: "))
          length = Integer.parseInt(header.substring(16));
      }
      throw new IOException();
    }
  }
}
