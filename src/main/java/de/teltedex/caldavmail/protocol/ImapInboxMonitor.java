/*
 * Keeps one background thread attached to an IMAP mailbox (the INBOX or its configured override)
 * and calls a callback whenever that mailbox may have changed. The thread asks a ConnectionFactory
 * for a Connection and runs the callback once after the first successful watch. It then waits on a
 * semaphore that the mail listeners release, and either re-arms IDLE or sends NOOP when the wait
 * times out. Any failure closes the connection, sleeps with exponential backoff and reconnects,
 * and a failed IDLE start makes the next connection poll instead. close() only sets a shared flag
 * and interrupts the thread, which then exits and closes its connection on the way out.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Folder;
import jakarta.mail.FolderClosedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.event.ConnectionAdapter;
import jakarta.mail.event.ConnectionEvent;
import jakarta.mail.event.MessageCountAdapter;
import jakarta.mail.event.MessageCountEvent;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.IdleManager;

/**
 * Listens to the selected IMAP folder and notifies a callback when messages are added, removed,
 * changed or when the connection closes. IDLE is used when available; other servers are checked with NOOP.
 */
public final class ImapInboxMonitor implements AutoCloseable {

    /**
     * Shared stop flag, set by close() and checked by the worker before each callback and after
     * each blocking step.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Daemon thread that runs the connect, watch and retry loop and opens and closes every
     * Connection itself through try-with-resources.
     */
    private final Thread worker;

    /** Creates a monitor and immediately starts its background listener. */
    public ImapInboxMonitor(ConnectionSettings settings, Runnable onChanged) {
        this(settings, onChanged, true);
    }

    /** Creates a monitor and immediately starts its background listener. */
    public ImapInboxMonitor(ConnectionSettings settings, Runnable onChanged, boolean pollWithoutIdle) {
        // Production timings are a 60 s wait between IDLE heartbeats, a 30 s polling interval
        // without IDLE, and a 1 s base retry delay.
        this((signal, enableIdle) -> open(settings, signal, enableIdle), onChanged, 60_000, 30_000, 1_000,
                pollWithoutIdle);
    }

    /**
     * Polling stays enabled for servers without IDLE.
     */
    ImapInboxMonitor(ConnectionFactory factory, Runnable onChanged, long heartbeatMillis, long fallbackMillis,
                     long retryMillis) {
        this(factory, onChanged, heartbeatMillis, fallbackMillis, retryMillis, true);
    }

