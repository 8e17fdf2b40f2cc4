// Stand-in for the patch server (the maker's, which hosts signed patch files): a small working
// replacement. From a base library and a new one it builds a real patch file in the format the app
// reads, signs its manifest with the development key whose public half the app's manifest carries,
// serves files over HTTP on 127.0.0.1, and gives the offer the Dart side hands to "install".
package im.hot_patch.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

public final class PatchServer implements AutoCloseable {
    /** PKCS#8 private half of the development EC P-256 signing key; for development only. */
    private static final String DEVELOPMENT_KEY =
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgY5TrMKm2xH0byBJvlBwniboAoW0UtfjudDbV"
                    + "T0rCogKhRANCAATeS77WdUg0Vwny/nF683mvC43i5BZ1O95Vzo905zw/wBREbjlui1apmwlFE1eeklw2"
                    + "AOaYWnEw5kgvkg5Ql+yw";

    private final HttpServer http;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger();
    private volatile int refuseWith;

    /** Starts serving on 127.0.0.1 at an ephemeral port. */
    public PatchServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            int status = refuseWith != 0 ? refuseWith : body == null ? 404 : 200;
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        http.start();
    }

    public static PrivateKey developmentKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(DEVELOPMENT_KEY)));
    }

    /** A patch file turning base into patched, for appId on arch, signed with key. */
    public static byte[] build(String appId, String arch, byte[] base, byte[] patched, PrivateKey key)
            throws IOException, GeneralSecurityException {
        String baseSha = sha256(base);
        String patchSha = sha256(patched);
        String signedText = "im-hot-patch-v2\n" + appId + "\n" + arch + "\n" + baseSha + "\n"
                + patchSha + "\n" + patched.length;
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(signedText.getBytes(StandardCharsets.UTF_8));
        String manifest = "{\"format\":2,\"appId\":\"" + appId + "\",\"arch\":\"" + arch
                + "\",\"baseSha256\":\"" + baseSha + "\",\"patchSha256\":\"" + patchSha
                + "\",\"patchSize\":" + patched.length + ",\"signature\":\""
                + Base64.getEncoder().encodeToString(signer.sign()) + "\"}";
        byte[] manifestBytes = manifest.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("IMHPATCH".getBytes(StandardCharsets.US_ASCII));
        file.write(littleEndian(4).putInt(manifestBytes.length).array());
        file.write(manifestBytes);
        file.write(diff(base, patched));
        return file.toByteArray();
    }

    /**
     * The diff body: header "HPDIFF01", the new size and the three zlib section lengths, then the
     * sections. One control record adds the byte differences over the length both share, then
     * copies the rest of the new library from the extra section.
     */
    public static byte[] diff(byte[] base, byte[] patched) throws IOException {
        int shared = Math.min(base.length, patched.length);
        byte[] differences = new byte[shared];
        for (int i = 0; i < shared; i++) {
            differences[i] = (byte) (patched[i] - base[i]);
        }
        ByteBuffer control = littleEndian(24).putLong(shared).putLong(patched.length - shared).putLong(0);
        byte[][] sections = {
                deflate(control.array()),
                deflate(differences),
                deflate(Arrays.copyOfRange(patched, shared, patched.length))
        };
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("HPDIFF01".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer lengths = littleEndian(32).putLong(patched.length);
        for (byte[] section : sections) {
            lengths.putLong(section.length);
        }
        body.write(lengths.array());
        for (byte[] section : sections) {
            body.write(section);
        }
        return body.toByteArray();
    }

    /** Serves body at a new address and returns it. */
    public String serve(byte[] body) {
        String path = "/patches/" + next.incrementAndGet() + ".hpatch";
        files.put(path, body);
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** Serves file and gives the offer for it: the patched library it yields is patched. */
    public Map<String, Object> offer(byte[] file, byte[] patched, int patchNo) throws IOException {
        Map<String, Object> offer = new HashMap<>();
        offer.put("downloadURL", serve(file));
        offer.put("fileSha256", sha256(file));
        offer.put("fileSize", file.length);
        offer.put("patchSha256", sha256(patched));
        offer.put("patchNo", patchNo);
        return offer;
    }

    /** From now on every request is answered with status, or served again with 0. */
    public void refuse(int status) {
        refuseWith = status;
    }

    public static String sha256(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] deflate(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(out)) {
            zlib.write(bytes);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
