/*
 * Exchanges files with an HTTP server at url, encrypting every body with AES so the server only
 * holds ciphertext. upload makes a new key, POSTs the encrypted bytes and pairs the server's
 * answer, taken as the id, with the Base64 key; download reverses that with a GET of url/id and
 * writes the plaintext into the system temp folder. Both go through send, which rejects any status
 * but 200, and crypt. Downloaded files are kept in files until close deletes them, so callers open
 * an instance in try-with-resources.
 */
package tempServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of the temporary file server. Files are kept there AES-encrypted under the id that the
 * server answers; only the caller holds the key. Files that download writes are deleted by close.
 */
public class TempServer implements AutoCloseable {

    private final String url;
    private final HttpClient client = HttpClient.newHttpClient();
    private final List<File> files = new ArrayList<>();

    public TempServer(String url) {
        this.url = url;
    }

    /**
     * Encrypts data with a fresh random key and sends it by POST.
     */
    public Response upload(byte[] data) throws IOException, InterruptedException, NoSuchAlgorithmException, NoSuchPaddingException,
            NoSuchProviderException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Key key = KeyGenerator.getInstance("AES").generateKey();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofByteArray(crypt(Cipher.ENCRYPT_MODE, key, data))).build();
        HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());
        // trim drops surrounding whitespace such as a trailing newline from the id; the key is
        // never sent, so this Response holds its only copy.
        return new Response(response.body().trim(), Base64.getEncoder().encodeToString(key.getEncoded()));
    }

    /**
     * Fetches the file id, decrypts it with key and writes it to fileName in the system temp folder.
     */
    public File download(String id, String key, String fileName) throws IOException, InterruptedException, NoSuchAlgorithmException,
            NoSuchPaddingException, NoSuchProviderException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Key secret;
        try {
            // A key that is not valid Base64 is reported as InvalidKeyException, the same type
            // cipher.init in crypt throws for a key of the wrong length.
            secret = new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
        } catch (IllegalArgumentException ex) {
            throw new InvalidKeyException("Key does not decode: " + ex.getMessage());
        }
        HttpResponse<byte[]> response = send(HttpRequest.newBuilder(URI.create(url + "/" + id)).build(), HttpResponse.BodyHandlers.ofByteArray());
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        // Recorded before the write so that close also deletes a partly written file if the write
        // fails.
        files.add(file);
        Files.write(file.toPath(), crypt(Cipher.DECRYPT_MODE, secret, response.body()));
        return file;
    }

    private <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {
        HttpResponse<T> response = client.send(request, handler);
        // Any other status, including other 2xx codes, becomes an IOException naming the status,
        // method and URI.
        if (response.statusCode() != 200) {
            throw new IOException("Temp server answered " + response.statusCode() + " to " + request.method() + " " + request.uri());
        }
        return response;
    }

    private static byte[] crypt(int mode, Key key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            NoSuchProviderException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // The transformation names only the algorithm, so the provider's default mode and padding
        // apply to both directions.
        Cipher cipher = Cipher.getInstance("AES", "SunJCE");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    /**
     * Deletes the downloaded files; calling it again is harmless.
     */
    @Override
    public void close() {
        for (File file : files) {
            // The result of delete is ignored; a file that can't be deleted stays on disk but is
            // still dropped from the list.
            file.delete();
        }
        files.clear();
    }
}
