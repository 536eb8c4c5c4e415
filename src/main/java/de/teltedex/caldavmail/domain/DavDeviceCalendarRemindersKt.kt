/*
 * Turns device-calendar reminder rows into reminder edits and tracks which device reminder ids
 * belong to each kept event frame. prepareDavCalendarReminderEdit pairs an old row list with a new
 * one and emits minute-level changes. The capture, confirm and validate functions build per-event
 * identity strings (sorted encoded rows packed with CollectionFields), and each of them is checked
 * by validateDavCalendarReminderIdentities. prepareDavCalendarKeptReminderEdit takes such stored
 * identities, a baseline or the accepted frame, lines them up with the remote frame's reminders,
 * and feeds the result back into prepareDavCalendarReminderEdit.
 */
package de.teltedex.caldavmail.domain

val davCalendarEditableReminderFields = setOf("reminders", "hasAlarm")
private fun unsupported():Nothing=throw DavDeviceCalendarOriginalUpdateUnsupported("reminder_identity")
/**
 * Accepts only method 1 rows with a whole minute count of zero or more; a missing, unparsable or
 * negative value, or any other method, aborts the whole edit.
 */
private fun minute(row:DavDeviceCalendarRow):Int{val m=row.get("minutes")?.toIntOrNull();if(m==null||m<0||row.get("method")?.toIntOrNull()!=1)unsupported();return m}
/**
 * Pairs each old row with a new row, first by id, then by equal minutes, then by a single
 * leftover. For example, before [id1 10min, id2 30min] and after [id1 15min, id3 30min] gives id1
 * as (10, 15), and id2 paired with id3 at 30 with no change.
 */
fun prepareDavCalendarReminderEdit(before:List<DavDeviceCalendarRow>,after:List<DavDeviceCalendarRow>,copiedParents:Pair<String,String>?=null):DavCalendarReminderEdit{
    // Duplicate ids or duplicate minutes on either side would make the pairing ambiguous, so they
    // are rejected before anything is matched.
    if(before.map{it.id}.distinct().size!=before.size||after.map{it.id}.distinct().size!=after.size||before.map{minute(it)}.distinct().size!=before.size||after.map{minute(it)}.distinct().size!=after.size)unsupported()
    // A copy to another parent must move every row from the first event id to the second and reuse
    // none of the old ids; otherwise require throws.
    if(copiedParents!=null)require(copiedParents.first!=copiedParents.second&&before.all{it["event_id"]==copiedParents.first}&&after.all{it["event_id"]==copiedParents.second}&&before.none{old->after.any{it.id==old.id}})
    // Fields other than id, minutes and method must match for a rename pairing; event_id is
    // ignored only when the rows move between parents.
    fun opaque(r:DavDeviceCalendarRow)=r.values-setOf("_id","minutes","method")-if(copiedParents==null)emptySet()else setOf("event_id")
    val oldById=before.associateBy{it.id};val newById=after.associateBy{it.id};val added=after.filter{it.id !in oldById}.associateBy(::minute).toMutableMap()
    val targets=before.associate{it.id to newById[it.id]}.toMutableMap()
    // Rows kept by id may only change minutes/method; vanished rows are paired with an added row of the same minute
    before.forEach{old->val t=targets[old.id];if(t!=null&&(old.values-setOf("minutes","method"))!=(t.values-setOf("minutes","method")))unsupported();if(t==null){val byMinute=added.remove(minute(old));if(byMinute!=null){if(opaque(old)!=opaque(byMinute))unsupported();targets[old.id]=byMinute}}}
    // After minute matching, a lone vanished row and a lone added row are treated as one reminder
    // whose minutes changed. More than one on either side throws reminder_ambiguous. Vanished rows
    // with nothing left to pair with stay unpaired and become deletions.
    before.filter{targets[it.id]==null}.let{missing->if(missing.isNotEmpty()&&added.isNotEmpty()){if(missing.size!=1||added.size!=1)throw DavDeviceCalendarOriginalUpdateUnsupported("reminder_ambiguous");val from=missing.single();val to=added.values.single();if(opaque(from)!=opaque(to))unsupported();targets[from.id]=to;added.clear()}}
    // Old rows are sorted by id and emit (previous, new) only when deleted or retimed, then
    // unpaired new rows follow as (null, minutes). The second argument is the full set of new
    // minutes.
    return DavCalendarReminderEdit(before.sortedBy{it.id}.mapNotNull{old->val previous=minute(old);val minutes=targets[old.id]?.let{minute(it)};if(minutes==null||previous!=minutes)DavCalendarReminderChange(previous,minutes)else null}+added.values.sortedBy{it.id}.map{target->DavCalendarReminderChange(null,minute(target))},after.map(::minute).toSet())
}
/**
 * Unlike the edit path, bad rows here fail through require with IllegalArgumentException rather
 * than an unsupported-update error.
 */
