package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars private constructor(
  private val collection: MorgaOwnedCollection,
  private val teamId: String,
  private val resources: MorgaHostedDavTeamResources
) {
  private lateinit var current: MorgaDavTeamSnapshot

  suspend fun reviewConflicts(): List<MorgaDavTeamConflict> {
    val conflicts = mutableListOf<MorgaDavTeamConflict>()
    val cohort = initialize()
    val states = resources.current(cohort.snapshot)
    for (state in states) if (state.pending) candidate(cohort, state, states).conflict?.let(conflicts::add)
    return conflicts
  }

  suspend fun resolve(reviewed: MorgaDavTeamConflict, choice: MorgaDavConflictResolution): MorgaDavTeamSyncResult {
    // Rejects conflicts from another collection, key epoch or team.
    require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch && reviewed.teamId == teamId)
    val cohort = initialize()
    val states = resources.current(cohort.snapshot)
    // Throws unless exactly one pending state has this URI.
    val state = states.single { it.uri == reviewed.uri && it.pending }
    val candidate = candidate(cohort, state, states)
    // The conflict is recomputed from current state; any difference from the reviewed one means
    // the versions changed since review.
    require(candidate.conflict == reviewed) { "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
    require(reviewed.reason != "uid_collision") { "Diese Termin-UID gehört bereits zu einer anderen DAV-Ressource." }
    receive(candidate, choice)
    return synchronize()
  }
}
