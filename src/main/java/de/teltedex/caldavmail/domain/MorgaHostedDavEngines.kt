/*
 * Builds the sync engines for hosted DAV collections bound to one session, and routes the recovery
 * of journaled operations back to them. Each factory first validates the requested collection
 * through target. It then gives the engine the shared session, key and service, a begin hook that
 * opens a durability record in the journal, and a recover hook. Calendar and team-calendar engines
 * get a guard that also re-checks the calendar format permission, so a revoked permission stops
 * work at the next guard call. Recovery reads pending operations from a collection's journal,
 * queries their status over HTTP and finishes each through the engine that owns its collection and
 * epoch.
 */
package de.teltedex.caldavmail.domain

class MorgaHostedDavEngines(
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val inventory: MorgaOwnedInventory,
    private val journal: MorgaDavOperationStore,
    private val addressBooks: () -> AddressBookRepository,
    private val calendars: () -> CalendarEventStore,
    private val originalsEnabled: () -> Boolean,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit,
) {
    /**
     * Shared client on the plain session guard; contact resources and recovery status queries use
     * it, while calendar engines build their own client with the stricter guard.
     */
    private val http = MorgaHostedDavHttp(service, session, guard)

    val userId: String get() = session.userId
    /**
     * A getter, so it is recomputed on each read against the session's current account plan.
     */
    val selectedCollections: List<MorgaOwnedCollection>
        get() = inventory.collections.filter { it.isHostedDavAvailable(session.accountPlan) }

    suspend fun requireCurrent() = guard()
    /**
     * The (id, keyEpoch) pairs of currently available collections are what journaled operations
     * are checked against.
     */
    suspend fun recoverUnavailableOperations() =
        retireUnavailableHostedDavOperations(
            session.userId,
            journal,
            selectedCollections.map { it.id to it.keyEpoch }.toSet(),
            http,
            guard,
        )

    /**
     * single throws when no collection or more than one matches id and epoch. The team flag must
     * agree with whether teamCalendarId is set, so a team calendar cannot be opened as a personal
     * one or the other way round.
     */
    private fun target(id: String, epoch: Long, kind: String, team: Boolean = false): MorgaOwnedCollection {
        val collection = inventory.collections.single { it.id == id && it.keyEpoch == epoch }
        require(inventory.version == 1 && collection.kind == kind && collection.origin == "morga" && !collection.deleted && collection.davEnabled)
        require((collection.teamCalendarId != null) == team) { "Der Kalender ben\u00f6tigt seinen zugeordneten DAV-Abgleich." }
        return collection
    }

    fun contacts(id: String, epoch: Long): MorgaHostedDavContacts {
        val target = target(id, epoch, "addressbook")
        val repository = addressBooks()
        // The address book repository must be scoped to the session user before it is handed to
        // the engine.
        require(repository.scope == session.userId)
        return MorgaHostedDavContacts(
            target,
            session,
            key,
            service,
            MorgaHostedDavResources(http, id, epoch),
            repository,
            { begin(it, guard) },
            { finish -> recover(target, finish) },
            commit,
            guard,
        )
    }

    fun calendars(id: String, epoch: Long): MorgaHostedDavCalendars {
        val target = target(id, epoch, "calendar")
        check(originalsEnabled()) { "Der Kalender-DAV-Abgleich ben\u00f6tigt die Freigabe des vollst\u00e4ndigen Kalenderformats." }
        // Only the encrypted store implementation is accepted; any other store fails here.
        val events = calendars() as? EncryptedCalendarEventStore ?: error("Der vollst\u00e4ndige Kalenderspeicher ist nicht verf\u00fcgbar.")
        // Re-checks the calendar format permission after every session guard.
        val calendarGuard: suspend () -> Unit = {
            guard()
            check(originalsEnabled()) { "Die Kalenderformat-Freigabe hat sich ge\u00e4ndert." }
        }
        // The resources get their own HTTP client built on calendarGuard, so every request also
        // re-checks the format permission.
        return MorgaHostedDavCalendars(
            target,
            session,
            key,
            service,
            MorgaHostedDavResources(MorgaHostedDavHttp(service, session, calendarGuard), id, epoch),
            events,
            { begin(it, calendarGuard) },
            { finish -> recover(target, finish) },
            commit,
            calendarGuard,
        )
    }

    /**
     * Opens the record in the journal slice for the operation's collection and epoch and calls
     * begin before returning, so callers always receive an already started record.
     */
    private suspend fun begin(pending: MorgaDavPendingOperation, actorGuard: suspend () -> Unit): MorgaHostedDavDurability =
        MorgaHostedDavDurability(session.userId, pending, journal.forCollection(pending.collectionId, pending.epoch), service::plaintextHash, actorGuard).also { it.begin() }

    fun teamCalendars(id: String, epoch: Long): MorgaHostedDavTeamCalendars {
        val target = target(id, epoch, "calendar", true)
        check(originalsEnabled()) { "Der Team-DAV-Abgleich ben\u00f6tigt das vollst\u00e4ndige Kalenderformat." }
        val events = calendars() as? EncryptedCalendarEventStore ?: error("Der vollst\u00e4ndige Kalenderspeicher fehlt.")
        // Re-checks the calendar format permission after every session guard.
        val calendarGuard: suspend () -> Unit = {
            guard()
            check(originalsEnabled()) { "Die Kalenderformat-Freigabe hat sich ge\u00e4ndert." }
        }
        // Unlike the personal engines, this one gets only the original documents of the event
        // store and no resources or commit hook.
        return MorgaHostedDavTeamCalendars(
            target,
            session,
            key,
            service,
            events.originalDocuments,
            { begin(it, calendarGuard) },
            { finish ->
                recoverHostedDavOperation(
                    session.userId,
                    journal.forCollection(id, epoch),
                    calendarGuard,
                    { pending, seal -> MorgaHostedDavOperations(http, pending.collectionId, pending.epoch).recoveryStatus(pending, seal) },
                    ::finishPersonal,
                    { pending, receipt ->
                        if (pending.collectionId == id && pending.epoch == epoch) {
                            // Operations of this team collection finish directly.
                            finish(pending, receipt)
                        } else {
                            // Other team operations get a freshly built engine, which runs target
                            // validation again for their collection and epoch.
                            teamCalendars(pending.collectionId, pending.epoch).finishRecovered(pending, receipt)
                        }
                    },
                )
            },
            calendarGuard,
        )
    }

    /**
     * Rebuilds the engine matching the collection's kind, so the checks in contacts or calendars
     * run again before the operation is finished. An operation with a team set fails the require,
     * and an unknown kind throws.
     */
    internal suspend fun finishPersonal(pending: MorgaDavPendingOperation, receipt: MorgaDavOperationReceipt) {
        require(pending.team == null)
        val collection = inventory.collections.single { it.id == pending.collectionId && it.keyEpoch == pending.epoch }
        when (collection.kind) {
            "calendar" -> calendars(pending.collectionId, pending.epoch)
                .finishRecovered(pending, receipt)
            "addressbook" -> contacts(pending.collectionId, pending.epoch)
                .finishRecovered(pending, receipt)
            else -> error("Unbekannte DAV-Sammlung im Wiederanlauf.")
        }
    }

    private suspend fun recover(target: MorgaOwnedCollection, finish: suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) {
        val userId = session.userId
        val store = journal.forCollection(target.id, target.keyEpoch)
        // Calendar recovery re-checks the calendar format permission after every session guard.
        val recoveryGuard: suspend () -> Unit = if (target.kind == "calendar") {
            {
                guard()
                check(originalsEnabled()) { "Die Kalenderformat-Freigabe hat sich ge\u00e4ndert." }
            }
        } else {
            // Address books keep the plain session guard.
            guard
        }
        // Personal operations of the target collection go to finish, other personal ones to
        // finishPersonal, and team operations to a rebuilt team engine.
        recoverHostedDavOperation(
            userId,
            store,
            recoveryGuard,
            { pending, seal -> MorgaHostedDavOperations(http, pending.collectionId, pending.epoch).recoveryStatus(pending, seal) },
            { pending, receipt ->
                if (pending.collectionId == target.id && pending.epoch == target.keyEpoch) {
                    finish(pending, receipt)
                } else {
                    finishPersonal(pending, receipt)
                }
            },
            { pending, receipt ->
                teamCalendars(pending.collectionId, pending.epoch).finishRecovered(pending, receipt)
            },
        )
    }
}