    ImapInboxMonitor(ConnectionFactory factory, Runnable onChanged, long heartbeatMillis, long fallbackMillis,
                     long retryMillis, boolean pollWithoutIdle) {
        worker = new Thread(() -> {
            // Counts consecutive failed attempts and serves as the backoff exponent; it is reset
            // only after a full wait cycle succeeds.
            int failures = 0;
            // Whether the next connection may try IDLE; it is cleared for one reconnect when IDLE
            // fails to start, and restored once a watch succeeds.
            boolean useIdle = true;
            while (!closed.get()) {
                // A fresh semaphore per connection, so permits left over from a dropped connection
                // cannot wake the next one.
                Semaphore changed = new Semaphore(0);
                try (Connection connection = factory.connect(() -> {
                    // Coalesces bursts of listener events into a single pending permit and ignores
                    // events after closing; extra permits from races are cleared by drainPermits
                    // below.
                    if (!closed.get() && changed.availablePermits() == 0) {
                        changed.release();
                    }
                }, useIdle)) {
                    if (closed.get()) return;
                    // Without IDLE and without polling there is nothing to watch.
                    if (!pollWithoutIdle && !connection.supportsIdle()) return;
                    // Remembers whether IDLE was attempted, because watch() may switch the
                    // connection to polling.
                    boolean started = connection.supportsIdle();
                    try {
                        connection.watch();
                    } catch (Exception ex) {
                        // IDLE failed to start while polling is allowed, so the next connection is
                        // opened without IDLE and polls.
                        if (started && pollWithoutIdle) useIdle = false;
                        throw ex;
                    }
                    // watch() may have dropped to polling after a rejected IDLE, and without
                    // polling the thread then stops.
                    if (!pollWithoutIdle && !connection.supportsIdle()) return;
                    // The watch succeeded, so later reconnects try IDLE again.
                    useIdle = true;
                    if (!closed.get()) {
                        // Initial callback after every connect or reconnect, since changes may
                        // have happened while disconnected.
                        onChanged.run();
                    }
                    while (!closed.get()) {
                        // Waits for a listener event, or times out after the heartbeat in IDLE
                        // mode or after the polling interval otherwise.
                        boolean event = changed.tryAcquire(
                                connection.supportsIdle() ? heartbeatMillis : fallbackMillis, TimeUnit.MILLISECONDS);
                        if (closed.get()) return;
                        // Drops further permits so that events handled by this pass do not trigger
                        // another immediate pass.
                        changed.drainPermits();
                        // On timeout, NOOP keeps the connection alive and lets the server report
                        // pending changes, which fire the listeners.
                        if (!event) connection.check();
                        // Re-arms IDLE after each wake-up; in polling mode it only checks that the
                        // folder is still open.
                        connection.watch();
                        if (!pollWithoutIdle && !connection.supportsIdle()) return;
                        // In IDLE mode only real events trigger the callback, while in polling
                        // mode every interval does, with or without an event.
                        if (!closed.get() && (event || !connection.supportsIdle())) {
                            onChanged.run();
                        }
                        // A full cycle succeeded, so the next failure starts backoff from the base
                        // delay again.
                        failures = 0;
                    }
                } catch (InterruptedException ex) {
                    // close() interrupts the wait, so restoring the flag and returning ends the
                    // thread; try-with-resources has already closed the connection by this point.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception ignored) {
                    if (closed.get()) return;
                    try {
                        // Exponential backoff capped at 60 s. With retryMillis 1000, failures 0 to
                        // 5 wait 1, 2, 4, 8, 16 and 32 s, and from failures 6 on the 64 s result
                        // is capped to 60 s.
                        Thread.sleep(Math.min(60_000, retryMillis * (1L << Math.min(failures, 6))));
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    failures++;
                }
            }
        }, "MOrga-IMAP-Inbox");
        // Daemon, so a monitor that is never closed does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    /** Stops the listener and closes its IMAP connection. */
    @Override
    public void close() {
        // The flag is set before the interrupt, so the worker sees it wherever the interrupt
        // lands.
        closed.set(true);
        worker.interrupt();
    }

    /**
     * Waits until the listener thread has terminated.
     *
     * @return {@code true} when the listener has terminated
     */
    boolean awaitStopped(long timeoutMillis) throws InterruptedException {
        // A timeout of 0 waits without limit, as Thread.join does.
        worker.join(timeoutMillis);
        return !worker.isAlive();
    }

    private static Connection open(ConnectionSettings settings, Runnable onChanged, boolean allowIdle) throws Exception {
        Properties properties = new Properties();
        // peek reads content without setting \Seen, socket channels are needed by IdleManager, and
        // all three 20 s timeouts make a dead server surface as an exception and a reconnect.
        properties.setProperty("mail.imaps.ssl.enable", "true");
        properties.setProperty("mail.imaps.peek", "true");
        properties.setProperty("mail.imaps.usesocketchannels", "true");
        properties.setProperty("mail.imaps.connectiontimeout", "20000");
        properties.setProperty("mail.imaps.timeout", "20000");
        properties.setProperty("mail.imaps.writetimeout", "20000");
        return open(settings, onChanged, properties, allowIdle);
    }

    static Connection open(ConnectionSettings settings, Runnable onChanged, Properties properties,
                           boolean allowIdle) throws Exception {
        // One executor per connection delivers folder events and runs IdleManager; its threads are
        // daemons and it is shut down when the connection closes.
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "MOrga-IMAP-IDLE");
            thread.setDaemon(true);
            return thread;
        });
        // Session scope routes this session's mail events through the executor above instead of a
        // shared event thread.
        properties.put("mail.event.scope", "session");
        properties.put("mail.event.executor", executor);
        Session session = Session.getInstance(properties);
        // The protocol is taken from the properties and defaults to imaps.
        IMAPStore store = ImapTransport.create(session, settings, properties.getProperty("mail.store.protocol", "imaps"));
        IMAPFolder folder = null;
        IdleManager idleManager = null;
        try {
            ImapTransport.connect(store, settings);
            Folder override = ImapMailboxRoles.override(store, settings, MailboxRole.INBOX);
            // A configured INBOX override replaces the server's INBOX, and an invalid override
            // throws before anything is watched.
            folder = (IMAPFolder) (override != null ? override : store.getFolder("INBOX"));
            // Read-only, so the monitor cannot change message flags.
            folder.open(Folder.READ_ONLY);
            // Every listener funnels into onChanged, which in the worker releases the semaphore.
            folder.addMessageCountListener(new MessageCountAdapter() {
                @Override public void messagesAdded(MessageCountEvent event) { onChanged.run(); }
                @Override public void messagesRemoved(MessageCountEvent event) { onChanged.run(); }
            });
            folder.addMessageChangedListener(event -> onChanged.run());
            // Disconnect and close events also wake the worker, whose next watch() then throws
            // FolderClosedException and forces a reconnect.
            folder.addConnectionListener(new ConnectionAdapter() {
                @Override public void disconnected(ConnectionEvent event) { onChanged.run(); }
                @Override public void closed(ConnectionEvent event) { onChanged.run(); }
            });
            // IDLE is used only when the caller allows it and the server advertises the
            // capability.
            boolean supportsIdle = allowIdle && store.hasCapability("IDLE");
            if (supportsIdle) idleManager = new IdleManager(session, executor);
            IMAPFolder watchedFolder = folder;
            IdleManager watchedIdleManager = idleManager;
            boolean initiallyUsesIdle = supportsIdle;
            return new Connection() {
                // Per-connection mode; once it becomes false it never returns to true.
                private boolean useIdle = initiallyUsesIdle;
                @Override public boolean supportsIdle() {
                    return useIdle;
                }
                @Override public void watch() throws Exception {
                    // A closed folder throws, so the worker reconnects instead of polling a dead
                    // connection.
                    if (!watchedFolder.isOpen()) throw new FolderClosedException(watchedFolder);
                    if (useIdle) {
                        try {
                            watchedIdleManager.watch(watchedFolder);
                        } catch (MessagingException ex) {
                            // A rejected IDLE on an open folder falls back to polling.
                            if (!watchedFolder.isOpen()) throw ex;
                            useIdle = false;
                        }
                    }
                }
                @Override public void check() throws Exception {
                    // NOOP through doCommand runs on the folder's own protocol connection.
                    watchedFolder.doCommand(protocol -> {
                        protocol.noop();
                        return null;
                    });
                }
                @Override public void close() {
                    // Cleanup runs in the order IDLE manager, folder, store, executor; folder and
                    // store failures are swallowed so the executor is still shut down.
                    if (watchedIdleManager != null) watchedIdleManager.stop();
                    try {
                        watchedFolder.forceClose();
                    } catch (Exception ignored) {
                        // Best-effort cleanup.
                    }
                    try {
                        store.close();
                    } catch (Exception ignored) {
                        // Best-effort cleanup.
                    }
                    executor.shutdownNow();
                }
            };
        } catch (Exception ex) {
            // Partial setup is torn down in the same order before the failure is rethrown to the
            // worker.
            if (idleManager != null) idleManager.stop();
            if (folder != null) {
                try { folder.forceClose(); } catch (Exception ignored) {
                    // Best-effort cleanup.
                }
            }
            try { store.close(); } catch (Exception ignored) {
                // Best-effort cleanup.
            }
            executor.shutdownNow();
            throw ex;
        }
    }

    /**
     * The worker relies on three calls: watch arms notifications, check polls, and supportsIdle
     * picks the wait timeout.
     */
    interface Connection extends AutoCloseable {
        boolean supportsIdle();
        void watch() throws Exception;
        void check() throws Exception;
        @Override void close();
    }

    interface ConnectionFactory {
        /**
         * onChanged must be wired to the connection's change notifications, and allowIdle false
         * requests a polling connection.
         */
        Connection connect(Runnable onChanged, boolean allowIdle) throws Exception;
    }
}
