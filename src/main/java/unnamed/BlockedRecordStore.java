/*
 * Stores logical records (DataBlock ids) in an underlying record store, packing recordsPerBlock of
 * them into each underlying record, called a block; with one record per block every call goes
 * straight to the base store. Only one block is held in memory at a time: any access to another
 * block first flushes the loaded one when it is dirty. A block that outgrows its underlying record
 * is split into a chain whose later records start with an 8-byte header: three magic bytes, a
 * marker byte and the 4-byte id of the next record. continuations lists the chain ids of the
 * loaded block. The block size and the record count are kept in the store header. Enumeration
 * decodes, filters and optionally merge-sorts records, reporting progress through onState.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public final class BlockedRecordStore extends BaseRecordStore
    implements Encoder {

  // record ids of the continuation records of the loaded block
  private Vector continuations = new Vector();
  /**
   * currentBlock is the 1-based block number held in block, or -1 when none is loaded; adding
   * baseId to it gives the underlying record id.
   */
  private int currentBlock, recordsPerBlock;
  /**
   * Set by every change to the loaded block and cleared once flush has written it.
   */
  private boolean blockDirty;
  private BlockBuffer block;
  /**
   * Count of logical records, used only when recordsPerBlock is not 1, since the base count would
   * then count blocks.
   */
  private int numRecords;

  /**
   * Starts with one record per block; readHeader may replace this with the size stored in the
   * header.
   */
  public BlockedRecordStore(AppContext app, String name, byte groupId) {
    super(app, name);
    this.recordsPerBlock = 1;
  }

  /**
   * Drops the loaded block without writing it, so the next access reloads it from storage.
   */
  protected final void reset() {
    this.currentBlock = -1;
    this.block = null;
    this.blockDirty = false;
    this.headerDirty = false;
    this.numRecords = 0;
    super.reset();
  }

  /**
   * Byte 6 of the header holds the block size; marking the header dirty makes the next flush store
   * it.
   */
  protected final int writeHeader() {
    int c = super.writeHeader();
    this.header[6] = (byte) this.recordsPerBlock;
    this.headerDirty = true;
    return c;
  }

  /**
   * A zero result from the base read falls back to one record per block; otherwise the block size
   * and record count come from the header.
   */
  protected final int readHeader() {
    int c = super.readHeader();
    if (c == 0) {
      this.recordsPerBlock = 1;
    } else {
      // a zero block size in the header takes the current value
      if (this.header[6] == 0)
        this.header[6] = (byte) this.recordsPerBlock;
      else
        this.recordsPerBlock = this.header[6];
      // Reads the same four bytes at offset 8 that flush writes with storeInt.
      this.numRecords = (int) AppController.loadLong(this.header, 8, 4);
    }
    return c;
  }

  /**
   * Writes the loaded block if it is dirty, then the record count if the header is dirty, and only
   * then calls the base flush, which also persists the header.
   */
  public final void flush() {
    if (this.block != null && this.blockDirty) {
      byte[] data = this.block.toByteArray();
      int c = data.length;
      int id = this.currentBlock + this.baseId;
      // A block whose id equals the base store's next id has never been stored, so it is appended;
      // padding it to 100 bytes leaves room for writeBlock to rewrite it in place without starting
      // a chain.
      if (id == super.getNextRecordID()) {
        if (100 > c) {
          byte[] oldData = data;
          data = new byte[100];
          System.arraycopy(oldData, 0, data, 0, c);
        }
        super.appendRecord(data, 0, data.length);
      } else if (100 != 0) {
        // An existing record keeps its size, and writeBlock spreads the data over it and its
        // chain, starting at chain index 0.
        this.writeBlock(id, data, 0);
      } else {
        super.writeRaw(id, data, 0, data.length);
      }
      this.blockDirty = false;
    }
    if (this.headerDirty)
      AppController.storeInt(this.numRecords, this.header, 8, 4);
    super.flush();
  }

  /**
   * Only the first three bytes are compared as magic; bytes 3 to 7 of a written header are
   * replaced by the marker and the next id.
   */
  private static final byte[] MAGIC = new byte[] { 127, 99, 98, 0, 0, 0, 0, 0 };

  /**
   * headerSize is 8: three magic bytes, one marker byte and a 4-byte next record id.
   */
  private static int headerSize = MAGIC.length, magicLength = 3;

  /**
   * c is the position of record id in the chain, 0 for the first record. If the data fits the
   * record's current size it is padded to that size and written, and later chain records are
   * removed; otherwise the record gets a header plus the first part of the data, and the rest
   * recurses into chain record c, either reused or newly appended.
   */
  private void writeBlock(int id, byte[] data, int c) {
    int blockSize = super.getRecordSize(id), dataLen = data.length, p = 0;
    boolean unlink = false;
    // A first record stores raw data with no header when it fits, a continuation needs room for
    // its header too; with blockSize 100, 60 bytes at c 0 fit, but 95 bytes at c 1 need 103 and
    // are split.
    if (dataLen + (c == 0 ? 0 : headerSize) <= blockSize) {
      byte[] oldData = data;
      data = new byte[blockSize];
      if (c != 0) {
        for (int i = 0; i < magicLength; i++)
          data[i] = MAGIC[i];
        data[magicLength] = c == 0 ? (byte) 48 : (byte) 110;
        p += headerSize;
      }
      System.arraycopy(oldData, 0, data, p, dataLen);
      // This record now ends the chain, so chain records from index c onward are no longer needed.
      unlink = true;
    } else {
      try {
        // Payload room left after the header; for blockSize 100 and 250 bytes of data, diff is 92
        // and contData holds the other 158 bytes.
        int diff = blockSize - headerSize;
        // first block of a block cont list will be overwritten to contain 
        // the ID of the next block in the cont list
        int nextId;
        byte[] contData = new byte[dataLen - diff];
        System.arraycopy(data, diff, contData, 0, contData.length);
        // attach continuation record to the cont block list
        if (this.continuations.size() > c) {
          nextId = ((Integer) this.continuations.elementAt(c)).intValue();
          this.writeBlock(nextId, contData, c + 1);
        } else {
          // A new continuation is sized to hold its payload, at least 100 bytes, so the first
          // record always fits here; 158 bytes of payload give a 166-byte record.
          int contLen = contData.length + headerSize;
          if (contLen < 100)
            contLen = 100;
          byte[] newData = new byte[contLen];
          for (int i = 0; i < magicLength; i++)
            newData[i] = MAGIC[i];
          newData[magicLength] = (byte) 110;
          System.arraycopy(contData, 0, newData, headerSize, contData.length);
          nextId = super.appendRecord(newData, 0, contLen);
          // The appended id is remembered so later rewrites reuse it and unlinks can remove it.
          this.continuations.addElement(new Integer(nextId));
        }
        byte[] oldData = data;

        data = new byte[blockSize];
        byte[] idData = new byte[4];
        // 4 = sizeof(id)
        for (int i = 3, rest = nextId; i >= 0;
             i--, rest >>>= 8)
          idData[i] = (byte) rest;

        // The marker is 48 when this is the first record of a chain and 110 when it is a
        // continuation, followed by the next id in bytes 4 to 7.
        for (int i = 0; i < MAGIC.length; i++) {
          if (i < magicLength)
            data[i] = MAGIC[i];
          else if (i == magicLength)
            data[i] = c == 0 ? (byte) 48 : (byte) 110;
          else
            data[i] = idData[i - 4];
        }
        // The first diff bytes follow the header; the remainder was written to the chain above.
        System.arraycopy(oldData, 0, data, MAGIC.length, diff);
      } catch (RecordStoreException e) {
        // sneakyThrow rethrows the checked exception without a throws clause.
        throw sneakyThrow(e);
      }
    }
    super.writeRaw(id, data, 0, data.length);
    // Runs after the write, removing every chain record from index c onward.
    if (unlink)
      while (this.continuations.size() > c) {
        super.removeRecordById(((Integer) this.continuations.
                                elementAt(c)).intValue());
        this.continuations.removeElementAt(c);
      }
  }

  /**
   * The underlying record id holding a logical record is baseId plus its block number.
   */
  protected final int toRecordId(DataBlock record) {
    return this.baseId + this.getBlockNumber(record);
  }

  /**
   * Block numbers start at 1; with 4 records per block, id 7 gives (7 - 1) / 4 + 1 = 2.
   */
  private int getBlockNumber(DataBlock record) {
    int id = record.getId();
    return (id - 1) / this.recordsPerBlock + 1;
  }

  /**
   * Slots start at 0; with 4 records per block, id 7 gives slot (7 - 1) % 4 = 2.
   */
  private int getBlockOffset(DataBlock record) {
    int id = record.getId();
    return (id - 1) % this.recordsPerBlock;
  }

  /**
   * Does nothing when block is already loaded. Otherwise it flushes the current block, then builds
   * an empty buffer for a block past the end of the store or reads and unwraps the stored record.
   * An InvalidRecordIDException means the record is a continuation; getNextRecordID and addRecord
   * catch it to skip such ids.
   */
  private void loadBlock(int block) throws InvalidRecordIDException {
    if (block != this.currentBlock) {
      // store to loaded block
      this.flush();
      // reset continuation block list
      this.continuations.setSize(0);
      int id = block + this.baseId;
      if (id == super.getNextRecordID()) {
        this.block = new BlockBuffer(this.recordsPerBlock);
      } else {
        byte[] data = null;
        try {
          data = super.readRecord(id);
          // A record with the magic bytes and any marker other than 48 is a continuation; records
          // without the magic are read as plain block data.
          if (data != null && data.length >= headerSize) {
            boolean cont = true;
            for (int i = 0; i < magicLength; i++)
              if (data[i] != MAGIC[i]) {
                cont = false;
                break;
              }
            if (data[magicLength] == 48)
              cont = false;
            if (cont) {
              // a continuation record is not the start of a block
              throw new InvalidRecordIDException("Continuation block");
            }
          }
          data = this.unwrapBlock(data);
          this.block = new BlockBuffer(data);
        } catch (InvalidRecordIDException e) {
          throw e;
        } catch (RecordStoreException e) {
          throw sneakyThrow(new RecordStoreException("Failed to load block " + block));
        }
      }
      // currentBlock changes only after the load succeeded.
      this.currentBlock = block;
    }
  }

  /**
   * A record starting with the magic loses its 8-byte header and, when its next id is not 0, has
   * the unwrapped following record appended, each id being added to continuations in chain order.
   * Records of 100 and 166 bytes give 92 + 158 = 250 bytes; data without the magic is returned as
   * is.
   */
  private byte[] unwrapBlock(byte[] data) {
    boolean cont = true;
    int contId = 0;
    for (int i = 0; i < headerSize; i++)
      if (i < magicLength) {
        if (data[i] != MAGIC[i]) {
          cont = false;
          break;
        }
      } else if (i != magicLength)
        contId = (contId << 8) + (data[i] & 0xFF);
    if (cont) {
      int count = data.length - headerSize;
      // A next id of 0 ends the chain.
      if (contId != 0) {
        this.continuations.addElement(new Integer(contId));
        byte[] nextData = super.readRecord(contId);
        nextData = this.unwrapBlock(nextData);
        byte[] oldData = data;
        data = new byte[count + nextData.length];
        System.arraycopy(oldData, headerSize, data, 0, count);
        System.arraycopy(nextData, 0, data, count, nextData.length);
      } else {
        byte[] oldData = data;
        data = new byte[count];
        System.arraycopy(oldData, headerSize, data, 0, count);
      }
    }
    return data;
  }

  public final int getNumRecords() {
    if (this.recordsPerBlock == 1)
      return super.getNumRecords();
    return this.numRecords;
  }

  /**
   * Returns cached bytes when present; otherwise it reads the record directly or takes its slot
   * from the loaded block, and caches the result.
   */
  public final byte[] encode(DataBlock record) {
    byte[] data = (byte[]) this.cache.get(record);
    if (data == null) {
      if (this.recordsPerBlock == 1) {
        data = this.readRecord(this.toRecordId(record));
      } else {
        this.loadBlock(this.getBlockNumber(record));
        int offset = this.getBlockOffset(record);
        data = block.getRecord(offset);
      }
      this.cacheRecord(record, data);
    }
    return data;
  }

  /**
   * Replaces the slot in the loaded block; storage is written at once only when writeThrough is 1,
   * else at the next flush or block switch.
   */
  public final void writeRecord(DataBlock record, byte[] data) {
    if (this.recordsPerBlock == 1) {
      super.writeRecord(record, data);
    } else {
      this.loadBlock(this.getBlockNumber(record));
      int offset = this.getBlockOffset(record);
      this.block.setRecord(offset, data, 0, data.length);
      this.blockDirty = true;
      if (this.writeThrough == 1)
        this.flush();
      this.cacheRecord(record, data);
    }
  }

  /**
   * Scans blocks backwards from the last stored record, skipping continuations, and derives the
   * next id from the last real block; with 4 records per block and 3 records in block 2 it is 1 +
   * 4 + 3 = 8. The value is cached in cachedNextId.
   */
  public final int getNextRecordID() {
    if (this.recordsPerBlock == 1) {
      return super.getNextRecordID();
    }
    if (this.cachedNextId == -1) {
      int lastBlockId = super.getNextRecordID();
      // The last stored record id minus baseId gives its block number.
      int i = lastBlockId - 1 - this.baseId;
      for ( ; i > 0; i--) {
        try {
          this.loadBlock(i);
          int blockCount = this.block.getRecordCount();
          this.cachedNextId = 1 + (i - 1) * this.recordsPerBlock + blockCount;
          break;
        } catch (InvalidRecordIDException e) {
          // continuation block, try the one before it
        }
      }
      // Reaching 0 means no block loaded, so numbering starts at 1.
      if (i == 0) {
        this.cachedNextId = 1;
      }
    }
    return this.cachedNextId;
  }

  /**
   * If the block for the next id is a continuation, the id jumps to the first id of the following
   * block, for example from 6 to 9 with 4 records per block. The block must then hand out exactly
   * that id, or an exception is thrown.
   */
  public final DataBlock addRecord(byte[] data) {
    try {
      int c = data.length;
      if (this.recordsPerBlock == 1)
        return super.addRecord(data);
      int nextId = this.getNextRecordID(); // == 1 + maxId
      DataBlock rec;
      while (true) {
        rec = new DataBlock(nextId);
        try {
          this.loadBlock(this.getBlockNumber(rec));
          break;
        } catch (InvalidRecordIDException e) {
          // skip to the first record of the next block
          do {
            nextId++;
          } while (nextId % this.recordsPerBlock != 1);
        }
      }
      // Turns the block's slot index into an id: slot 2 of block 3 with 4 records per block gives
      // 2 + 1 + 8 = 11.
      int addedId = this.block.addRecord(data, 0, c) + 1 +
          (this.currentBlock - 1) * this.recordsPerBlock;
      if (nextId != addedId)
        throw new Exception("Expected nextRecordID: " + nextId +
                            " <> addedRecordID:" + addedId);
      this.numRecords++;
      this.blockDirty = true;
      this.headerDirty = true;
      // Saves the scan in getNextRecordID for the next add.
      this.cachedNextId = nextId + 1;
      if (this.writeThrough == 1)
        this.flush();
      this.cacheRecord(rec, data);
      return rec;
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Frees the slot in the loaded block and lowers the count; dropping the cache entry makes a
   * later encode read from the block again.
   */
  public final void deleteRecord(DataBlock record) {
    if (this.recordsPerBlock == 1) {
      super.deleteRecord(record);
      return;
    }
    this.loadBlock(this.getBlockNumber(record));
    int offset = this.getBlockOffset(record);
    this.block.delete(offset);
    this.blockDirty = true;
    this.numRecords--;
    this.headerDirty = true;
    if (this.writeThrough == 1)
      this.flush();
    this.cache.remove(record);
  }

  /**
   * An OrderedComparator gets a RecordEnumerator returned as is, with no filtering. Otherwise
   * every record is decoded, counted and filtered, then sorted when a comparator is given. onState
   * reports 1 at the start, 2 to 6 while scanning, 7 and 8 while sorting and 9 at the end.
   */
  public final Enumeration enumerateRecords(RecordFilter filter,
                                              RecordComparator comparator) {
    this.onState(1);
    Enumeration records, recIds;
    if (comparator instanceof OrderedComparator) {
      records = new RecordEnumerator(this);
    } else {
      recIds = new RecordEnumerator(this);
      Vector result = new Vector();
      byte[] data;
      // k is a fifth of the count: with 50 records states 2 to 6 are reported after 10, 20, 30, 40
      // and 50 records.
      int state = 1, k = this.getNumRecords() / 5, count = 0;
      while (recIds.hasMoreElements()) {
        DataBlock rec = (DataBlock) recIds.nextElement();
        data = this.encode(rec);
        if (filter == null || filter.matches(data)) {
          result.addElement(rec);
        }
        count++;
        // report progress every fifth of the records
        if (k > 0 && count % k == 0 && state < 6) {
          this.onState(++state);
        }
      }
      // count includes records the filter rejected, so it is the true total; a mismatch replaces
      // the stored count and marks the header for writing.
      if (count != this.getNumRecords()) {
        System.out.println("Fixing m_numRecords " + this.numRecords + " to " 
                           + count);
        this.numRecords = count;
        this.headerDirty = true;
      }
      this.onState(6);
      if (comparator == null) {
        records = result.elements();
      } else {
        records = BlockedRecordStore.sortRecords(this, result, comparator).elements();
      }
    }
    this.onState(9);
    return records;
  }

 // mergesort algorithm
  private static Vector sortRecords(Encoder encoder,
                                       Vector recordIds,
                                       RecordComparator comparator) {
    Enumeration records = recordIds.elements();
    Vector result = null;
    int total = recordIds.size();
    if (total < 2) {
      result = recordIds;
    } else {
      long min = Long.MAX_VALUE;
      int r = 0;
      int j;
      // choose the run count with the lowest estimated cost
      int s = Math.min(total, 20);
      for (j = 1; j < s+1; j++) {
        // Estimated cost for j runs; for 100 records it is lowest at j = 8, giving (12 + 8 - 2) *
        // 50 = 900, and later equal costs do not replace it.
        long cost = (total/j + j - 2) * total / 2;
        if (cost < min) {
          min = cost;
          r = j;
        }
      }
      int n, q;
      for (q = r; q < r+1; q++) {
        // n = total / q + 1 makes q * n at least total: 8 runs of 13 slots hold 100 records, and
        // unused slots stay null.
        n = total / q + 1;
        DataBlock[][] c = new DataBlock[q][];
        DataBlock[] b;
        byte[] data, oldData;
        DataBlock rec;
        // build sorted runs by insertion sort
        for (j = 0; j < q; j++) {
          encoder.onState(7);
          int k = 0;
          c[j] = b = new DataBlock[n];
          for (int i = 0; i < n && records.hasMoreElements(); i++) {
            rec = (DataBlock) records.nextElement();
            data = encoder.encode(rec);
            int p = 0;
            // Shifts each record the new one does not follow one place right and stops at the
            // first it follows; a new record equal to an existing one is placed before it.
            for (int m = k-1; m >= 0; m--) {
              DataBlock currentRec = b[m];
              oldData = encoder.encode(currentRec);
              if (comparator.compare(data, oldData) ==
                  RecordComparator.FOLLOWS) {
                p = m + 1;
                break;
              } else {
                b[m + 1] = currentRec;
              }
            }
            b[p] = rec;
            k++;
          }
        }
        // merge runs
        encoder.onState(8);
        Vector v = new Vector(total);
        DataBlock[] heads = new DataBlock[q];
        byte[][] buf = new byte[q][];
        int[] pos = new int[q];
        // heads and buf hold each run's current record and its bytes; an empty run has null in
        // both.
        for (j = 0; j < q; j++) {
          pos[j] = 0;
          b = c[j];
          rec = b[pos[j]];
          if (rec != null) {
            buf[j] = encoder.encode(rec);
          }
          heads[j] = rec;
        }
        // Each pass takes the smallest non-null head; a later run replaces the candidate only when
        // the candidate follows it, so ties go to the lower run.
        for (int i = 0; i < total; i++) {
          int m = 0;
          data = buf[0];
          for (j = 1; j < q; j++) {
            oldData = buf[j];
            if (oldData == null) {
              continue;
            }
            if (data == null) {
              data = oldData;
              m = j;
            } else if (comparator.compare(data, oldData) ==
                       RecordComparator.FOLLOWS) {
              data = oldData;
              m = j;
            }
          }
          v.addElement(heads[m]);
          // read next record from run m
          rec = null;
          oldData = null;
          // Advances run m; at the end of its slots or at a null slot its head becomes null and is
          // skipped from then on.
          if (pos[m] + 1 < n) {
            pos[m]++;
            rec = c[m][pos[m]];
            if (rec != null) {
              oldData = encoder.encode(rec);
            }
          }
          heads[m] = rec;
          buf[m] = oldData;
        }
        result = v;
      }
    }
    return result;
  }

  /**
   * The cast to T is erased, so the throwable is rethrown unchanged without a throws clause;
   * returning RuntimeException lets callers write throw sneakyThrow(e).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable thrown) throws T {
    throw (T) thrown;
  }
}
