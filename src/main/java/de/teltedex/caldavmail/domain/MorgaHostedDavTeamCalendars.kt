package de.teltedex.caldavmail.domain

// A fresh pending target may take over the bindings of exactly one other, deleted resource
// whose live bindings all belong to the given family.
internal fun teamRebindSource(
    target: MorgaDavTeamResource,
    states: List<MorgaDavTeamResource>,
    familyIds: Set<String>,
    matchingTargets: Set<String>,
): MorgaDavTeamResource? {
    // Only a live, pending target with no bindings, which is the sole match, can take over
    // bindings.
    if (target.deleted || !target.pending || target.records.isNotEmpty() || familyIds.isEmpty() ||
        matchingTargets != setOf(target.uri)
    ) return null
    // Two or more candidates sharing family ids means no rebind at all.
    return states.singleOrNull { candidate ->
        candidate.uri != target.uri && candidate.records.any { binding -> binding.id in familyIds }
    }?.takeIf { old ->
        old.deleted && (old.pending || old.acceptedRevision == old.revision) &&
            old.records.any { row -> !row.deleted && row.id in familyIds } &&
            old.records.none { row -> !row.deleted && row.id !in familyIds }
    }
}
