package com.i2c.api.hsm;

import com.i2c.utils.logging.I2cLogger;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HexFormat;

/**
 * Stand-in for the maker's HSM client library, which can't be had here. It keeps one TCP
 * connection to an HSM that speaks this line protocol, as HSMServer does:
 * "ENCRYPT hex" or "DECRYPT hex" is answered with "OK hex" or "ERROR reason", where hex is the
 * bytes to work on and the bytes made of them.
 */
public class HSMConnection {

    static final String ENCRYPT = "ENCRYPT";
    static final String DECRYPT = "DECRYPT";
    static final String OK = "OK ";
    static final String ERROR = "ERROR ";

    private String hsmIp_;
    private int hsmPort_;
    private String logFilePath_;
    private Socket socket_;
    private BufferedReader reader_;
    private Writer writer_;

    /**
     * Connects to the HSM.
     * @param hsmIp HSM' IP.
     * @param hsmPort HSM' Port.
     * @param logFilePath File that a line is appended to for each connect and request.
     * @throws IOException if the HSM cannot be reached.
     */
    public HSMConnection(String hsmIp, int hsmPort, String logFilePath) throws IOException {
        this.hsmIp_ = hsmIp;
        this.hsmPort_ = hsmPort;
        this.logFilePath_ = logFilePath;
        this.socket_ = new Socket(hsmIp, hsmPort);
        this.reader_ = new BufferedReader(new InputStreamReader(this.socket_.getInputStream(), StandardCharsets.UTF_8));
        this.writer_ = new OutputStreamWriter(this.socket_.getOutputStream(), StandardCharsets.UTF_8);
        this.log("connect");
    }

    /**
     * @param data Text to encrypt.
     * @return The encrypted data as hex text, or null when the HSM fails to encrypt it.
     */
    public String doEncrypt(String data) {
        return this.request(ENCRYPT, HexFormat.of().formatHex(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @param data Hex text that doEncrypt returned.
     * @return The text that was encrypted, or null when the HSM fails to decrypt it.
     */
    public String doDecrypt(String data) {
        String answer = this.request(DECRYPT, data);
        return answer == null ? null : new String(HexFormat.of().parseHex(answer), StandardCharsets.UTF_8);
    }

    /**
     * Closes the connection to the HSM.
     */
    public void disconnect() {
        try {
            this.socket_.close();
            this.log("disconnect");
        } catch (IOException e) {
            I2cLogger.logger.log(I2cLogger.WARNING, "HSM connection could not be closed: " + e);
        }
    }

    /**
     * Sends one request and reads its answer.
     * @return The hex of the answer, or null for an error answer or a broken connection.
     */
    private String request(String command, String hex) {
        String answer = null;
        try {
            this.writer_.write(command + " " + hex + "\n");
            this.writer_.flush();
            answer = this.reader_.readLine();
        } catch (IOException e) {
            I2cLogger.logger.log(I2cLogger.WARNING, "HSM request failed: " + e);
        }
        boolean ok = answer != null && answer.startsWith(OK);
        this.log(command + (ok ? " ok" : " failed: " + answer));
        return ok ? answer.substring(OK.length()) : null;
    }

    private void log(String event) {
        try (FileWriter log = new FileWriter(this.logFilePath_, true)) {
            log.write(LocalDateTime.now() + " " + this.hsmIp_ + ":" + this.hsmPort_ + " " + event + System.lineSeparator());
        } catch (IOException e) {
            I2cLogger.logger.log(I2cLogger.WARNING, "HSM log '" + this.logFilePath_ + "' could not be written: " + e);
        }
    }
}
