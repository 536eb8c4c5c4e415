/*
 * Checks whether an account's IMAP, SMTP and CalDAV settings work and turns each outcome into a
 * ConnectionCheck with a German message. test runs the three checks one after another, each inside
 * checked, which maps any exception to a failure, so one failing service never stops the others.
 * The mail checks open a connection and then close it. The calendar check sends one PROPFIND over
 * the shared HTTP client and reads the status and body.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class ConnectionTester
{
	/**
	 * Asks for the resource type, principal, calendar home and scheduling URLs; only the
	 * scheduling properties are inspected afterwards.
	 */
	private static final String CAPABILITY_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
		+ "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
		+ "<d:prop>"
		+ "<d:resourcetype/>"
		+ "<d:current-user-principal/>"
		+ "<c:calendar-home-set/>"
		+ "<c:schedule-inbox-URL/>"
		+ "<c:schedule-outbox-URL/>"
		+ "</d:prop>"
		+ "</d:propfind>";
	private static final int IO_TIMEOUT_MS = 20_000;
	private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
	/**
	 * Matches a scheduling property's opening tag followed, after optional whitespace, by a tag
	 * containing href, such as an inbox URL element that wraps an href element; a self-closing
	 * empty property does not match.
	 */
	private static final Pattern SCHEDULING_HREF =
		Pattern.compile("schedule-(inbox|outbox)-URL[^>]*>\\s*<[^>]*href");

	/**
	 * Connect and read each wait up to 20 seconds, while the whole call, body included, is capped
	 * at 30 seconds.
	 */
	private final OkHttpClient httpClient = new OkHttpClient.Builder()
		.connectTimeout(Duration.ofMillis(IO_TIMEOUT_MS))
		.readTimeout(Duration.ofMillis(IO_TIMEOUT_MS))
		.callTimeout(Duration.ofSeconds(30))
		.build();

	public ConnectionTestReport test(ConnectionSettings settings)
	{
		ConnectionCheck imap = checkImap(settings);
		ConnectionCheck smtp = checkSmtp(settings);
		// The CalDAV check runs after both mail checks and also goes through checked.
		ConnectionCheck calDav = checked(() -> testCalDav(settings));
		return new ConnectionTestReport(imap, smtp, calDav);
	}

	public ConnectionCheck checkImap(ConnectionSettings settings)
	{
		return checked(() -> testImap(settings));
	}

	public ConnectionCheck checkSmtp(ConnectionSettings settings)
	{
		return checked(() -> testSmtp(settings));
	}

	private ConnectionCheck testImap(ConnectionSettings settings) throws Exception
	{
		Store store = null;
		try
		{
			Session session = Session.getInstance(mailProperties());
			store = ImapTransport.create(session, settings);
			ImapTransport.connect(store, settings);
			return ConnectionCheck.success("IMAP-Anmeldung erfolgreich.");
		}
		finally
		{
			// Runs on success and on failure; close errors are swallowed, so they never replace
			// the check's result or its exception.
			closeQuietly(store);
		}
	}

	private ConnectionCheck testSmtp(ConnectionSettings settings) throws Exception
	{
		Transport transport = null;
		try
		{
			transport = SmtpTransport.create(settings, IO_TIMEOUT_MS);
			SmtpTransport.connect(transport, settings);
			return ConnectionCheck.success("SMTP-Anmeldung erfolgreich.");
		}
		finally
		{
			closeQuietly(transport);
		}
	}

	private ConnectionCheck testCalDav(ConnectionSettings settings) throws Exception
	{
		// An empty URL is reported as a failure without sending any request.
		if (settings.getCalendarUrl().isEmpty())
			return ConnectionCheck.failure("Die vollständige CalDAV-Kalender-URL fehlt.");

		Request request = new Request.Builder()
			.url(settings.getCalendarUrl())
			.header("Authorization", Credentials.basic(
				settings.getCalendarUsername(), settings.getCalendarPassword()))
			.header("Depth", "0")
			.method("PROPFIND", RequestBody.create(CAPABILITY_BODY, XML))
			.build();

		try (Response response = httpClient.newCall(request).execute())
		{
			int status = response.code();
			String body = response.body() == null ? "" : response.body().string();
			// Any 2xx status, including 207 Multi-Status, counts as reachable. 401 and 403 get
			// their own message, other codes ask the user to check the URL, and the status is kept
			// in the check.
			if (status < 200 || status >= 300)
			{
				if (status == 401 || status == 403)
				{
					return ConnectionCheck.failure("CalDAV-Anmeldung abgelehnt.", status);
				}
				return ConnectionCheck.failure(
					"CalDAV antwortet mit HTTP " + status + ". Bitte Kalender-URL prüfen.",
					status);
			}

			// This is a pattern match on the raw body; the XML is not parsed. A property only counts
			// when it carries an href, so names listed as not found are ignored.
			boolean scheduling = SCHEDULING_HREF.matcher(body).find();
			String detail = scheduling
				? "CalDAV erreichbar; serverseitige Terminplanung erkannt."
				: "CalDAV erreichbar; Kalenderressource bestätigt.";
			return ConnectionCheck.success(detail, status);
		}
	}

	private static Properties mailProperties()
	{
		Properties properties = new Properties();
		// Only the imaps protocol is configured here, and the timeouts are in milliseconds.
		properties.put("mail.imaps.ssl.enable", "true");
		properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
		properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
		return properties;
	}

	/**
	 * Java requires the subclasses to be caught before Exception; each specific catch maps to a
	 * fixed message.
	 */
	private static ConnectionCheck checked(CheckedOperation operation)
	{
		try
		{
			return operation.run();
		}
		catch (AuthenticationFailedException e)
		{
			return ConnectionCheck.failure("Anmeldung abgelehnt. Benutzername und Passwort prüfen.");
		}
		catch (SocketTimeoutException e)
		{
			return ConnectionCheck.failure("Zeitüberschreitung beim Verbindungsaufbau.");
		}
		catch (SSLHandshakeException e)
		{
			return ConnectionCheck.failure("Die TLS-Verbindung konnte nicht sicher aufgebaut werden.");
		}
		catch (Exception exception)
		{
			return ConnectionCheck.failure(publicMessage(exception));
		}
	}

	private static String publicMessage(Exception exception)
	{
		String message = exception.getMessage();
		if (message == null || message.isBlank())
			message = exception.getClass().getSimpleName();
		// Mask password parameters before the message is shown.
		message = message.replaceAll("(?i)(password|passwort)=[^&\\s]+", "$1=***");
		// A 200-character message is cut to its first 180 characters plus an ellipsis, 181
		// characters in all.
		return message.length() <= 180 ? message : message.substring(0, 180) + "…";
	}

	private static void closeQuietly(Store store)
	{
		try
		{
			// Only a connected store is closed, so a store whose connect failed is left alone.
			if (store != null && store.isConnected())
				store.close();
		}
		catch (Exception ignored) {}
	}

	private static void closeQuietly(Transport transport)
	{
		try
		{
			if (transport != null && transport.isConnected())
				transport.close();
		}
		catch (Exception ignored) {}
	}

	@FunctionalInterface
	private interface CheckedOperation
	{
		ConnectionCheck run() throws Exception;
	}
}
