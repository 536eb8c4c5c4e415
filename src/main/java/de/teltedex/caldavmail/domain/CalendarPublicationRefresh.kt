/*
 * Republishes a team calendar source's event snapshot to its existing cloud publication for one
 * account. Morga local sources refresh directly; other sources refresh only when publication
 * preferences enable them for this account and source.
 */
package de.teltedex.caldavmail.domain

internal class CalendarPublicationRefresh(
	private val accountId: String,
	private val controller: MorgaCloudController,
	private val source: TeamCalendarPublicationSource
) {
	suspend operator fun invoke(session: MorgaCloudSession, key: String) {
		if (session.userId != accountId) return
		val target = controller.findCalendarPublication(
			session,
			key,
			source.id,
			source.deviceScoped
		)
		// Revision 0 stops here, before any snapshot is loaded or published.
		if (target.revision == 0L) return
		val events = source.loadSnapshot()
		if (isMorgaLocalCalendarSource(source.id)) {
			refresh(controller, accountId, session, key, target, source, events)
			return
		}
		val preferences = calendarPublicationPreferences
		preferences.ifEnabled(accountId, source.id) {
			refresh(controller, accountId, session, key, target, source, events)
		}
	}

	private suspend fun refresh(
		controller: MorgaCloudController,
		accountId: String,
		session: MorgaCloudSession,
		key: String,
		target: CalendarPublicationTarget,
		source: TeamCalendarPublicationSource,
		events: List<CalendarEvent>
	) {
		val current = controller.sessionStore.load()
		// Checks the stored session again, since it can change during the earlier suspending
		// calls; a null session or another user skips publishing.
		if (current?.userId != accountId) return
		controller.service.publishExistingCalendar(
			session,
			key,
			target,
			source.name,
			events,
			source.separate,
			controller.publicationSourceOrigin(session, source.id)
		)
	}
}
