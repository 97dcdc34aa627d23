package com.i2c.api.hsm;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stand-in for the HSM device, which isn't here. A TCP server on 127.0.0.1 that answers
 * HSMConnection's line protocol with AES-GCM under a key it makes when it starts; the random IV
 * leads each ciphertext. Closing it drops its connections, as an HSM that has gone away.
 */
public class HSMServer extends Thread implements Closeable {

    private static final int IV_LENGTH = 12;

    private ServerSocket serverSocket_;
    private SecretKey key_;
    private SecureRandom random_ = new SecureRandom();
    private List<Socket> clients_ = new CopyOnWriteArrayList<>();

    /**
     * Listens on 127.0.0.1; serving starts with start(), or run() on the calling thread.
     * @param port Port to listen on, or 0 for a free one.
     * @throws Exception if the port can't be bound.
     */
    public HSMServer(int port) throws Exception {
        this.serverSocket_ = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        this.key_ = generator.generateKey();
        this.setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        HSMServer server = new HSMServer(Integer.parseInt(args[0]));
        System.out.println("HSM stand-in listening on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public int getPort() {
        return this.serverSocket_.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                Socket client = this.serverSocket_.accept();
                this.clients_.add(client);
                Thread handler = new Thread(() -> this.serve(client));
                handler.setDaemon(true);
                handler.start();
            }
        } catch (IOException e) {
            // the server socket is closed
        }
    }

    /**
     * Returns once the port is no longer listening, so a connection made after it fails.
     */
    public void close() throws IOException {
        this.serverSocket_.close();
        try {
            // the socket is only released when the thread blocked in accept() wakes up
            this.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket client : this.clients_) {
            client.close();
        }
    }

    private void serve(Socket client) {
        try (client;
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                Writer writer = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8)) {
            String request;
            while ((request = reader.readLine()) != null) {
                writer.write(this.answer(request) + "\n");
                writer.flush();
            }
        } catch (IOException e) {
            // the client or the server closed the connection
        }
        this.clients_.remove(client);
    }

    private String answer(String request) {
        String[] parts = request.split(" ", 2);
        try {
            byte[] data = HexFormat.of().parseHex(parts.length > 1 ? parts[1] : "");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (parts[0].equals(HSMConnection.ENCRYPT)) {
                byte[] iv = new byte[IV_LENGTH];
                this.random_.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, this.key_, new GCMParameterSpec(128, iv));
                byte[] encrypted = cipher.doFinal(data);
                return HSMConnection.OK + HexFormat.of().formatHex(
                        ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
            }
            if (parts[0].equals(HSMConnection.DECRYPT)) {
                cipher.init(Cipher.DECRYPT_MODE, this.key_, new GCMParameterSpec(128, Arrays.copyOf(data, IV_LENGTH)));
                return HSMConnection.OK + HexFormat.of().formatHex(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH));
            }
            return HSMConnection.ERROR + "unknown command '" + parts[0] + "'";
        } catch (Exception e) {
            return HSMConnection.ERROR + e;
        }
    }
}
