/*
 * Starts local TLS servers for tests. tls() runs once per JVM: it makes a PKCS12 key store with
 * keytool, turns it into a PEM file with openssl, and sets system properties so the JVM trusts the
 * store and GreenMail serves from it. greenMail() and the Radicale constructor both call tls()
 * first, so both servers present the same certificate. A Radicale writes its users file,
 * collection markers and config into a temporary directory, starts the process and waits until its
 * port accepts connections.
 */
package de.teltedex.caldavmail.protocol;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Real servers on 127.0.0.1 for the protocol tests: GreenMail (IMAPS/SMTPS) in-process and
 * Debian's radicale (CalDAV/CardDAV over HTTPS) as a child process. Both use one self-signed
 * certificate for 127.0.0.1 that this JVM trusts through javax.net.ssl.trustStore.
 */
final class TestServers {
    /**
     * These credentials serve both as the GreenMail login and as the radicale htpasswd entry, and
     * USER also names radicale's collection folder.
     */
    static final String USER = "alice";
    static final String PASSWORD = "secret";
    /**
     * One password protects both the store and the key, and openssl is given it as "pass:".
     */
    private static final String STORE_PASSWORD = "changeit";
    /**
     * Null until the first successful tls() call; after that it holds the directory with
     * server.p12 and server.pem.
     */
    private static File tls;

    private TestServers() {
    }

    /**
     * synchronized, so concurrent callers make the certificate only once and all get the same
     * directory.
     */
    static synchronized File tls() throws Exception {
        if (tls != null) return tls;
        File dir = Files.createTempDirectory("morga-tls").toFile();
        File store = new File(dir, "server.p12");
        run("keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        // -nodes writes the key unencrypted, together with the certificate, into one PEM file.
        // Radicale's config uses that file as both certificate and key.
        run("openssl", "pkcs12", "-in", store.getPath(), "-passin", "pass:" + STORE_PASSWORD, "-nodes",
                "-out", new File(dir, "server.pem").getPath());
        // The JVM's default SSL context reads these properties when it is first created, so they
        // need to be set before any TLS connection is made.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("greenmail.tls.keystore.file", store.getPath());
        System.setProperty("greenmail.tls.keystore.password", STORE_PASSWORD);
        // The field is set only after both commands have succeeded, so a failed run leaves it null
        // and the next call tries again.
        tls = dir;
        return dir;
    }

    /** Started GreenMail with IMAPS and SMTPS on free ports and the user alice@example.test. */
    static GreenMail greenMail() throws Exception {
        tls();
        // dynamicPort gives the SMTPS and IMAPS setup free ports instead of fixed ones.
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTPS_IMAPS));
        mail.start();
        mail.setUser("alice@example.test", USER, PASSWORD);
        return mail;
    }

    static ConnectionSettings mailSettings(GreenMail mail, String password) {
        return new ConnectionSettings("alice@example.test", USER, password, "127.0.0.1",
                mail.getImaps().getPort(), "127.0.0.1", mail.getSmtps().getPort(), "");
    }

    /** A radicale process; collections names the address books ("VADDRESSBOOK") and calendars. */
    static final class Radicale implements AutoCloseable {
        final Process process;
        final String origin;

        Radicale(String... collections) throws Exception {
            File dir = Files.createTempDirectory("morga-dav").toFile();
            File pem = new File(tls(), "server.pem");
            int port;
            // A free port is found by binding port 0 and closing the socket before radicale binds
            // that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Files.writeString(new File(dir, "users").toPath(), USER + ":" + PASSWORD + "\n");
            // The arguments are read in pairs of folder name and tag. A trailing unpaired name is
            // skipped, because index + 1 must be within the array. ("calendar", "VCALENDAR",
            // "contacts", "VADDRESSBOOK") makes two collections under collection-root/alice/.
            for (int index = 0; index + 1 < collections.length; index += 2) {
                File collection = new File(dir, "collections/collection-root/" + USER + "/" + collections[index]);
                collection.mkdirs();
                Files.writeString(new File(collection, ".Radicale.props").toPath(),
                        "{\"tag\": \"" + collections[index + 1] + "\"}");
            }
            Files.writeString(new File(dir, "config").toPath(), "[server]\nhosts = 127.0.0.1:" + port
                    + "\nssl = True\ncertificate = " + pem + "\nkey = " + pem
                    + "\n[auth]\ntype = htpasswd\nhtpasswd_filename = " + new File(dir, "users")
                    + "\nhtpasswd_encryption = plain\n[storage]\nfilesystem_folder = " + new File(dir, "collections")
                    + "\n[rights]\ntype = owner_only\n");
            // Output and errors go to one log file, whose contents become the exception message if
            // the start fails.
            process = new ProcessBuilder("/usr/bin/radicale", "--config", new File(dir, "config").getPath())
                    .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
            origin = "https://127.0.0.1:" + port;
            // Tries to connect every 100 ms. It gives up with the log once the process has exited,
            // or at the failure of attempt 101, which comes after about 10 s of waiting.
            for (int attempt = 0; ; attempt++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    if (attempt > 100 || !process.isAlive()) {
                        throw new IllegalStateException(Files.readString(new File(dir, "log").toPath()));
                    }
                    Thread.sleep(100);
                }
            }
        }

        String url(String collection) {
            return origin + "/" + USER + "/" + collection + "/";
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    private static void run(String... command) throws Exception {
        // The output is read to the end before waitFor, so the child can't stall on a full pipe. A
        // non-zero exit throws with the command and its output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + "\n" + output);
    }
}
