/*
 * Keeps collection records and a sync cursor as one encoded text entry in SecureTextStorage, and
 * each operation reads and rewrites that whole snapshot. All operations run under one mutex, so
 * each read-modify-write starts from the state the previous one left. Local edits raise a record's
 * version and set dirty. Remote revisions arrive through receiveBatch, which records a conflict
 * when a dirty local copy differs from them. acknowledge and resolve later clear the dirty flag or
 * the conflict, and records are identified throughout by their type and id pair.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCollectionStore(
    private val storage: SecureTextStorage,
    private val key: String,
    private val onChanged: () -> Unit = {},
) : CollectionStore {
    // read and write do not lock; only public methods take this mutex. Kotlin's Mutex is not
    // reentrant, so a locked block calling another locking method of this class would suspend
    // forever.
    private val mutex = Mutex()
    // A missing storage entry yields an empty default snapshot instead of failing.
    private suspend fun read(): CollectionSnapshot =
        storage.read(key)?.let(CollectionCodec::decode) ?: CollectionSnapshot()
    private suspend fun write(value: CollectionSnapshot) {
        storage.write(key, CollectionCodec.encode(value))
        // The callback runs while the mutex is still held, after the encoded snapshot has been
        // stored.
        onChanged()
    }

    override suspend fun snapshot():CollectionSnapshot = mutex.withLock { read() }
    override suspend fun insertNew(records:List<CollectionRecord>) {
        insertNew { current ->
            val identities = records.map { it.type to it.id }.toSet()
            // A batch naming the same type and id twice, or naming one that already exists, throws
            // before anything is written.
            require(identities.size == records.size)
            require(current.none { it.type to it.id in identities })
            records
        }
    }
    // The builder sees the records under the lock, so its choice matches the state being extended;
    // an empty result writes nothing and skips onChanged.
    suspend fun insertNew(buildRecords:(List<CollectionRecord>)->List<CollectionRecord>):Int =
        mutex.withLock {
            val current = read()
            val records = buildRecords(current.records)
            if (records.isEmpty()) return@withLock records.size
            write(current.copy(records = current.records + records))
            records.size
        }
    suspend fun editBatch(
        unchangedDeletedPayload:((CollectionRecord, CollectionRecord)->Boolean)? = null,
        buildRecords:(List<CollectionRecord>)->List<CollectionRecord>,
    ) {
        mutex.withLock {
            val current = read()
            val records = buildRecords(current.records)
            if (records.isEmpty()) return@withLock
            val previous = current.records.associateBy { it.type to it.id }
            val edited = records.associateBy { it.type to it.id }
            require(records.size == edited.size)
            // An existing record may be edited only without a conflict. If both old and new are
            // deleted, both must also be disabled and the callback must confirm; otherwise require
            // aborts the whole batch unwritten.
            val changed = edited.map { (identity, record) ->
                val old = previous[identity]
                val preserved = old == null || (
                    old.conflict == null &&
                        (!old.deleted || !record.deleted ||
                            (!old.enabled && !record.enabled &&
                                unchangedDeletedPayload?.invoke(old, record) == true))
                    )
                require(preserved)
                // Only payload and deleted come from the built record; revision, enabled and
                // conflict stay as stored, and version goes up by one.
                if (old == null) record else old.copy(
                    payload = record.payload,
                    version = old.version + 1,
                    dirty = true,
                    deleted = record.deleted,
                )
            }
            // Edited records are removed and appended, so they move to the end of the list.
            write(current.copy(records = current.records.filterNot {
                it.type to it.id in edited
            } + changed))
        }
    }
    suspend fun markDeletedIfUnchanged(expected:CollectionRecord):Boolean =
        mutex.withLock {
            val current = read()
            // Whole-record equality acts as an optimistic check: any change since the caller read
            // expected, such as a version bump, makes this return false without writing.
            if (expected.deleted || expected.conflict != null ||
                expected !in current.records
            ) return@withLock false
            write(current.copy(records = current.records.map { old ->
                if (old == expected) old.copy(
                    version = old.version + 1,
                    dirty = true,
                    deleted = true,
                ) else old
            }))
            true
        }
    suspend fun replacePayloadIfUnchanged(expected:CollectionRecord, payload:String):Boolean =
        mutex.withLock {
            val current = read()
            // Same optimistic equality check as markDeletedIfUnchanged; only the payload is
            // replaced.
            if (expected.deleted || expected.conflict != null ||
                expected !in current.records
            ) return@withLock false
            write(current.copy(records = current.records.map { old ->
                if (old == expected) old.copy(
                    payload = payload,
                    version = old.version + 1,
                    dirty = true,
                ) else old
            }))
            true
        }
    override suspend fun edit(type:String,id:String,payload:String,deleted:Boolean):CollectionRecord =
        mutex.withLock { val s=read();val old=s.records.firstOrNull{it.type==type && it.id==id}
            // An existing record keeps its revision and is moved to the end of the list; a new one
            // gets the constructor defaults for all other fields.
            val next=if(old!=null)old.copy(payload=payload,version=old.version+1,dirty=true,deleted=deleted)
            else CollectionRecord(type=type,id=id,payload=payload,deleted=deleted)
            write(s.copy(records=s.records.filterNot{it.type==type&&it.id==id}+next)); next }
    override suspend fun enable(type:String,ids:Set<String>,enabled:Boolean) {
        // Only the enabled flag changes, with no version bump, and ids that are not stored are
        // ignored.
        mutex.withLock { val s=read();write(s.copy(records=s.records.map{if(it.type==type&&it.id in ids)it.copy(enabled=enabled)else it})) } }
    override suspend fun preserveConflict(type:String,id:String,payload:String):CollectionRecord =
        mutex.withLock { val s=read();val old=s.records.first{it.type==type&&it.id==id}
            val remote=old.conflict ?: CollectionRemote(old.revision,old.payload,old.deleted)
            val next=old.copy(payload=payload,version=old.version+1,dirty=true,deleted=false,conflict=remote)
            write(s.copy(records=s.records.map{if(it===old)next else it})); next }
    override suspend fun markDeleted(records:Set<Pair<String,String>>) {
        markDeletedMatching { records }
    }
    suspend fun markDeletedMatching(select:(List<CollectionRecord>)->Set<Pair<String,String>>?):Boolean =
        mutex.withLock {
            // A null selection returns false and an empty one true, neither writing; records
            // already deleted are skipped so their version is not raised again.
            val current=read();val records=select(current.records) ?: return@withLock false
            if(records.isEmpty())return@withLock true
            write(current.copy(records=current.records.map{
                if(!it.deleted&&(it.type to it.id)in records)it.copy(version=it.version+1,dirty=true,deleted=true)else it}))
            true
        }
    override suspend fun receive(type:String,id:String,remote:CollectionRemote) {
        receiveBatch(listOf(CollectionPageRecord(type,id,remote)))
    }
    internal suspend fun receiveBatch(
        values:List<CollectionPageRecord>,
        remoteChoices:Map<Pair<String,String>,Pair<Long,Long>> = emptyMap(),
        departures:List<CollectionDeparture> = emptyList(),
        belongsToScope:(CollectionRecord)->Boolean = { false },
        departureAcknowledgements:List<Pair<CollectionRecord,Long>> = emptyList(),
        discardedDepartures:Map<Pair<String,String>,CollectionRecord> = emptyMap(),
    ) {
        mutex.withLock { val s=read()
            val incomingIdentities=values.map{it.type to it.id}.toSet()
            require(incomingIdentities.size==values.size)
            val records=linkedMapOf<Pair<String,String>,CollectionRecord>()
            s.records.forEach{records[it.type to it.id]=it}
            val exits=departures.associateBy{it.type to it.id}
            require(exits.size==departures.size)
            // Every discarded departure is checked before any merge, so a stale local copy aborts
            // the call with nothing written.
            discardedDepartures.forEach{(identity,expected)->
                require(records[identity]==expected&&belongsToScope(expected)&&
                    exits[identity]?.let{ expected.canDiscardScopedDeparture(it)}==true) {
                    "Die lokale Fassung wurde inzwischen geändert. Bitte erneut vergleichen."
                }
            }
            values.forEach sync@{ (type,id,remote)->
                val old=records[type to id]
                // Stale remote data is skipped: with old.revision 5, remote revision 5 is ignored
                // and 6 is applied. Revisions older than a pending conflict's are skipped too.
                if(old!=null&&(remote.revision<=old.revision||remote.revision<(old.conflict?.revision?:0L)))
                    return@sync
                // The remote side counts as reviewed only if remoteChoices holds exactly this
                // local version and remote revision; a later local edit changes version and voids
                // the choice.
                val replaceReviewed=old!=null&&remoteChoices[type to id]==(old.version to remote.revision)
                val next=when{
                    old==null->CollectionRecord(
                        type=type,id=id,payload=remote.payload,revision=remote.revision,
                        dirty=false,deleted=remote.deleted,enabled=true,
                    )
                    // A dirty record keeps its local content and stores remote as the conflict
                    // when they differ. A remote deletion over a local deletion counts as
                    // agreement.
                    old.dirty&&!replaceReviewed&&(old.deleted!=remote.deleted||!remote.deleted&&old.payload!=remote.payload)->
                        old.copy(conflict=remote)
                    else->old.copy(
                        payload=if(remote.deleted)old.payload else remote.payload,
                        revision=remote.revision,dirty=false,deleted=remote.deleted,conflict=null,
                    )
                }
                // Removing before reinserting moves the record to the end of the LinkedHashMap
                // order.
                records.remove(type to id)
                records[type to id]=next
            }
            require(departures.map{it.type to it.id}.distinct().size==departures.size)
            val acknowledged=departureAcknowledgements
                .associateBy{it.first.type to it.first.id}
            require(acknowledged.size==departureAcknowledgements.size)
            departures.forEach{ exit->
                val identity=exit.type to exit.id
                // A departure needs a positive revision and must not also arrive in values.
                // Records that are absent or outside belongsToScope are left untouched.
                require(exit.revision>0L&&identity !in incomingIdentities)
                val current=records[identity]?:return@forEach
                if(!belongsToScope(current))return@forEach
                if(identity in discardedDepartures) {
                    records.remove(identity)
                    return@forEach
                }
                // An acknowledgement applies only if its confirmed revision lies in 1 until
                // exit.revision. The record stays dirty if its version moved past the sent one or
                // it holds a conflict.
                acknowledged[identity]
                    ?.takeIf{it.second in 1L..<exit.revision}
                    ?.let{ (sent,confirmed)->
                        val updated=if(current.revision<=confirmed) current.copy(
                            revision=confirmed,
                            dirty=current.version!=sent.version||current.conflict!=null,
                        ) else current
                        records[identity]=updated
                    }
                val updated=records[identity]!!
                // For example, with exit revision 10 a clean record at revision 7 is dropped,
                // while revision 0 or a dirty record is kept.
                if(!updated.dirty&&updated.conflict==null&&updated.revision in 1L..<exit.revision)
                    records.remove(identity)
            }
            val next=s.copy(records=records.values.toList())
            // Writes, and so onChanged, happen only when the merge changed something.
            if(next!=s)write(next)
        }
    }
    override suspend fun acknowledge(sent:CollectionRecord,revision:Long) {
        mutex.withLock { val s=read();write(s.copy(records=s.records.map{
            // An acknowledgement older than the stored revision is ignored; the record stays dirty
            // if edited after sending or if it holds a conflict.
            if(it.id==sent.id&&it.type==sent.type&&it.revision<=revision)
                it.copy(revision=revision,dirty=!(it.version==sent.version&&it.conflict==null))else it})) } }
    override suspend fun rewind() { mutex.withLock { val s=read();write(s.copy(cursor=0L)) } }
    override suspend fun advance(cursor:Long) { mutex.withLock { val s=read()
        // The cursor may not move backwards; rewind is the only way to reset it.
        require(cursor>=s.cursor);write(s.copy(cursor=cursor)) } }
    override suspend fun resolve(type:String,id:String,useRemote:Boolean) {
        mutex.withLock { val s=read();write(s.copy(records=s.records.map{old->
        val remote=old.conflict
        if(old.id!=id||old.type!=type||remote==null)return@map old
        // Choosing a deleted remote keeps the local payload but marks the record deleted.
        val payload=if(useRemote&&!remote.deleted)remote.payload else old.payload
        val deleted=if(useRemote)remote.deleted else old.deleted
        // Taking the remote revision means a later receive of that same revision is skipped.
        // Keeping the local side leaves the record dirty so it is sent again.
        old.copy(payload=payload,revision=remote.revision,version=old.version+1,
            dirty=!useRemote,deleted=deleted,conflict=null)})) } }
}