fun davCalendarProjectedReminderMinutes(rows:List<Map<String,String?>>):Set<Int>{val minutes=rows.map{require(it["method"]?.toIntOrNull()==1);requireNotNull(it["minutes"]?.toIntOrNull()).also{m->require(m>=0)}}
require(minutes.distinct().size==minutes.size);return minutes.toSet()}
/**
 * Keeps this resource's mappings minus the removals, adds the new rows by their ids, and demands
 * that no entity key collides and that no two keys share a provider id.
 */
fun captureDavCalendarMappedFrames(binding:DavDeviceBinding,resource:String,inventory:DavDeviceCalendarInventory,additions:Map<String,DavDeviceCalendarRow> = emptyMap(),removals:Set<String> = emptySet()):Map<String,String>{val retained=binding.mappings.filter{it.resourceId==resource&&it.entityKey !in removals};require(additions.keys.none{k->retained.any{it.entityKey==k}})
val ids=retained.associate{it.entityKey to it.providerId}+additions.mapValues{it.value.id.toString()};require(ids.values.toSet().size==ids.size)
// getValue throws if the captured frames lack any requested provider id.
return captureDavCalendarCreateFrames(inventory,ids.values.toSet()).let{frames->ids.mapValues{frames.getValue(it.value)}}}
/**
 * Sent rows must carry exactly the projected minute set, one row per minute, so each sent row has
 * exactly one projected counterpart.
 */
fun confirmedDavCalendarReminderRows(sent:List<DavDeviceCalendarRow>,projected:List<Map<String,String>>):List<DavDeviceCalendarRow>{val minutes=davCalendarProjectedReminderMinutes(projected);require(sent.map{it["minutes"]?.toIntOrNull()}.toSet()==minutes&&sent.size==minutes.size)
// Projected values are added after the sent values, so they win on any shared key.
return sent.map{old->require(old["method"]?.toIntOrNull()==1);DavDeviceCalendarRow.of(old.values+projected.single{it["minutes"]?.toIntOrNull()==old["minutes"]?.toIntOrNull()})}}
/**
 * Re-encoding each decoded row must give back the exact input entry, so only canonical encodings
 * pass.
 */
fun decodeDavCalendarReminderIdentities(raw:String):List<DavDeviceCalendarRow>{require(raw.length<=32_000_000);val v=CollectionFields.decode(raw);require(v.size<100_000);return v.map{DavDeviceCalendarRow.of(decodeDavCalendarValues(it)).also{r->require(r.encode()==it)}}}
/**
 * Strips _id and event_id so that the comparison sees only reminder content.
 */
private fun reminderIdentityFrame(frame:DavDeviceCalendarKeptFrame,reminders:List<DavDeviceCalendarRow>)=DavDeviceCalendarKeptFrame(frame.values,frame.attendees,reminders.map{it.values-setOf("_id","event_id")},frame.properties)
fun validateDavCalendarReminderIdentities(snapshot:DavDeviceCalendarKeptSnapshot,identities:Map<String,String>){require(identities.keys.all{it in snapshot.localFrames}&&identities.values.sumOf{it.length.toLong()}<=32_000_000L)
// Row ids must be unique across all events, every row must point at its frame's _id, and together
// the rows must be equivalent to the frame's reminders.
val seen=HashSet<Long>();identities.forEach{(k,raw)->val f=decodeDavCalendarKeptFrame(snapshot.localFrames.getValue(k));val r=decodeDavCalendarReminderIdentities(raw);require(r.all{seen.add(it.id)&&it["event_id"]==f.values["_id"]});require(davCalendarKeptUnitEquivalent("reminders",f,reminderIdentityFrame(f,r)))}}
fun captureDavCalendarReminderIdentities(snapshot:DavDeviceCalendarKeptSnapshot,inventory:DavDeviceCalendarInventory):Map<String,String>{require(snapshot.bindingId==inventory.bindingId)
// Events whose inventory reminders no longer match the accepted frame get no entry at all.
val result=snapshot.localFrames.mapNotNull{(k,raw)->val f=decodeDavCalendarKeptFrame(raw);val rows=inventory.reminders.filter{it["event_id"]==f.values["_id"]};if(!davCalendarKeptUnitEquivalent("reminders",f,reminderIdentityFrame(f,rows)))null else k to CollectionFields.encode(*rows.sortedBy{it.id}.map(DavDeviceCalendarRow::encode).toTypedArray())}.toMap()
validateDavCalendarReminderIdentities(snapshot,result);return result}
fun confirmedDavCalendarKeptReminderIdentities(binding:DavDeviceBinding,step:DavDeviceCalendarKeptNativeStep,inventory:DavDeviceCalendarInventory):Map<String,String>{
    val accepted=step.acceptedSnapshot();val identities=captureDavCalendarReminderIdentities(accepted,inventory).toMutableMap()
    // single throws unless exactly one operation has the step id. Following pushes keep their
    // frames under the intent's oldFrames.
    if(!step.remoteOnly){val operation=binding.operations.single{it.id==step.stepId};val frames=if(operation.kind==DavDeviceOperationKind.PUSH_FOLLOWING)DavCalendarFollowingPayload.decode(operation.payloadReference).intent.oldFrames else DavDeviceCalendarPushPayload.decode(operation.payloadReference).nativeFrames
        // Only fills events that capture left out and that the accepted snapshot still holds.
        frames.forEach{(k,raw)->if(k !in identities&&k in accepted.localFrames){val f=decodeDavCalendarKeptFrame(accepted.localFrames.getValue(k));val b=DavDeviceCalendarNativeBaseline.decode(raw)
            // Sent reminder rows are only reused when the step left the reminders untouched
            if((k !in step.absent&&(step.before[k]==null||step.applied[k]==null||decodeDavCalendarKeptFrame(step.before.getValue(k)).reminders!=decodeDavCalendarKeptFrame(step.applied.getValue(k)).reminders))||!davCalendarKeptUnitEquivalent("reminders",f,reminderIdentityFrame(f,b.reminders)))return@forEach
            identities[k]=CollectionFields.encode(*b.reminders.sortedBy{it.id}.map(DavDeviceCalendarRow::encode).toTypedArray())}}
    }
    validateDavCalendarReminderIdentities(accepted,identities);return identities}
