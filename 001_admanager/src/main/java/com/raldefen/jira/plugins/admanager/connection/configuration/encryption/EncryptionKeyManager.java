/*
 * Stores the AES key as a Java-serialized object in a file under the Jira home directory. getKey
 * deserializes it and throws the unchecked KeyDoesNotExist when the file is absent.
 * generateAndSaveKey creates a fresh 256-bit key, makes the directory and file if needed, and
 * writes the key over whatever the file held. Both paths resolve the same location through
 * getKeyFilePath, so a key must be generated before the first successful read.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.encryption;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.exception.KeyDoesNotExist;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;
import java.security.Key;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor_ = @Inject)
public class EncryptionKeyManager {

    private static final String KEY_FILE = "keys/adas.key";
    private static final String ENCRYPTION_KEY = "AES";

    @ComponentImport
    private final JiraHome jiraHome;

    /**
     * readObject may throw ClassNotFoundException, which is rethrown unchecked rather than
     * declared; a file holding anything other than a Key fails the cast with ClassCastException.
     */
    @SneakyThrows(ClassNotFoundException.class)
    public Key getKey() throws IOException {
        File keysFile = getKeyFile();

        try (FileInputStream inputStream = FileUtils.openInputStream(keysFile);
             ObjectInputStream oin = new ObjectInputStream(inputStream)) {

            return (Key) oin.readObject();
        }
    }

    /**
     * An existing key file is overwritten, so values encrypted with the previous key cannot be
     * decrypted with the new one.
     */
    public void generateAndSaveKey() throws IOException {
        SecretKey key = generateKey();
        File keysFile = createKeyFile();

        try (FileOutputStream outputStream = FileUtils.openOutputStream(keysFile);
             ObjectOutputStream oout = new ObjectOutputStream(outputStream)) {

            oout.writeObject(key);
        }
    }

    public boolean keyFileExists() {
        String keyPath = getKeyFilePath();

        File file = new File(keyPath);
        return file.exists();
    }

    private File getKeyFile() {
        String keyPath = getKeyFilePath();

        File file = new File(keyPath);
        if (!file.exists()) {
            throw new KeyDoesNotExist(keyPath);
        }

        return file;
    }

    private File createKeyFile() throws IOException {
        File file = new File(getKeyFilePath());
        File parent = file.getParentFile();

        // Directories are created only when the parent is missing; a failed mkdirs stops with
        // IllegalStateException before any key is written.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Couldn't create directory: " + parent);
        }

        // The exists check keeps createNewFile from being treated as a failure when the file is
        // already there.
        if (!file.exists() && !file.createNewFile()) {
            throw new IllegalStateException("Couldn't create file in directory:" + parent);
        }

        return file;
    }

    private String getKeyFilePath() {
        // The result is the home path followed by keys/adas.key, joined with the platform
        // separator.
        return Paths.get(jiraHome.getHomePath(), KEY_FILE).toString();
    }

    @SneakyThrows
    private SecretKey generateKey() {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_KEY);
        // 256 bits gives a 32-byte key, the largest AES key size.
        keyGenerator.init(256);

        return keyGenerator.generateKey();
    }
}
