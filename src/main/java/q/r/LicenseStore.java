/*
 * Persists the cached token, its save time and the locally encrypted license key as a properties
 * file in the plugin data directory. Every mutator is synchronized and rewrites the whole file
 * through a temporary sibling that is then moved into place, atomically where the filesystem
 * allows. Failed key decryption reads as no key.
 */
package q.r;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

final class LicenseStore {
    private final Path file;
    private final String fingerprint;
    private final Properties values = new Properties();

    LicenseStore(Path dataDirectory, String fingerprint) {
        this.file = dataDirectory.resolve(v.d("", 1167770281));
        this.fingerprint = fingerprint;
        // A missing file leaves the store empty; an unreadable file discards whatever was partly
        // loaded.
        load();
    }

    synchronized String token() {
        return values.getProperty(v.d("", 595435535), "");
    }

    synchronized void token(String token) {
        // A null token is stored as empty, which callers treat as no cached token; the save time
        // is recorded in epoch milliseconds.
        values.setProperty(v.d("", -303645481), token == null ? "" : token);
        values.setProperty(v.d("", 682424956), Long.toString(System.currentTimeMillis()));
        save();
    }

    synchronized String licenseKey() {
        try {
            return LicenseCrypto.decryptLocal(values.getProperty(v.d("", 1594019156), ""), fingerprint);
        } catch (Exception ignored) {
            return "";
        }
    }

    synchronized void licenseKey(String key) {
        try {
            // The key is trimmed before encryption; an encryption failure throws before save, so
            // the file keeps its previous contents.
            values.setProperty(v.d("", 1152350222), LicenseCrypto.encryptLocal(key == null ? "" : key.trim(), fingerprint));
        } catch (Exception e) {
            throw new IllegalStateException(v.d("", -800393582), e);
        }
        save();
    }

    synchronized void clearKey() {
        values.remove(v.d("", -237489390));
        save();
    }

    private void load() {
        if (!Files.exists(file)) return;
        try (InputStream input = Files.newInputStream(file)) {
            values.load(input);
        } catch (Exception ignored) {
            values.clear();
        }
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            // Writing to a .tmp file first means the real file is never left half-written. Write
            // failures surface as IllegalStateException, which a refresh treats like an API
            // failure.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream output = Files.newOutputStream(temporary)) {
                values.store(output, v.d("", -1690416630));
            }
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicUnavailable) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            throw new IllegalStateException(v.d("", -737170110), e);
        }
    }
}