fun prepareDavCalendarKeptReminderEdit(binding:DavDeviceBinding,request:DavDeviceCalendarKeptRequest,key:String,inventory:DavDeviceCalendarInventory,remote:DavDeviceCalendarKeptFrame,nativeProviderId:String?=null):DavCalendarReminderEdit{
    fun unavailable():Nothing=throw DavDeviceCalendarOriginalUpdateUnsupported("reminder_identity")
    fun minuteOf(values:Map<String,String?>):Int{val m=values["minutes"]?.toIntOrNull();if(m==null||m<0||values["method"]?.toIntOrNull()!=1)unavailable();return m}
    val member=davCalendarKeptMembers(binding,request.snapshot).getValue(key);val providerId=nativeProviderId?:member.providerId;val accepted=decodeDavCalendarKeptFrame(request.snapshot.localFrames.getValue(key));val inventoryRows=inventory.reminders.filter{it["event_id"]==providerId}
    val baseline=member.common?.let{DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).reminders}.orEmpty()
    // Hands out the lowest reminder id not taken by baseline or inventory rows
    val allocated=(baseline+inventoryRows).mapTo(HashSet(),DavDeviceCalendarRow::id);var allocator=1L;fun allocate():Long{while(allocator in allocated)allocator++;return allocator.also{allocator++;allocated+=it}}
    // Prefers stored identities, then the baseline if it still matches. Otherwise it rebuilds rows
    // from the accepted reminders, reusing the id of the one inventory row with the same minute or
    // allocating a new id.
    val current=request.nativeReminderIds[key]?.let{decodeDavCalendarReminderIdentities(it)} ?: if(davCalendarKeptUnitEquivalent("reminders",accepted,reminderIdentityFrame(accepted,baseline)))baseline else accepted.reminders.map{value->val same=inventoryRows.singleOrNull{minuteOf(it.values)==minuteOf(value)};DavDeviceCalendarRow.of(value+mapOf("_id" to (same?.id?:allocate()).toString(),"event_id" to providerId))}
    if(current.map{minuteOf(it.values)}.toSet().size!=current.size)unavailable();val currentByMinute=current.associateBy{minuteOf(it.values)};val remoteMinutes=davCalendarProjectedReminderMinutes(remote.reminders)
    // Reminders present on only one side; when exactly one exists on each side they are treated as
    // the same reminder with changed minutes.
    val inventoryExtra=current.filter{minuteOf(it.values) !in remoteMinutes};val remoteExtra=remote.reminders.filter{minuteOf(it) !in currentByMinute}
    // Remote values overlay the matched row's fields, and event_id is then forced to the provider
    // id; unmatched remote reminders get fresh ids.
    val target=remote.reminders.map{value->val match=currentByMinute[minuteOf(value)]?:if(inventoryExtra.size==1&&remoteExtra.size==1)inventoryExtra.single() else null;DavDeviceCalendarRow.of((match?.values?:mapOf("_id" to allocate().toString()))+value+("event_id" to providerId))}
    // The built target rows go in as the before side and the current inventory rows as the after
    // side.
    return prepareDavCalendarReminderEdit(target,inventoryRows)
}
