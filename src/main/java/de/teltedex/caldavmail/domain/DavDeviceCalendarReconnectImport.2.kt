/*
 * Checks and observes administration pull-upsert operations that import one calendar resource
 * during a reconnect review. Payloads that carry a pending restore are handed to the restore
 * functions. Otherwise the start check repeats the structural check and then adds guards on the
 * binding's phase, generation, seed, versions and duplicates. Observation matches the written rows
 * to the projection, lays the target values over them and passes the result to canonical baseline
 * verification.
 */
package de.teltedex.caldavmail.domain

/**
 * A failed require, an undecodable payload, or a review parent that is missing or not unique
 * throws here, and runCatching turns that into false.
 */
fun davCalendarReconnectImportOperation(binding:DavDeviceBinding,operation:DavDeviceOperation):Boolean=runCatching{
require(operation.kind==DavDeviceOperationKind.PULL_UPSERT&&operation.origin==DavDeviceOperationOrigin.ADMINISTRATION)
val p=DavDeviceCalendarWritePayload.decode(operation.payloadReference)
if(p.pendingRestore!=null)davCalendarImportRestoreOperation(binding,operation)else{
val parent=binding.operations.single{it.id==p.reviewParentId}
require(p.source==binding.source&&operation.entityKey==davCalendarResourceKey(p.resourceId)&&isCalendarConnectionReview(parent)&&
parent.generation==operation.generation&&
DavDeviceCalendarDirectionPayload.decode(parent.payloadReference).source==binding.source); true}}.getOrDefault(false)

fun davCalendarReconnectImportCanStart(binding:DavDeviceBinding,operation:DavDeviceOperation):Boolean=runCatching{
val p=DavDeviceCalendarWritePayload.decode(operation.payloadReference)
if(p.pendingRestore!=null)davCalendarImportRestoreCanStart(binding,operation)
else{
// The structural check returns false rather than throwing, so require is what makes its failure
// reject the start.
require(davCalendarReconnectImportOperation(binding,operation))
require(binding.phase==DavDevicePhase.SWITCHING&&binding.generation==operation.generation&&
calendarConnectionReview(binding)?.id==p.reviewParentId&&binding.initialSeedComplete&&
calendarMailEtagIdentity(operation.expectedRemoteVersion)!=null&&operation.expectedProviderVersion.isNotBlank())
// Identities are scoped to the binding's collection, so a resource already mapped or kept there
// blocks the import.
val member=davDeviceCalendarMemberIdentity(binding.source.collectionId,p.resourceId)
require(binding.mappings.none{davDeviceCalendarMemberIdentity(binding.source.collectionId,it.resourceId)==member}&&
binding.calendarKeeps.none{davDeviceCalendarMemberIdentity(binding.source.collectionId,it.snapshot.resourceId)==member})
// Only one prepared or dispatching operation may exist per entity key, not counting this one.
require(binding.operations.none{other->other.id!=operation.id&&other.entityKey==operation.entityKey&&
other.state in setOf(DavDeviceOperationState.PREPARED,DavDeviceOperationState.DISPATCHING)})
true}}.getOrDefault(false)

/**
 * Event ids are compared as strings against ownIds.
 */
fun davCalendarNativeUidConflict(inventory:DavDeviceCalendarInventory,uid:String,ownIds:Set<String>):Boolean=
inventory.events.any{!ownIds.contains(it.id.toString())&&it.get("uid2445")==uid}

// Checks that the rows written for a reconnect import match the projection; the result keeps the original inventory.
fun observeDavCalendarReconnectImport(
    binding:DavDeviceBinding,
    operation:DavDeviceOperation,
    projection:DavDeviceCalendarProjection,
    inventory:DavDeviceCalendarInventory
):DavDeviceCalendarWrittenResource?{
if(!davCalendarReconnectImportOperation(binding,operation))return null
val setup=validateDavCalendarCapabilities(binding,inventory.calendar,projection)
val syncIds=projection.events.associate{it.entityKey to davCalendarSyncId(binding.id,projection.resourceId,it.entityKey)}
val resourceKey=davCalendarResourceKey(projection.resourceId)
// A row matches either by binding id plus resource key or by an expected sync id, and the count
// below must equal the number of projection events.
val rows=inventory.events.filter{it.get("sync_data1")==binding.id&&it.get("sync_data2")==resourceKey||it.get("_sync_id")in syncIds.values}
if(rows.size!=projection.events.size)return null
// Nothing catches exceptions here, so a projection with zero or several masters throws instead of
// returning null.
val master=projection.events.single{it.originalStart==null}
val masterRow=rows.singleOrNull{it.get("_sync_id")==syncIds.getValue(master.entityKey)}?:return null
val canonical=linkedMapOf<Long,DavDeviceCalendarRow>()
projection.events.forEach{event->
val row=rows.singleOrNull{it.get("_sync_id")==syncIds.getValue(event.entityKey)}?:return null
// For a master row with id 7, every exception's target gets original_id "7", while the master gets
// null for both original fields.
val target=davCalendarWriteValues(binding,operation,projection,event,setup.owner(binding))+
mapOf("_id" to row.id.toString(),"original_id" to if(event.originalStart==null)null else masterRow.id.toString(),
"original_sync_id" to if(event.originalStart==null)null else syncIds.getValue(master.entityKey))
if(row.get("sync_data3")!=operation.id||row.get("dirty")!in setOf("0","1")||row.get("deleted") !in setOf("0","1")||
row.get("lastSynced")!="0")return null
if(davCalendarNativeIdentityFields.any{target.containsKey(it)&&row.get(it)!=target[it]})return null
// A clean row must already hold every target value.
if(row.get("dirty")=="0"&&target.any{(column,value)->row.get(column)!=value})return null
canonical[row.id]=DavDeviceCalendarRow.of(row.values+target)}
// Rows are replaced by id, and events that were not matched pass through unchanged.
val sourceView=DavDeviceCalendarInventory.create(binding,inventory.calendar,inventory.events.map{canonical[it.id]?:it},
inventory.attendees,inventory.reminders,inventory.extendedProperties)
val proven=observeDavCalendarCanonicalBaseline(binding,operation.id,projection,sourceView)?:return null
return DavDeviceCalendarWrittenResource(proven.resourceId,proven.mappings,inventory)}
