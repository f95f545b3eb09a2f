/*
 * Packs many small records into each underlying store record, called a block, so several logical
 * ids share one store entry; with one record per block every public method falls through to
 * RecordStoreBase. Only one block is held in memory at a time. Reads and writes call loadBlock,
 * which flushes a dirty block before switching, and flush writes the block back along with the
 * record count kept in metadata. Logical ids start at 1, and getNextRecordID works out the next id
 * from the size of the last stored block.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public final class BlockRecordStore extends RecordStoreBase {
	/**
	 * Index of the block held in currentBlock; -1 after resetState means none is loaded, so the
	 * next loadBlock always reads or creates one.
	 */
	private int currentBlockIndex;
	private RecordBuffer currentBlock;
	/**
	 * How many logical records share one block. A value of 1 makes every public method delegate to
	 * the base class; the value is read from and written to metadata byte 6.
	 */
	private int recordsPerBlock = 1;
	/**
	 * Record count for the blocked layout, kept here because the base class only counts store
	 * records (blocks); it is saved in metadata at offset 8 with width 4.
	 */
	private int recordCount;
	/**
	 * Set when currentBlock differs from its stored copy; flush writes the block back only while
	 * this is set.
	 */
	private boolean blockDirty;

	public BlockRecordStore(MidletHost host, String name, byte nextRecordId) {
		super(host, name);
	}

	/**
	 * Drops the in-memory block without writing it, so a change that has not been flushed is not
	 * kept.
	 */
	protected final void resetState() {
		this.currentBlockIndex = -1;
		this.currentBlock = null;
		this.blockDirty = false;
		this.metadataDirty = false;
		this.recordCount = 0;
		super.resetState();
	}

	/**
	 * Adds recordsPerBlock as byte 6 on top of the base metadata and marks the metadata dirty so
	 * the next flush saves it.
	 */
	protected final int writeMetadata() {
		int i = super.writeMetadata();
		this.metadata[6] = (byte) this.recordsPerBlock;
		this.metadataDirty = true;
		return i;
	}

	protected final int readMetadata() {
		int i;
		// A base result of 0 forces one record per block. Otherwise byte 6 holds the block size,
		// and a 0 there is overwritten with the current value so it gets saved; for example, byte
		// 6 = 10 makes ids 1 to 10 share block 1.
		if ((i = super.readMetadata()) == 0) {
			this.recordsPerBlock = 1;
		} else {
			byte blockSize;
			if ((blockSize = this.metadata[6]) == 0) {
				this.metadata[6] = (byte) this.recordsPerBlock;
			} else {
				this.recordsPerBlock = blockSize;
			}
			this.recordCount = (int) LicenceManager.readLong(this.metadata, 8, 4);
		}
		return i;
	}

	/**
	 * A block whose store index equals the base's next record id has never been stored, so it is
	 * appended; any other block is overwritten in place. recordCount is written into the metadata
	 * before the base flush, so both are saved together.
	 */
	public final void flush() {
		if ((this.currentBlock != null) && (this.blockDirty)) {
			byte[] buffer;
			int count;
			try {
				count = (buffer = this.currentBlock.toByteArray()).length;
			} catch (RecordStoreException ex) {
				throw rethrowUnchecked(ex);
			}
			int storeIndex;
			if ((storeIndex = this.currentBlockIndex + this.recordIdOffset) == super.getNextRecordID()) {
				if ((RecordStoreBase.copyBlocks) && (count < 0)) {
					byte[] temp = buffer;
					buffer = new byte[0];
					System.arraycopy(temp, 0, buffer, 0, count);
				}
				super.addStoreRecord(buffer, 0, buffer.length);
			} else {
				super.setStoreRecord(storeIndex, buffer, 0, buffer.length);
			}
			this.blockDirty = false;
		}
		if (this.metadataDirty) {
			LicenceManager.writeLong(this.recordCount, this.metadata, 8, 4);
		}
		super.flush();
	}

	/**
	 * The store id is the offset plus the 1-based block index; with one record per block, id 5
	 * maps to recordIdOffset + 5.
	 */
	protected final int toStoreId(Object id) {
		return this.recordIdOffset + blockIndexOf(id);
	}

	/**
	 * Maps a 1-based id to its 1-based block: with 10 records per block, ids 1 to 10 give block 1
	 * and id 11 gives block 2.
	 */
	private int blockIndexOf(Object id) {
		return (((Integer) id).intValue() - 1) / this.recordsPerBlock + 1;
	}

	/**
	 * Zero-based position of the id inside its block: with 10 records per block, id 10 is slot 9
	 * and id 11 is slot 0.
	 */
	private int slotOf(Object id) {
		return (((Integer) id).intValue() - 1) % this.recordsPerBlock;
	}

	/**
	 * Flushes the old block before switching, so its edits are not lost. An index whose store id
	 * equals the base's next record id has no stored record yet, so an empty buffer sized for
	 * recordsPerBlock is created instead of reading one.
	 */
	private void loadBlock(int blockIndex) {
		if (blockIndex != this.currentBlockIndex) {
			flush();
			int storeIndex;
			if ((storeIndex = this.recordIdOffset + blockIndex) == super.getNextRecordID()) {
				this.currentBlock = new RecordBuffer(this.recordsPerBlock);
			} else {
				try {
					byte[] record = super.readStoreRecord(storeIndex);
					this.currentBlock = new RecordBuffer(record);
				} catch (RecordStoreException ex) {
					// The exception that is rethrown names the block index and replaces the
					// original exception.
					throw rethrowUnchecked(new RecordStoreException("Failed to load block " + blockIndex));
				}
			}
			this.currentBlockIndex = blockIndex;
		}
	}

	public final int getNumRecords() {
		// In the blocked layout the base class only counts store records, so the tracked
		// recordCount is returned instead.
		if (this.recordsPerBlock == 1) {
			return super.getNumRecords();
		}
		return this.recordCount;
	}

	public final byte[] getRecord(Object id) {
		byte[] record;
		// The cache is checked first. On a miss the bytes come from the single store record or
		// from the slot in the loaded block, and are then cached.
		if ((record = (byte[]) this.recordCache.get(id)) == null) {
			int slot;
			if (this.recordsPerBlock == 1) {
				record = readStoreRecord(toStoreId(id));
			} else {
				loadBlock(blockIndexOf(id));
				slot = slotOf(id);
				try {
					record = this.currentBlock.getRecord(slot);
				} catch (RecordStoreException ex) {
					throw rethrowUnchecked(ex);
				}
			}
			cacheRecord(id, record);
		}
		return record;
	}

	public final void setRecord(Object id, byte[] record) {
		if (this.recordsPerBlock == 1) {
			super.setRecord(id, record);
		} else {
			int slot;
			loadBlock(blockIndexOf(id));
			slot = slotOf(id);
			try {
				this.currentBlock.setRecord(slot, record, 0, record.length);
			} catch (RecordStoreException ex) {
				throw rethrowUnchecked(ex);
			}
			this.blockDirty = true;
			// With writeMode 1 each change is written at once; otherwise it stays in memory until
			// another block is loaded or flush is called.
			if (this.writeMode == 1) {
				flush();
			}
			cacheRecord(id, record);
		}
	}

	public final int getNextRecordID() {
		int blockIndex;
		int nextId;
		if (this.recordsPerBlock == 1) {
			return super.getNextRecordID();
		}
		// -1 means the next id is unknown, so it is rebuilt from the last stored block. With 10
		// records per block, a last block 3 holding 4 records gives 2*10+4+1 = 25. A full block 3
		// gives 31, which maps to block 4, not yet stored.
		if (this.nextRecordId == -1) {
			// A block index of 0 means no block record exists yet, so numbering starts at 1.
			if ((blockIndex = (nextId = super.getNextRecordID()) - 1 - this.recordIdOffset) == 0) {
				this.nextRecordId = 1;
			} else {
				loadBlock(blockIndex);
				int length = this.currentBlock.size();
				this.nextRecordId = (blockIndex - 1) * this.recordsPerBlock + length + 1;
			}
		}
		return this.nextRecordId;
	}

	public final Object addRecord(byte[] record) {
		Object recordId;
		try {
			int recordLength = record.length;
			if (this.recordsPerBlock == 1) {
				recordId = super.addRecord(record);
			} else {
				// The id comes from getNextRecordID, and the buffer reports the slot where the
				// record actually landed. The two must agree; otherwise an Exception is thrown and
				// the catch below rethrows it unchecked.
				int expectedNextId = getNextRecordID();
				recordId = new Integer(expectedNextId);
				loadBlock(blockIndexOf(recordId));
				int index = this.currentBlock.addRecord(record, 0, recordLength);
				int actualId = (this.currentBlockIndex - 1) * this.recordsPerBlock + index + 1;
				if (expectedNextId != actualId) {
					throw new Exception("Expected nextRecordID: " + expectedNextId + " <> addedRecordID:" + actualId);
				}
				this.recordCount++;
				this.blockDirty = true;
				this.metadataDirty = true;
				this.nextRecordId += 1;
				if (this.writeMode == 1) {
					flush();
				}
				cacheRecord(recordId, record);
			}
		} catch (Throwable tx) {
			throw rethrowUnchecked(tx);
		}
		return recordId;
	}

	public final void deleteRecord(Object id) {
		if (this.recordsPerBlock == 1) {
			super.deleteRecord(id);
		} else {
			// Clears the slot through the block buffer, lowers recordCount and removes the cached
			// bytes for the id.
			loadBlock(blockIndexOf(id));
			int slot = slotOf(id);
			try {
				this.currentBlock.delete(slot);
			} catch (RecordStoreException ex) {
				throw rethrowUnchecked(ex);
			}
			this.blockDirty = true;
			this.recordCount -= 1;
			this.metadataDirty = true;
			if (this.writeMode == 1) {
				flush();
			}
			this.recordCache.remove(id);
		}
	}

	public final Enumeration enumerateRecords(RecordFilter filter, RecordComparator comparator) {
		Enumeration result;
		RecordStoreBase.showProgress(1);
		// With a NullRecordComparator the store's own enumerator is returned directly, without
		// reading any records or consulting the filter.
		boolean canUseAsIs = comparator instanceof NullRecordComparator;
		if (canUseAsIs) {
			result = new RecordEnumerator(this);
		} else {
			int n;
			RecordEnumerator enumerator = new RecordEnumerator(this);
			Vector filtered = new Vector();
			int nextUpdate = 1;
			// Progress steps from 2 up to 6 as each fifth of the records is read; for example, 100
			// records step at every 20th. With fewer than 5 records the interval is 0 and no
			// intermediate steps are shown.
			int progressInterval = getNumRecords() / 5;
			for (n = 0; enumerator.hasMoreElements(); n++) {
				Integer recordId;
				byte[] data = getRecord(recordId = (Integer) enumerator.nextElement());
				if ((filter == null) || (filter.matches(data))) {
					filtered.addElement(recordId);
				}
				if (progressInterval > 0 && (n + 1) % progressInterval == 0) {
					nextUpdate++;
					RecordStoreBase.showProgress(nextUpdate);
				}
			}
			// keep the stored record count in step with the records actually found
			if (n != getNumRecords()) {
				// n counts every enumerated record, not only those that pass the filter, so it is
				// the true total.
				this.recordCount = n;
				this.metadataDirty = true;
			}
			RecordStoreBase.showProgress(6);
			if (comparator == null) {
				result = filtered.elements();
			} else {
				Vector v = sortRecords(filtered, comparator);
				result = v.elements();
			}
		}
		RecordStoreBase.showProgress(9);
		return result;
	}

	/**
	 * Sorts the ids by their record bytes. The ids are split into W consecutive buckets, each
	 * bucket is insertion-sorted, and the buckets are merged by repeatedly taking the smallest
	 * head. An empty list gives an empty Vector.
	 */
	private Vector sortRecords(Vector list, RecordComparator comparator) {
		Vector result = null;
		Enumeration elements = list.elements();
		int totalCount = list.size();
		long bestCost = Long.MAX_VALUE;
		int bestW = 0;
		// choose the bucket count with the lowest estimated number of comparisons
		for (int W = 1; W < 20; W++) {
			long cost;
			// For 100 ids, W=8 gives (12+8-2)*100/2 = 900. Only a strictly lower cost replaces the
			// best, so the first W reaching the minimum is kept.
			if ((cost = (totalCount / W + W - 2) * totalCount / 2) < bestCost) {
				bestW = W;
				bestCost = cost;
			}
		}
		for (int W = bestW; W <= bestW; W++) {
			// Each bucket takes up to total/W+1 ids in arrival order: 100 ids with W=8 fill seven
			// buckets of 13 and one of 9.
			int maxBucketSize = totalCount / W + 1;
			Object[][] buckets = new Object[W][maxBucketSize];
			// insertion sort into each bucket
			for (int j = 0; j < W; j++) {
				int actualSize = 0;
				RecordStoreBase.showProgress(7);
				Object[] coll = buckets[j];
				for (int k = 0; k < maxBucketSize; k++) {
					if (!elements.hasMoreElements()) {
						break;
					}
					Object object = elements.nextElement();
					byte[] record = getRecord(object);
					int i = 0;
					for (int m = actualSize - 1; m >= 0; m--) {
						Object other = coll[m];
						// A result of 1 means the new record follows 'other', so it goes just
						// after it. Otherwise 'other' shifts right, which places an equal record
						// ahead of earlier ones.
						int diff = comparator.compare(record, getRecord(other));
						if (diff == 1) {
							i = m + 1;
							break;
						}
						coll[m + 1] = other;
					}
					coll[i] = object;
					actualSize++;
				}
			}
			RecordStoreBase.showProgress(8);
			// merge the sorted buckets
			Vector tempResult = new Vector(totalCount);
			Object[] bucketObjects = new Object[W];
			byte[][] bucketKeys = new byte[W][];
			int[] bucketPositions = new int[W];
			for (int j = 0; j < W; j++) {
				bucketPositions[j] = 0;
				Object lowest;
				// A null head marks an empty bucket, and its key stays null.
				if ((lowest = buckets[j][0]) != null) {
					bucketKeys[j] = getRecord(lowest);
				}
				bucketObjects[j] = lowest;
			}
			int found = 0;
			while (found < totalCount) {
				int lowestBucket = 0;
				byte[] lowestKey = bucketKeys[0];
				// Ties keep the lower bucket, because only a result of 1 (lowestKey follows key)
				// moves the choice; null keys are skipped.
				for (int j = 1; j < W; j++) {
					byte[] key;
					if ((key = bucketKeys[j]) != null) {
						if (lowestKey == null) {
							lowestKey = key;
							lowestBucket = j;
						} else {
							int diff = comparator.compare(lowestKey, key);
							if (diff == 1) {
								lowestKey = key;
								lowestBucket = j;
							}
						}
					}
				}
				Object match = bucketObjects[lowestBucket];
				tempResult.addElement(match);
				Object object = null;
				byte[] record = null;
				int pos;
				// Stepping past the bucket's last slot or onto a null slot leaves a null key,
				// which removes that bucket from later picks.
				if ((pos = bucketPositions[lowestBucket] + 1) < maxBucketSize) {
					bucketPositions[lowestBucket] = pos;
					if ((object = buckets[lowestBucket][pos]) != null) {
						record = getRecord(object);
					}
				}
				bucketObjects[lowestBucket] = object;
				bucketKeys[lowestBucket] = record;
				found++;
			}
			result = tempResult;
		}
		return result;
	}

	/**
	 * Throws the given throwable unchanged, while the unchecked generic cast hides checked types
	 * from the compiler. The RuntimeException return type only lets callers write throw
	 * rethrowUnchecked(...) so the compiler sees that control flow ends there.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
		throw (T) ex;
	}
}
