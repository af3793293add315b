/*
 * Checks that a copied file is confirmed and unchanged before deleting it, through a Store
 * abstraction that CleanupJob backs with MediaStore. clean requires an owned receipt reading
 * exactly "DONE "+key and an owned data file whose size and SHA-256 match the ticket. It checks
 * both again after hashing, records the key, deletes the data and then removes the receipt if it
 * can. Ticket holds those facts and encodes them as newline-separated text.
 */
package studio.telrotro.dropish;

import java.io.InputStream;
import java.security.MessageDigest;

final class TransferCleanup {
    interface Store {
        boolean owned(long id, String name, long length) throws Exception;
        InputStream open(long id) throws Exception;
        boolean remember(String key) throws Exception;
        boolean remove(long id, String name, long length) throws Exception;
    }

    static final String DIR = "Download/Drop!sh/";

    /**
     * Masking gives two lowercase digits per byte regardless of sign, so 0xA3 becomes "a3" and -1
     * becomes "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }

    /**
     * The receipt has to be an owned 37-byte file matching "DONE "+key byte for byte, with nothing
     * after it.
     */
    private static boolean done(Ticket ticket, Store store) throws Exception {
        if (!store.owned(ticket.receipt, ticket.receiptName(), 37)) return false;
        try (InputStream in = store.open(ticket.receipt)) {
            if (in == null) return false;
            for (byte expected : ("DONE " + ticket.key).getBytes("US-ASCII")) {
                if (in.read() != (expected & 255)) return false;
            }
            return in.read() == -1;
        }
    }

    static boolean clean(Ticket ticket, Store store) throws Exception {
        if (!done(ticket, store) || !store.owned(ticket.data, ticket.name, ticket.length)) return false;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream in = store.open(ticket.data)) {
            if (in == null) return false;
            byte[] chunk = new byte[1 << 18];
            for (int read; (read = in.read(chunk)) != -1;) {
                if (Thread.currentThread().isInterrupted()) return false;
                // Reading stops as soon as the data grows past the recorded length.
                total += read; if (total > ticket.length) return false;
                sha.update(chunk, 0, read);
            }
        }
        if (total != ticket.length || !hex(sha.digest()).equals(ticket.sha)) return false;
        // Both checks are repeated because the file or receipt may have changed while it was being
        // hashed.
        if (!done(ticket, store) || !store.owned(ticket.data, ticket.name, ticket.length)) return false;
        // Record the receipt as confirmed before deleting the copy.
        if (!store.remember(ticket.key)) return false;
        if (!store.remove(ticket.data, ticket.name, ticket.length)) return false;
        // Removing the receipt marker is best effort.
        try { if (done(ticket, store)) store.remove(ticket.receipt, ticket.receiptName(), 37); }
        catch (Exception ignored) {}
        return true;
    }

    static final class Ticket {
        final String key, name, sha;
        final long data, receipt, length;

        /**
         * Ids must be positive and distinct, the key 32 hex digits and the digest 64. The name
         * must be a single path segment on one line.
         */
        Ticket(String key, long data, long receipt, String name, long length, String sha) {
            // The file name must carry the key and the start of the SHA-256 digest.
            if (data <= 0 || receipt <= 0 || data == receipt || length < 0 ||
                    !key.matches("[a-f0-9]{32}") || !sha.matches("[a-f0-9]{64}") ||
                    !name.startsWith("DS1_" + key + "_" + sha.substring(0, 24) + "_") ||
                    name.indexOf('/') >= 0 || name.indexOf('\n') >= 0) throw new IllegalArgumentException();
            this.key = key; this.data = data; this.receipt = receipt; this.name = name;
            this.length = length; this.sha = sha;
        }

        /**
         * The name goes last and never holds a newline, so decode's limit of five keeps it whole.
         */
        String encode() { return data + "\n" + receipt + "\n" + length + "\n" + sha + "\n" + name; }

        static Ticket decode(String key, String value) {
            String[] parts = value.split("\n", 5);
            if (parts.length != 5) throw new IllegalArgumentException();
            return new Ticket(key, Long.parseLong(parts[0]), Long.parseLong(parts[1]),
                    parts[4], Long.parseLong(parts[2]), parts[3]);
        }

        String receiptName() { return "DR4_" + key + ".txt"; }
    }
}
