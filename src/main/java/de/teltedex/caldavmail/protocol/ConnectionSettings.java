/*
 * Holds the immutable, validated settings for one mail account with an optional CalDAV calendar.
 * The public constructors chain down to the private one, and each fills defaults for the values it
 * omits. The googleMail and microsoftMail factories instead fix hosts, ports and TLS modes, take
 * an AccessTokenSource and leave the password empty. The private constructor trims and checks
 * every input and derives the login name and calendar credentials from the mail values when those
 * are blank. Package code then reads usesOAuth, the STARTTLS predicates and mailCredential to
 * decide how to connect and which secret to send.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ConnectionSettings
{
	private final String emailAddress;
	private final String username;
	/**
	 * Non-null only for instances built by googleMail or microsoftMail; its presence alone
	 * switches the instance to token-based login.
	 */
	private final AccessTokenSource accessTokenSource;
	/**
	 * Empty whenever a token source is set; otherwise trimmed and never empty.
	 */
	private final String password;
	private final String imapHost;
	private final int imapPort;
	private final String smtpHost;
	private final int smtpPort;
	private final MailTlsMode imapTlsMode;
	private final MailTlsMode smtpTlsMode;
	private final String calendarUrl;
	private final String calendarUsername;
	private final String calendarPassword;
	/**
	 * Immutable copy that maps a folder role to a server folder name, checked in the constructor.
	 */
	private final Map<MailboxRole, String> mailboxOverrides;

	public ConnectionSettings(
		String emailAddress,
		String username,
		String password,
		String imapHost,
		int imapPort,
		String smtpHost,
		int smtpPort,
		String calendarUrl
	)
	{
		// Blank calendar credentials make the private constructor reuse the mail username and
		// password.
		this(emailAddress, username, password, imapHost, imapPort, smtpHost, smtpPort, calendarUrl, "", "");
	}

	public ConnectionSettings(
		String emailAddress,
		String username,
		String password,
		String imapHost,
		int imapPort,
		String smtpHost,
		int smtpPort,
		String calendarUrl,
		String calendarUsername,
		String calendarPassword
	)
	{
		this(emailAddress, username, password, imapHost, imapPort, smtpHost, smtpPort,
			calendarUrl, calendarUsername, calendarPassword, Map.of());
	}

	public ConnectionSettings(String emailAddress,
		String username,
		String password,
		String imapHost,
		int imapPort,
		String smtpHost,
		int smtpPort,
		String calendarUrl,
		String calendarUsername,
		String calendarPassword,
		Map<MailboxRole, String> mailboxOverrides)
	{
		// DEFAULT never turns on IMAP STARTTLS, and for SMTP it leaves the choice to
		// usesSmtpStartTls.
		this(emailAddress, username, password, imapHost, imapPort, smtpHost, smtpPort, calendarUrl,
			calendarUsername, calendarPassword, mailboxOverrides, MailTlsMode.DEFAULT, MailTlsMode.DEFAULT);
	}

	public ConnectionSettings(String emailAddress,
		String username,
		String password,
		String imapHost,
		int imapPort,
		String smtpHost,
		int smtpPort,
		String calendarUrl,
		String calendarUsername,
		String calendarPassword,
		Map<MailboxRole, String> mailboxOverrides,
		MailTlsMode imapTlsMode,
		MailTlsMode smtpTlsMode)
	{
		this(emailAddress, username, password, imapHost, imapPort, smtpHost, smtpPort, calendarUrl,
			calendarUsername, calendarPassword, mailboxOverrides, imapTlsMode, smtpTlsMode, null);
	}

	/**
	 * The setting that points Google's and Microsoft's mail hosts at a mail server on this machine
	 * (GreenMail, from the tests and the start command), as morga.cloudApiUrl does for the cloud:
	 * the system property morga.providerMailServer, "host:imapPort:smtpPort". Unset, the
	 * providers' own hosts stay; the sign-in and its token are the provider's either way.
	 */
	private static String[] providerMailServer()
	{
		// An unset property splits to one empty part, so anything but exactly three
		// colon-separated parts, for example "localhost:3143:3025", is ignored; the port parts are
		// later parsed with Integer.parseInt, which throws NumberFormatException for non-numeric
		// text.
		String[] parts = System.getProperty("morga.providerMailServer", "").split(":");
		return parts.length == 3 ? parts : null;
	}

	/**
	 * Passing "" as password is accepted only because the token source is non-null, which makes
	 * usesOAuth() true; a null source throws NullPointerException. IMAP uses 993 and SMTP uses
	 * 465, both with implicit TLS (the providerMailServer setting's ports where it is set).
	 */
	public static ConnectionSettings googleMail(String emailAddress,
		String username,
		Map<MailboxRole, String> mailboxOverrides,
		String calendarUrl,
		String calendarUsername,
		String calendarPassword,
		AccessTokenSource accessTokenSource)
	{
		String[] local = providerMailServer();
		return new ConnectionSettings(emailAddress, username, "", local != null ? local[0] : "imap.gmail.com",
			local != null ? Integer.parseInt(local[1]) : 993, local != null ? local[0] : "smtp.gmail.com",
			local != null ? Integer.parseInt(local[2]) : 465, calendarUrl, calendarUsername, calendarPassword,
			mailboxOverrides, MailTlsMode.TLS, MailTlsMode.TLS, Objects.requireNonNull(accessTokenSource));
	}

	public static ConnectionSettings microsoftMail(String emailAddress,
		String username,
		boolean personalAccount,
		Map<MailboxRole, String> mailboxOverrides,
		AccessTokenSource accessTokenSource)
	{
		// Without calendar values the calendar URL stays empty, so testCalDav reports it as
		// missing.
		return microsoftMail(emailAddress, username, personalAccount, mailboxOverrides, "", "", "",
			accessTokenSource);
	}

	public static ConnectionSettings microsoftMail(String emailAddress,
		String username,
		boolean personalAccount,
		Map<MailboxRole, String> mailboxOverrides,
		String calendarUrl,
		String calendarUsername,
		String calendarPassword,
		AccessTokenSource accessTokenSource)
	{
		String[] local = providerMailServer();
		// IMAP keeps 993 with TLS, while SMTP uses 587 with STARTTLS; personalAccount changes only
		// the SMTP host, and the providerMailServer setting replaces both hosts and both ports.
		return new ConnectionSettings(emailAddress, username, "",
			local != null ? local[0] : "outlook.office365.com", local != null ? Integer.parseInt(local[1]) : 993,
			local != null ? local[0] : personalAccount ? "smtp-mail.outlook.com" : "smtp.office365.com",
			local != null ? Integer.parseInt(local[2]) : 587,
			calendarUrl, calendarUsername, calendarPassword, mailboxOverrides,
			MailTlsMode.TLS, MailTlsMode.STARTTLS, Objects.requireNonNull(accessTokenSource));
	}

	private ConnectionSettings(String emailAddress,
		String username,
		String password,
		String imapHost,
		int imapPort,
		String smtpHost,
		int smtpPort,
		String calendarUrl,
		String calendarUsername,
		String calendarPassword,
		Map<MailboxRole, String> mailboxOverrides,
		MailTlsMode imapTlsMode,
		MailTlsMode smtpTlsMode,
		AccessTokenSource accessTokenSource)
	{
		this.emailAddress = required(emailAddress, "E-Mail-Adresse");
		// A blank login name falls back to the already trimmed e-mail address.
		this.username = defaultIfBlank(username, this.emailAddress);
		// Must be assigned before password, because usesOAuth reads this field; with a token
		// source any given password is discarded.
		this.accessTokenSource = accessTokenSource;
		this.password = usesOAuth() ? "" : required(password, "Passwort");
		// Blank hosts fall back to fixed defaults, and ports outside 1 to 65535 throw.
		this.imapHost = defaultIfBlank(imapHost, "imap.strato.de");
		this.imapPort = validPort(imapPort, "IMAP-Port");
		this.smtpHost = defaultIfBlank(smtpHost, "smtp.strato.de");
		this.smtpPort = validPort(smtpPort, "SMTP-Port");
		this.imapTlsMode = Objects.requireNonNull(imapTlsMode);
		this.smtpTlsMode = Objects.requireNonNull(smtpTlsMode);
		this.calendarUrl = normalizeCalendarUrl(calendarUrl);
		// These read this.username and this.password, so they must stay after those assignments;
		// under OAuth a blank calendar password therefore becomes empty.
		this.calendarUsername = defaultIfBlank(calendarUsername, this.username);
		this.calendarPassword = defaultIfBlank(calendarPassword, this.password);
		// Map.copyOf rejects a null map, key or value with NullPointerException before the checks
		// below run.
		this.mailboxOverrides = Map.copyOf(mailboxOverrides);
		// Rejects CUSTOM and ARCHIVE roles, blank folder names, any role other than INBOX mapped
		// to "INBOX" in any case, and two roles sharing one folder name; two roles mapped to the
		// same name give a distinct count of 1 against a size of 2. The distinct check is
		// case-sensitive, so "Sent" and "sent" both pass.
		if (this.mailboxOverrides.entrySet().stream().anyMatch(entry ->
			entry.getKey() == MailboxRole.CUSTOM
			|| entry.getKey() == MailboxRole.ARCHIVE
			|| entry.getValue().isBlank()
			|| entry.getKey() != MailboxRole.INBOX
			&& "INBOX".equalsIgnoreCase(entry.getValue()))
			|| this.mailboxOverrides.values().stream().distinct().count() != this.mailboxOverrides.size())
			throw new IllegalArgumentException("Ungültige IMAP-Ordnerzuordnung.");
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public String getImapHost()
	{
		return imapHost;
	}

	public int getImapPort()
	{
		return imapPort;
	}

	public String getSmtpHost()
	{
		return smtpHost;
	}

	public int getSmtpPort()
	{
		return smtpPort;
	}

	public String getCalendarUrl()
	{
		return calendarUrl;
	}

	public String getCalendarUsername()
	{
		return calendarUsername;
	}

	public String getCalendarPassword()
	{
		return calendarPassword;
	}

	public Map<MailboxRole, String> getMailboxOverrides()
	{
		return mailboxOverrides;
	}

	public String getInboxFolder()
	{
		// Without an INBOX override, the literal INBOX folder name is used.
		return mailboxOverrides.getOrDefault(MailboxRole.INBOX, "INBOX");
	}

	boolean usesOAuth()
	{
		return accessTokenSource != null;
	}

	boolean usesImapStartTls()
	{
		return imapTlsMode == MailTlsMode.STARTTLS;
	}

	boolean usesSmtpStartTls()
	{
		// Explicit STARTTLS always wins. Under DEFAULT, STARTTLS is used only for one fixed host
		// on port 587, matched case-insensitively with or without a trailing dot, so DEFAULT on
		// port 587 with any other host returns false.
		return smtpTlsMode == MailTlsMode.STARTTLS
			|| smtpTlsMode == MailTlsMode.DEFAULT
			&& smtpPort == 587
			&& ("smtp.mail.me.com".equalsIgnoreCase(smtpHost)
			|| "smtp.mail.me.com.".equalsIgnoreCase(smtpHost));
	}

	/**
	 * Returns the stored password for password accounts; for token accounts it asks the source on
	 * every call, so each connection gets a current token.
	 */
	String mailCredential() throws MessagingException
	{
		if (!usesOAuth())
			return password;

		String token;
		try
		{
			token = accessTokenSource.accessToken();
		}
		catch (IOException failure)
		{
			throw new MessagingException("Microsoft-Anmeldung konnte nicht erneuert werden.", failure);
		}
		// A token must be non-blank and contain only visible ASCII characters (codes 33 to 126);
		// because the value is not trimmed, a space or line break anywhere fails, even at the
		// ends.
		if (token == null || token.isBlank() || token.chars().anyMatch(character -> character <= 32 || character >= 127))
			throw new MessagingException("Microsoft-Anmeldung hat kein gültiges Zugriffstoken geliefert.");
		return token;
	}

	@Override
	public String toString()
	{
		// Leaves out the password, the calendar password and the token source, so printing an
		// instance shows no secrets.
		return "ConnectionSettings{" +
			"emailAddress='" + emailAddress + '\'' +
			", username='" + username + '\'' +
			", imapHost='" + imapHost + '\'' +
			", imapPort=" + imapPort +
			", smtpHost='" + smtpHost + '\'' +
			", smtpPort=" + smtpPort +
			", calendarUrl='" + calendarUrl + '\'' +
			", calendarUsername='" + calendarUsername + '\'' +
			'}';
	}

	private static String normalizeCalendarUrl(String value)
	{
		String normalized = value == null ? "" : value.trim();
		if (normalized.isEmpty())
			return "";
		// The scheme check ignores case, and a missing trailing slash is appended, so both
		// spellings of the same URL normalize to one value.
		if (!normalized.toLowerCase(Locale.ROOT).startsWith("https://"))
			throw new IllegalArgumentException("Die CalDAV-URL muss mit https:// beginnen.");
		return normalized.endsWith("/") ? normalized : normalized + "/";
	}

	private static String required(String value, String label)
	{
		// Null counts as empty; the result is trimmed, and the label names the field in the German
		// error message.
		String normalized = Objects.requireNonNullElse(value, "").trim();
		if (normalized.isEmpty())
			throw new IllegalArgumentException(label + " fehlt.");
		return normalized;
	}

	private static String defaultIfBlank(String value, String fallback)
	{
		String normalized = Objects.requireNonNullElse(value, "").trim();
		return normalized.isEmpty() ? fallback : normalized;
	}

	@FunctionalInterface
	public interface AccessTokenSource
	{
		/**
		 * Called once per mailCredential call, where an IOException becomes a MessagingException.
		 */
		String accessToken() throws IOException;
	}

	private static int validPort(int value, String label)
	{
		// Both 1 and 65535 are accepted, while 0 and negative values throw.
		if (value < 1 || value > 65535)
			throw new IllegalArgumentException(label + " ist ungültig.");
		return value;
	}
}
