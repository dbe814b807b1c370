package com.alrevia.xyren.client.io.cache;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.platform.PlatformRuntime;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class BlockStore {
   private static final boolean DEBUG = Boolean.parseBoolean(System.getProperty("xyren.cacheDebug", "false"));
   private static final Object SHARED_LOCK = new Object();
   private final byte[] header = new byte[520];
   private Object lockMonitor = SHARED_LOCK;
   public static final int MAX_RECORD_BYTES = 67108864;
   public static final int MAX_ENTRY_BYTES = 67108864;
   private static final int PRIMARY_BLOCK_LIMIT = 65535;
   private static final int BLOCK_LIMIT = 131070;
   private static final int MAX_PAYLOAD_SIZE = 16777215;
   private static final int BLOCK_SIZE = 512;
   private static final int BLOCK_HEADER_SIZE = 8;
   int maxBlocks = 100000000;
   private final RandomAccessFile dataFile;
   private final RandomAccessFile indexFile;
   private final int storeNumber;
   private BlockStore fallbackStore;
   private ContiguousCache contiguousCache;

   // Accepts store numbers 10-22 except 20; each store keeps its records in its own subdirectory.
   public static BlockStore open(File data, File index, int storeNumber) throws IOException {
      if(storeNumber < 10 || storeNumber > 22 || storeNumber == 20)
         throw new IllegalArgumentException("invalid numeric XYREN store " + storeNumber);

      BlockStore store = new BlockStore(
         new RandomAccessFile(data, "rw"),
         new RandomAccessFile(index, "rw"), storeNumber, true);
      try {
         store.lockMonitor = ContiguousCache.lockFor(data.getCanonicalPath());
         store.contiguousCache = new ContiguousCache(
            new File(new File(data.getParentFile(), "xyren-records-v1"), Integer.toString(storeNumber)));
         return store;
      } catch(IOException e) {
         store.close();
         throw e;
      }
   }

   private BlockStore(RandomAccessFile dataFile, RandomAccessFile indexFile, int storeNumber, boolean ignored) {
      this.dataFile = dataFile;
      this.indexFile = indexFile;
      this.storeNumber = storeNumber;
   }

   @Deprecated
   public BlockStore(RandomAccessFile dataFile, RandomAccessFile indexFile, int storeNumber) {
      this(dataFile, indexFile, storeNumber - 1, true);
   }

   @Deprecated
   public BlockStore(RandomAccessFile dataFile, RandomAccessFile indexFile, RandomAccessFile unusedFile, int storeNumber) {
      this(dataFile, indexFile, storeNumber - 1, true);
   }

   void setFallback(BlockStore store) {
      fallbackStore = store;
   }

   public int getStoreNumber() {
      return storeNumber;
   }

   public byte[] readBlock(int location) {
      if(location < 0 || location >= BLOCK_LIMIT) {
         return null;
      } else {
         if(contiguousCache != null) {
            try {
            byte[] record = contiguousCache.get("default", Integer.toString(location), null);
            if(record != null)
               return record;
            if(contiguousCache.isDeleted("default", Integer.toString(location)))
               return null;
         } catch(IOException e) {
            if(DEBUG)
               e.printStackTrace();
         }
      }
      if(location >= PRIMARY_BLOCK_LIMIT) {
         return fallbackStore == null || fallbackStore == this
            ? null : fallbackStore.readBlockChain(location - PRIMARY_BLOCK_LIMIT, storeNumber, location);
      }
      return this.readBlockChain(location, this.storeNumber, location);
      }
   }

   // Reads the 520-byte block chain.
   private byte[] readBlockChain(int fileId, int ownerStore, int requestId) {
      synchronized(this.lockMonitor) {
         FileLock indexLock = null;
         FileLock dataLock = null;

         try {
            indexLock = this.indexFile.getChannel().lock();
            dataLock = this.dataFile.getChannel().lock();
            this.indexFile.seek(fileId * 6L);
            if(!readFully(this.indexFile, this.header, 0, 6)) {
               return null;
            } else {
               int size = readUInt24(this.header, 0);
               int block = readUInt24(this.header, 3);
               if(size <= 0 || block <= 0) {
                  return null;
               }

               long blockCount = this.dataFile.length() / (BLOCK_SIZE + BLOCK_HEADER_SIZE);
               if(block > blockCount) {
                  return null;
               }

               byte[] data = new byte[size];
               int p = 0;

               int part;
               for(part = 0; p < size; ++part) {
                  if(block == 0) {
                     return null;
                  }

                  this.dataFile.seek(block * (long)(BLOCK_SIZE + BLOCK_HEADER_SIZE));
                  int count = Math.min(BLOCK_SIZE, size - p);
                  if(!readFully(this.dataFile, this.header, 0, count + BLOCK_HEADER_SIZE)) {
                     return null;
                  }

                  int index = readUInt16(this.header, 0);
                  int storedPart = readUInt16(this.header, 2);
                  int nextBlock = readUInt24(this.header, 4);
                  int storeType = this.header[7] & 255;
                  int compatibleStore = compatibleType(storeType);
                  if(index != fileId || storedPart != part || compatibleStore != this.storeNumber + 1) {
                     if(DEBUG) {
                        System.out.println("[Decompressor]: id wrong: " + index + "/" + fileId + ", " + storedPart + "/" + part + ", " + storeType + "/" + (this.storeNumber + 1));
                     }

                     this.clearIndexEntry(fileId);
                     this.invalidateRange(ownerStore, requestId);
                     return null;
                  }

                  if(nextBlock < 0 || nextBlock > blockCount) {
                     if(DEBUG) {
                        System.out.println("[Decompressor]: invalid next block " + nextBlock);
                     }

                     this.clearIndexEntry(fileId);
                     this.invalidateRange(ownerStore, requestId);
                     return null;
                  }

                  System.arraycopy(this.header, BLOCK_HEADER_SIZE, data, p, count);
                  p += count;
                  block = nextBlock;
               }

               return data;
            }
         } catch (IOException e) {
            if(DEBUG) {
               e.printStackTrace();
            }

            return null;
         } finally {
            releaseQuietly(dataLock);
            releaseQuietly(indexLock);
         }
      }
   }

   public boolean writeBlock(int size, byte[] data, int id) {
      if(data != null && size > 0 && size <= data.length && id >= 0 && id < BLOCK_LIMIT) {
         synchronized(contiguousCache == null ? this.lockMonitor : contiguousCache.monitor) {
            if(contiguousCache != null && size == data.length && isXlc1Record(data))
               return putRecord("default", Integer.toString(id), null, data);
            if(size > MAX_PAYLOAD_SIZE)
               return false;
            boolean written;
            if(id >= PRIMARY_BLOCK_LIMIT) {
               if(this.fallbackStore == null || this.fallbackStore == this)
                  return false;
               written = this.fallbackStore.writeLocalBlock(size, data, id - PRIMARY_BLOCK_LIMIT);
            } else {
               written = this.writeLocalBlock(size, data, id);
            }
            if(!written)
               return false;
            if(contiguousCache != null) {
               try {
                  contiguousCache.markFailed("default", Integer.toString(id));
               } catch(IOException e) {
                  if(DEBUG)
                     e.printStackTrace();
                  return false;
               }
            }
            return true;
         }
      } else {
         return false;
      }
   }

   public boolean putKeyedRecord(int id, String host, String key, String identity, byte[] data) {
      if(contiguousCache == null || id < 0 || id >= BLOCK_LIMIT || identity == null)
         return false;
      try {
         contiguousCache.putRecord(host, key, "default", Integer.toString(id), identity, data);
         return true;
      } catch(IOException e) {
         if(DEBUG)
            e.printStackTrace();
         return false;
      }
   }

   private boolean writeLocalBlock(int size, byte[] data, int id) {
      synchronized(this.lockMonitor) {
         FileLock indexLock = null;
         FileLock dataLock = null;

         try {
            indexLock = this.indexFile.getChannel().lock();
            dataLock = this.dataFile.getChannel().lock();
            boolean written = this.writeChain(true, id, size, data);
            if(!written) {
               written = this.writeChain(false, id, size, data);
            }
            if(written) {
               dataFile.getChannel().force(true);
               indexFile.getChannel().force(true);
            }
            return written;
         }
         catch(IOException e) {
            e.printStackTrace();
            return false;
         } finally {
            releaseQuietly(dataLock);
            releaseQuietly(indexLock);
         }
      }
   }

   // When update is set, reuses the blocks of the existing chain as far as it reaches; further blocks are appended.
   private boolean writeChain(boolean update, int id, int size, byte[] data) throws IOException {
      int block;
      if(update) {
         this.indexFile.seek(id * 6L);
         if(!readFully(this.indexFile, this.header, 0, 6))
            return false;
         block = readUInt24(this.header, 3);
         if(block <= 0 || block > this.dataFile.length() / (BLOCK_SIZE + BLOCK_HEADER_SIZE))
            return false;
      } else {
         block = this.nextFreeBlock();
      }

      writeUInt24(this.header, 0, size);
      writeUInt24(this.header, 3, block);
      this.indexFile.seek(id * 6L);
      this.indexFile.write(this.header, 0, 6);

      int offset = 0;
      int part = 0;
      while(offset < size) {
         int nextBlock = 0;
         if(update) {
            this.dataFile.seek(block * (long)(BLOCK_SIZE + BLOCK_HEADER_SIZE));
            if(readFully(this.dataFile, this.header, 0, BLOCK_HEADER_SIZE)) {
               int storedId = readUInt16(this.header, 0);
               int storedPart = readUInt16(this.header, 2);
               nextBlock = readUInt24(this.header, 4);
               final int storedStore = compatibleType(this.header[7] & 255);
               if(storedId != id || storedPart != part || storedStore != this.storeNumber + 1 || nextBlock < 0 || nextBlock > this.dataFile.length() / (BLOCK_SIZE + BLOCK_HEADER_SIZE))
                  return false;
            }
         }

         if(nextBlock == 0) {
            update = false;
            nextBlock = this.nextFreeBlock();
            if(nextBlock == block) {
               ++nextBlock;
            }
         }

         int count = Math.min(BLOCK_SIZE, size - offset);
         if(size - offset <= BLOCK_SIZE) {
            nextBlock = 0;
         }

         this.header[0] = (byte)(id >> 8);
         this.header[1] = (byte)id;
         this.header[2] = (byte)(part >> 8);
         this.header[3] = (byte)part;
         writeUInt24(this.header, 4, nextBlock);
         this.header[7] = (byte)(this.storeNumber + 1);
         this.dataFile.seek(block * (long)(BLOCK_SIZE + BLOCK_HEADER_SIZE));
         this.dataFile.write(this.header, 0, BLOCK_HEADER_SIZE);
         this.dataFile.write(data, offset, count);
         offset += count;
         block = nextBlock;
         ++part;
      }

      return true;
   }

   private int nextFreeBlock() throws IOException {
      final long blockSize = (BLOCK_SIZE + BLOCK_HEADER_SIZE);
      int blocks = (int)((this.dataFile.length() + blockSize - 1L) / blockSize);
      return blocks == 0 ? 1 : blocks;
   }

   // Store 22 also accepts blocks tagged 2 as its own.
   private int compatibleType(int type) {
      return this.storeNumber == 22 && type == 2 ? 23 : type;
   }

   private void clearIndexEntry(int id) {
      try {
         this.indexFile.seek(id * 6L);
         this.indexFile.write(0);
         this.indexFile.write(0);
         this.indexFile.write(0);
         this.indexFile.write(0);
         this.indexFile.write(0);
         this.indexFile.write(0);
      } catch (IOException ignored) {
      }

   }

   private void invalidateRange(int store, int id) {
      int externalType = GameCache.cacheIdToType(store);
      if(externalType >= 0) {
         Client settings = Client.instance;
         if(settings != null && settings.cacheListener != null) {
            settings.cacheListener.invalidate(externalType, id, true, true);
         }

      }
   }

   public void close() {
      if(contiguousCache != null) {
         try {
            contiguousCache.close();
         } catch(IOException e) {
            if(DEBUG)
               e.printStackTrace();
         }
      }
      synchronized(this.lockMonitor) {
         try {
            this.dataFile.close();
         } catch (IOException ignored) {
         }

         try {
            this.indexFile.close();
         } catch (IOException ignored) {
         }

      }
   }

   // Record API backed by the contiguous cache; records are addressed by (generation, key) string pairs.
   public byte[] getRecord(String generation, String key, String expectedSha256) throws IOException {
      return contiguousCache == null ? null : contiguousCache.get(generation, key, expectedSha256);
   }

   public byte[] getRecordById(String generation, int exportId, String expectedSha256) throws IOException {
      return getRecord(generation, Integer.toString(exportId), expectedSha256);
   }

   public boolean putRecord(String generation, String key, String sha256Hex, byte[] value) {
      if(contiguousCache == null)
         return false;
      try {
         contiguousCache.put(generation, key, sha256Hex, value);
         return true;
      } catch(IOException e) {
         if(DEBUG)
            e.printStackTrace();
         return false;
      }
   }

   public boolean putRecordById(String generation, int exportId, String expectedSha256, byte[] value) {
      return putRecord(generation, Integer.toString(exportId), expectedSha256, value);
   }

   public void deleteRecord(String generation, String key) throws IOException {
      if(contiguousCache != null)
         contiguousCache.delete(generation, key);
   }

   public boolean hasRecord(String generation, String key, String expectedSha256) throws IOException {
      return contiguousCache != null && contiguousCache.contains(generation, key, expectedSha256);
   }

   public void flush() throws IOException {
      if(contiguousCache != null)
         contiguousCache.flush();
   }

   public static boolean isXlc1Record(byte[] value) {
      return value != null && value.length >= 4
         && value[0] == 'X' && value[1] == 'L' && value[2] == 'C' && value[3] == '1';
   }

   // Lazily created LZ4 factories.
   private static final class FastLz4Holder {
      static final net.jpountz.lz4.LZ4Factory FASTEST_FACTORY = createFastestFactory();

      private static net.jpountz.lz4.LZ4Factory createFastestFactory() {
         try {
            return net.jpountz.lz4.LZ4Factory.fastestInstance();
         } catch(LinkageError unavailableOptimizedEngine) {
            // Fall back to the pure-Java factory when the optimized one cannot be loaded.
            return net.jpountz.lz4.LZ4Factory.safeInstance();
         }
      }
   }

   private static final class SafeLz4Holder {
      static final net.jpountz.lz4.LZ4Factory SAFE_FACTORY = net.jpountz.lz4.LZ4Factory.safeInstance();
   }

   public static byte[] decodeXlc1Record(byte[] value, int maximumRawLength) throws IOException {
      // Frame layout: magic, raw length, compressed length, then one LZ4 block.
      if(!isXlc1Record(value) || value.length < 12 || value.length > MAX_RECORD_BYTES || maximumRawLength < 0)
         throw new IOException("invalid XLC1 cache record header");
      final long rawLength = readUInt32(value, 4);
      final long compressedLength = readUInt32(value, 8);
      if(rawLength > maximumRawLength || rawLength > MAX_ENTRY_BYTES
         || compressedLength != value.length - 12L || compressedLength == 0)
         throw new IOException("invalid XLC1 cache record lengths");

      byte[] decoded = new byte[(int)rawLength];
         try {
            // Mobile platforms use the pure-Java factory.
            net.jpountz.lz4.LZ4Factory factory = PlatformRuntime.isMobile()
               ? SafeLz4Holder.SAFE_FACTORY : FastLz4Holder.FASTEST_FACTORY;
            int decodedLength = factory.safeDecompressor().decompress(
               value, 12, (int)compressedLength, decoded, 0, decoded.length);
            if(decodedLength != decoded.length)
               throw new IOException("XLC1 decoded length mismatch");
         return decoded;
      } catch(net.jpountz.lz4.LZ4Exception e) {
         throw new IOException("invalid XLC1 LZ4 block", e);
      }
   }

   private static long readUInt32(byte[] data, int offset) {
      return ((long)data[offset] & 0xff) | (((long)data[offset + 1] & 0xff) << 8)
         | (((long)data[offset + 2] & 0xff) << 16)
         | (((long)data[offset + 3] & 0xff) << 24);
   }

   private static int readUInt24(byte[] data, int offset) {
      return ((data[offset] & 255) << 16) | ((data[offset + 1] & 255) << 8) | (data[offset + 2] & 255);
   }

   private static int readUInt16(byte[] data, int offset) {
      return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
   }

   private static void writeUInt24(byte[] data, int offset, int value) {
      data[offset] = (byte)(value >> 16);
      data[offset + 1] = (byte)(value >> 8);
      data[offset + 2] = (byte)value;
   }

   private static boolean readFully(RandomAccessFile file, byte[] data, int offset, int length) throws IOException {
      for(int read = 0; read < length;) {
         int r = file.read(data, offset + read, length - read);
         if(r < 0)
            return false;
         read += r;
      }
      return true;
   }

   private static void releaseQuietly(FileLock lock) {
      if(lock == null)
         return;
      try {
         lock.release();
      } catch(IOException ignored) {
      }
   }

   public static final class ContiguousCache implements Closeable {
      private static final int INDEX_HEADER_SIZE = 24;
      private static final int RECORD_SIZE = 84;
      private static final int JOURNAL_HEADER_SIZE = 16;
      private static final int INDEX_MAGIC = 0x58594931; // XYI1
      private static final int JOURNAL_MAGIC = 0x58594A31; // XYJ1
      private static final long MAX_SEGMENT_BYTES = 256L * 1024 * 1024;
      private static final int MAX_PAYLOAD_BYTES = 64 * 1024 * 1024;
      private static final int FLUSH_THRESHOLD = 4096;
      private static final long FLUSH_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);
      private static final int COMPACT_THRESHOLD = 32768;
      private static final ConcurrentHashMap<String, Object> LOCKS_BY_PATH = new ConcurrentHashMap<String, Object>();
      private static final ThreadLocal<MessageDigest> SHA256_DIGEST = new ThreadLocal<MessageDigest>() {
         private MessageDigest createDigest() {
            try {
               return MessageDigest.getInstance("SHA-256");
            } catch(NoSuchAlgorithmException e) {
               throw new AssertionError(e);
            }
         }

         protected MessageDigest initialValue() {
            return createDigest();
         }
      };
      private static final ThreadLocal<char[]> HEX_BUFFER = new ThreadLocal<char[]>() {
         private char[] createCharBuffer() {
            return new char[64];
         }

         protected char[] initialValue() {
            return createCharBuffer();
         }
      };
      private static final ScheduledExecutorService FLUSHER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
         public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "Cache-record-commit");
            thread.setDaemon(true);
            return thread;
         }
      });

      private final File directory;
      private final File indexFile;
      private final RandomAccessFile lockFile;

      private final RandomAccessFile journal;
      private final Object monitor;
      private final Map<Integer, RandomAccessFile> segments = new LinkedHashMap<Integer, RandomAccessFile>();
      private final Map<String, IndexEntry> pendingByKey = new LinkedHashMap<String, IndexEntry>();
      private final Map<String, IndexEntry> pendingByContent = new LinkedHashMap<String, IndexEntry>();
      private final RecordIndex index = new RecordIndex();
      private final RecordIndex contentIndex = new RecordIndex(false);
      private final ScheduledFuture<?> flushTask;
      private long journalCommitPoint = JOURNAL_HEADER_SIZE;
      private long pendingSinceNanos;
      private int currentSegment;
      private int entriesSinceIndexWrite;
      private long lastIndexWriteNanos = System.nanoTime();
      private boolean closed;
      private IOException lastFlushError;
      private boolean directoryForceSupported = true;

      public ContiguousCache(File directory) throws IOException {
         this.directory = directory.getCanonicalFile();
         File existingParent = this.directory;
         while(existingParent != null && !existingParent.isDirectory()) {
            existingParent = existingParent.getParentFile();
         }
         if(!this.directory.isDirectory() && !this.directory.mkdirs() && !this.directory.isDirectory()) {
            throw new IOException("could not create contiguous cache " + directory);
         }
         this.monitor = lockFor(this.directory.getPath());
         this.indexFile = new File(this.directory, "index");
         this.lockFile = new RandomAccessFile(new File(this.directory, "lock"), "rw");

         this.journal = new RandomAccessFile(new File(this.directory, "journal"), "rw");
         try {

         synchronized(this.monitor) {
            try(FileLock ignored = this.lockFile.getChannel().lock()) {
               if(this.journal.length() == 0L) {
                  final ByteBuffer header = ByteBuffer.allocate(JOURNAL_HEADER_SIZE);
                  header.putInt(JOURNAL_MAGIC).putInt(1).putLong(JOURNAL_HEADER_SIZE).flip();
                  writeFully(this.journal.getChannel(), header, 0L);
                  this.journal.getChannel().force(true);
               }
               this.checkJournalHeader();
               this.loadIndex();
               this.replayJournal(true);
               final String[] children = this.directory.list();
               if(children == null)
                  throw new IOException("could not list contiguous cache");
               for(int i = 0; i < children.length; ++i) {
                  final String name = children[i];
                  if(!name.startsWith("segment-") || !name.endsWith(".data"))
                     continue;
                  try {
                     this.currentSegment = Math.max(this.currentSegment, Integer.parseInt(name.substring(8, name.length() - 5)));
                  } catch(NumberFormatException e) {
                  }
               }
               // Force each directory from the cache up to the first ancestor that already existed.
               File chainEntry = this.directory;
               while(chainEntry != null) {
                  this.forceDirectory(chainEntry);
                  if(chainEntry.equals(existingParent))
                     break;
                  chainEntry = chainEntry.getParentFile();
               }
            }
         }
         } catch(IOException e) {
            try {
               this.journal.close();
            } catch(IOException closeError) {
               e.addSuppressed(closeError);
            }
            try {
               this.lockFile.close();
            } catch(IOException closeError) {
               e.addSuppressed(closeError);
            }
            throw e;
         }
         this.flushTask = FLUSHER.scheduleWithFixedDelay(new Runnable() {
            public void run() {
               synchronized(monitor) {
                  if(closed || pendingByKey.isEmpty() || System.nanoTime() - pendingSinceNanos < FLUSH_INTERVAL_NANOS)
                     return;
                  try {
                     flush();
                  } catch(IOException e) {
                     lastFlushError = e;
                  }
               }
            }
         }, 1L, 1L, TimeUnit.SECONDS);
      }

      public byte[] get(String generation, String key, String contentDigestHex) throws IOException {
         return (byte[])this.lookup(generation, key, contentDigestHex, false);
      }

      public CachedRecord getHandle(String generation, String key, String contentDigestHex) throws IOException {
         return (CachedRecord)this.lookup(generation, key, contentDigestHex, true);
      }

      private Object lookup(String generation, String key, String contentDigestHex, boolean returnHandle) throws IOException {
         final byte[] recordKey = keyDigest(generation, key);
         final byte[] expectedDigest = contentDigestHex == null ? null : hexToBytes(contentDigestHex);
         synchronized(this.monitor) {
            this.ensureOpen();
            this.replayJournal(false);
            IndexEntry entry = this.pendingByKey.get(toHex(recordKey));
            if(entry == null)
               entry = this.index.find(recordKey);
            if(entry == null || entry.length < 0 ||
               expectedDigest != null && !Arrays.equals(expectedDigest, entry.contentDigest))
               return null;
            final RandomAccessFile segment = this.segmentFile(entry.segment);
            if(entry.length > MAX_RECORD_BYTES || entry.offset < 0 || entry.offset > segment.length() - entry.length) {
               this.deleteIfIdentity(generation, key, toHex(entry.contentDigest));
               return null;
            }
            final byte[] payload = new byte[entry.length];
            if(!readFully(segment.getChannel(), ByteBuffer.wrap(payload), entry.offset) ||
               !Arrays.equals(sha256(payload), entry.contentDigest)) {
               this.deleteIfIdentity(generation, key, toHex(entry.contentDigest));
               return null;
            }
            return returnHandle ? new CachedRecord(payload, entry.contentDigest) : (Object)payload;
         }
      }

      public boolean contains(String generation, String key, String contentDigestHex) throws IOException {
         final byte[] recordKey = keyDigest(generation, key);
         final byte[] expectedDigest = contentDigestHex == null ? null : hexToBytes(contentDigestHex);
         synchronized(this.monitor) {
            this.ensureOpen();
            this.replayJournal(false);
            IndexEntry entry = this.pendingByKey.get(toHex(recordKey));
            if(entry == null)
               entry = this.index.find(recordKey);
            return entry != null && entry.length >= 0 &&
               (expectedDigest == null || Arrays.equals(expectedDigest, entry.contentDigest));
         }
      }

      public boolean isDeleted(String generation, String key) throws IOException {
         final byte[] recordKey = keyDigest(generation, key);
         synchronized(this.monitor) {
            this.ensureOpen();
            this.replayJournal(false);
            IndexEntry entry = this.pendingByKey.get(toHex(recordKey));
            if(entry == null)
               entry = this.index.find(recordKey);
            return entry != null && entry.length == -1;
         }
      }

      public void put(String generation, String key, String contentDigestHex, byte[] value) throws IOException {
         this.putRecord(generation, key, null, null, contentDigestHex, value);
      }

      // Stores value under (generation, key) and, when contentGeneration is given, also under
      // (contentGeneration, contentKey).
      public void putRecord(String generation, String key, String contentGeneration, String contentKey, String contentDigestHex, byte[] value) throws IOException {
         // Only bounded, well-formed XLC1 records are accepted.
         if(!BlockStore.isXlc1Record(value) || value.length < 12 || value.length > MAX_RECORD_BYTES ||
            BlockStore.readUInt32(value, 8) != value.length - 12L ||
            BlockStore.readUInt32(value, 4) > MAX_RECORD_BYTES)
            throw new IOException("only bounded XLC1 records may enter the contiguous cache");
         final byte[] recordKey = keyDigest(generation, key);
         final byte[] contentRecordKey = contentGeneration == null
            ? null : keyDigest(contentGeneration, contentKey);
         final byte[] contentDigest = sha256(value);
         if(contentDigestHex != null && !Arrays.equals(contentDigest, hexToBytes(contentDigestHex)))
            throw new IOException("cache encoded-content identity mismatch");
         synchronized(this.monitor) {
            this.ensureOpen();
            try(FileLock ignored = this.lockFile.getChannel().lock()) {
               this.replayJournal(true);
               IndexEntry existing = this.pendingByKey.get(toHex(recordKey));
               if(existing == null)
                  existing = this.index.find(recordKey);
               IndexEntry existingContent = contentRecordKey == null ? null : this.pendingByKey.get(toHex(contentRecordKey));
               if(contentRecordKey != null && existingContent == null)
                  existingContent = this.index.find(contentRecordKey);
               if(matches(existing, contentDigest) && (contentRecordKey == null || matches(existingContent, contentDigest)))
                  return;
               IndexEntry copySource = this.contentIndex.find(contentDigest);
               if(copySource == null)
                  copySource = this.pendingByContent.get(toHex(contentDigest));
               if(copySource != null) {
                  final RandomAccessFile sourceSegment = this.segmentFile(copySource.segment);
                  final byte[] sourcePayload = new byte[value.length];
                  if(copySource.length != value.length || copySource.offset < 0 ||
                     copySource.offset > sourceSegment.length() - copySource.length ||
                     !readFully(sourceSegment.getChannel(), ByteBuffer.wrap(sourcePayload), copySource.offset) ||
                     !Arrays.equals(sourcePayload, value)) {
                     copySource = null;
                  }
               }
               final IndexEntry entry;
               if(copySource != null && copySource.length == value.length) {
                  entry = new IndexEntry(recordKey, contentDigest, copySource.offset, copySource.length, copySource.segment);
               } else {
                  RandomAccessFile segment = this.segmentFile(this.currentSegment);
                  long offset = segment.length();
                  if(offset > MAX_SEGMENT_BYTES - value.length) {
                     segment = this.segmentFile(this.nextSegment());
                     offset = segment.length();
                  }
                  writeFully(segment.getChannel(), ByteBuffer.wrap(value), offset);
                  entry = new IndexEntry(recordKey, contentDigest, offset, value.length, this.currentSegment);
               }
               this.addPending(entry);
               if(contentRecordKey != null && !Arrays.equals(recordKey, contentRecordKey))
                  this.addPending(new IndexEntry(contentRecordKey, contentDigest, entry.offset, entry.length, entry.segment));
            }
            if(this.pendingByKey.size() >= FLUSH_THRESHOLD || this.pendingByContent.size() >= FLUSH_THRESHOLD)
               this.flush();
         }
      }

      private static boolean matches(IndexEntry entry, byte[] digest) {
         return entry != null && entry.length >= 0 && Arrays.equals(entry.contentDigest, digest);
      }

      public void delete(String generation, String key) throws IOException {
         synchronized(this.monitor) {
            this.ensureOpen();
            this.addPending(new IndexEntry(keyDigest(generation, key), new byte[32], 0L, -1, 0));
            this.flush();
         }
      }

      public void deleteIfIdentity(String generation, String key, String contentDigestHex) throws IOException {
         final byte[] recordKey = keyDigest(generation, key);
         final byte[] expectedDigest = hexToBytes(contentDigestHex);
         synchronized(this.monitor) {
            this.ensureOpen();
            try(FileLock ignored = this.lockFile.getChannel().lock()) {
               this.replayJournal(true);
               IndexEntry entry = this.pendingByKey.get(toHex(recordKey));
               if(entry == null)
                  entry = this.index.find(recordKey);
               if(entry == null || entry.length < 0 || !Arrays.equals(entry.contentDigest, expectedDigest))
                  return;
               this.addPending(new IndexEntry(recordKey, new byte[32], 0L, -1, 0));
               this.commitPending();
            }
         }
      }

      public void markFailed(String generation, String key) throws IOException {
         synchronized(this.monitor) {
            this.ensureOpen();
            this.addPending(new IndexEntry(keyDigest(generation, key), new byte[32], 0L, -2, 0));
            this.flush();
         }
      }

      public static String digestHex(byte[] bytes) {
         return toHex(sha256(bytes));
      }

      private void addPending(IndexEntry entry) {
         if(this.pendingByKey.isEmpty()) {
            this.pendingSinceNanos = System.nanoTime();
         }
         this.pendingByKey.put(toHex(entry.key), entry);
         if(entry.length >= 0)
            this.pendingByContent.put(toHex(entry.contentDigest), entry);
      }

      public void flush() throws IOException {
         synchronized(this.monitor) {
            this.ensureOpen();
            if(this.pendingByKey.isEmpty())
               return;
            try(FileLock ignored = this.lockFile.getChannel().lock()) {
               this.commitPending();
            } catch(IOException e) {
               this.lastFlushError = e;
               throw e;
            }
         }
      }

      private void commitPending() throws IOException {
         this.replayJournal(true);
         for(RandomAccessFile segment : this.segments.values())
            segment.getChannel().force(true);
         this.forceDirectory(this.directory);
         final long committedJournalLength = this.journalCommitPoint;
         long appendPoint = committedJournalLength;
         try {
            final ByteBuffer records = ByteBuffer.allocate(RECORD_SIZE * Math.min(512, this.pendingByKey.size()));
            CRC32 crc = new CRC32();
            for(IndexEntry entry : this.pendingByKey.values()) {
               if(records.remaining() < RECORD_SIZE) {
                  final int written = records.position();
                  records.flip();
                  writeFully(this.journal.getChannel(), records, appendPoint);
                  appendPoint += written;
                  records.clear();
               }
               final int before = records.position();
               records.put(entry.key).put(entry.contentDigest).putLong(entry.offset)
                  .putInt(entry.length).putInt(entry.segment);
               crc.reset();
               crc.update(records.array(), before, RECORD_SIZE - 4);
               records.putInt((int)crc.getValue());
            }
            if(records.position() > 0) {
               final int written = records.position();
               records.flip();
               writeFully(this.journal.getChannel(), records, appendPoint);
               appendPoint += written;
            }
            this.journal.getChannel().force(true);
            // The commit point moves only after every record and its checksum are written and forced.
            ByteBuffer commitPoint = ByteBuffer.allocate(8).putLong(appendPoint);
            commitPoint.flip();
            writeFully(this.journal.getChannel(), commitPoint, 8L);
            this.journal.getChannel().force(true);
         } catch(IOException e) {
            // Roll the journal back to the last commit point; the in-memory index is still unchanged.
            this.journal.setLength(committedJournalLength);
            ByteBuffer commitPoint = ByteBuffer.allocate(8).putLong(committedJournalLength);
            commitPoint.flip();
            writeFully(this.journal.getChannel(), commitPoint, 8L);
            throw e;
         }
         for(IndexEntry entry : this.pendingByKey.values()) {
            this.applyEntry(entry);
         }
         this.entriesSinceIndexWrite += this.pendingByKey.size();
         this.pendingByKey.clear();
         this.pendingByContent.clear();
         this.journalCommitPoint = appendPoint;
         this.lastFlushError = null;
         if(this.entriesSinceIndexWrite >= COMPACT_THRESHOLD ||
            System.nanoTime() - this.lastIndexWriteNanos >= FLUSH_INTERVAL_NANOS) {
            this.writeIndex();
         }
      }

      public void compact() throws IOException {
         synchronized(this.monitor) {
            this.flush();
            try(FileLock ignored = this.lockFile.getChannel().lock()) {
               this.replayJournal(true);
               this.nextSegment();
               // Live payloads are copied into fresh segments once per content digest; every key
               // is then repointed at the copy.
               final RecordIndex compacted = new RecordIndex(false);
               for(int slot = 0; slot < index.capacity(); ++slot) {
                  final IndexEntry entry = index.entryAt(slot);
                  if(entry == null || entry.length < 0) {
                     continue;
                  }
                  IndexEntry existing = compacted.find(entry.contentDigest);
                  if(existing == null) {
                     final byte[] payload = new byte[entry.length];
                     if(!readFully(this.segmentFile(entry.segment).getChannel(), ByteBuffer.wrap(payload), entry.offset) ||
                        !Arrays.equals(sha256(payload), entry.contentDigest)) {
                        throw new IOException("cannot compact corrupt cache payload");
                     }
                     RandomAccessFile segment = this.segmentFile(this.currentSegment);
                     long offset = segment.length();
                     if(offset > MAX_SEGMENT_BYTES - payload.length) {
                        segment = this.segmentFile(this.nextSegment());
                        offset = segment.length();
                     }
                     writeFully(segment.getChannel(), ByteBuffer.wrap(payload), offset);
                     existing = new IndexEntry(entry.contentDigest, entry.contentDigest,
                        offset, payload.length, this.currentSegment);
                     compacted.put(existing);
                  }
                  this.addPending(new IndexEntry(entry.key, entry.contentDigest,
                     existing.offset, existing.length, existing.segment));
                  if(this.pendingByKey.size() >= FLUSH_THRESHOLD) {
                     this.commitPending();
                  }
               }
               if(!this.pendingByKey.isEmpty())
                  this.commitPending();
            }
            this.flush();
         }
      }

      private void ensureOpen() throws IOException {
         if(this.closed)
            throw new IOException("contiguous cache is closed");
      }

      private static Object lockFor(String path) {
         final Object created = new Object();
         final Object existing = LOCKS_BY_PATH.putIfAbsent(path, created);
         return existing == null ? created : existing;
      }

      private void checkJournalHeader() throws IOException {
         if(this.journal.length() < JOURNAL_HEADER_SIZE) {
            this.resetJournal();
            return;
         }
         final ByteBuffer header = ByteBuffer.allocate(JOURNAL_HEADER_SIZE);
         if(!readFully(this.journal.getChannel(), header, 0L))
            throw new IOException("incomplete cache journal header");
         header.flip();
         final int magic = header.getInt();
         final int version = header.getInt();
         if(magic == JOURNAL_MAGIC && version != 1)
            throw new IOException("unsupported contiguous cache journal");
         final long committed = header.getLong();
         if(magic != JOURNAL_MAGIC || committed < JOURNAL_HEADER_SIZE ||
            (committed - JOURNAL_HEADER_SIZE) % RECORD_SIZE != 0) {
            this.resetJournal();
         }
      }

      private void resetJournal() throws IOException {
         final long length = this.journal.length();
         long committed = length < JOURNAL_HEADER_SIZE ? JOURNAL_HEADER_SIZE
            : JOURNAL_HEADER_SIZE + ((length - JOURNAL_HEADER_SIZE) / RECORD_SIZE) * RECORD_SIZE;
         final ByteBuffer header = ByteBuffer.allocate(JOURNAL_HEADER_SIZE);
         header.putInt(JOURNAL_MAGIC).putInt(1).putLong(committed).flip();
         writeFully(this.journal.getChannel(), header, 0L);
         this.journal.setLength(committed);
         this.journal.getChannel().force(true);
         this.forceDirectory(this.directory);
      }


      private void loadIndex() throws IOException {
         if(!this.indexFile.isFile())
            return;
         try(RandomAccessFile source = new RandomAccessFile(this.indexFile, "r")) {
            final ByteBuffer header = ByteBuffer.allocate(INDEX_HEADER_SIZE);
            if(!readFully(source.getChannel(), header, 0L))
               return;
            final byte[] headerBytes = header.array();
            header.flip();
            if(header.getInt() != INDEX_MAGIC || header.getInt() != 1)
               return;
            final long committed = header.getLong();
            final int entries = header.getInt();
            final int checksum = header.getInt();
            if(entries < 0 || committed < JOURNAL_HEADER_SIZE || committed > this.journal.length() ||
               (committed - JOURNAL_HEADER_SIZE) % RECORD_SIZE != 0 ||
               source.length() != INDEX_HEADER_SIZE + (long)entries * RECORD_SIZE ||
               checksum != crc32Prefix(headerBytes, 20)) {
               return;
            }
            final RecordIndex loaded = new RecordIndex();
            loaded.ensureCapacity(entries);
            final ByteBuffer chunk = ByteBuffer.allocate(512 * RECORD_SIZE);
            final CRC32 crc = new CRC32();
            for(int done = 0; done < entries; done += 512) {
               final int count = Math.min(512, entries - done);
               chunk.clear().limit(count * RECORD_SIZE);
               if(!readFully(source.getChannel(), chunk, INDEX_HEADER_SIZE + (long)done * RECORD_SIZE)) {
                  return;
               }
               for(int offset = 0; offset < count * RECORD_SIZE; offset += RECORD_SIZE) {
                  if(loaded.load(chunk, offset, crc) < 0) {
                     return;
                  }
               }
            }
            this.index.replaceWith(loaded);
            for(int slot = loaded.used.nextSetBit(0); slot >= 0; slot = loaded.used.nextSetBit(slot + 1)) {
               if(loaded.lengths[slot] >= 0)
                  this.contentIndex.copyEntry(loaded, slot);
            }
            this.journalCommitPoint = committed;
         }
      }

      private void replayJournal(boolean writeLock) throws IOException {
         if(!writeLock) {
            final ByteBuffer commitWatermark = ByteBuffer.allocate(8);
            if(!readFully(this.journal.getChannel(), commitWatermark, 8L))
               throw new IOException("incomplete cache journal commit point");
            commitWatermark.flip();
            if(commitWatermark.getLong() == this.journalCommitPoint)
               return;
            try(FileLock ignored = this.lockFile.getChannel().lock(0L, Long.MAX_VALUE, true)) {
               this.replayRecords(false);
            }
            return;
         }
         this.replayRecords(writeLock);
      }

      private void replayRecords(boolean writeLock) throws IOException {
         final ByteBuffer commitWatermark = ByteBuffer.allocate(8);
         if(!readFully(this.journal.getChannel(), commitWatermark, 8L))
            throw new IOException("incomplete cache journal commit point");
         commitWatermark.flip();
         long committed = commitWatermark.getLong();
         final long length = this.journal.length();
         if(writeLock && committed >= JOURNAL_HEADER_SIZE) {
            committed = Math.min(committed, length);
            committed -= (committed - JOURNAL_HEADER_SIZE) % RECORD_SIZE;
         }
         if(committed < JOURNAL_HEADER_SIZE || committed > length ||
            (committed - JOURNAL_HEADER_SIZE) % RECORD_SIZE != 0) {
            throw new IOException("invalid cache journal commit point");
         }
         if(committed < this.journalCommitPoint) {
            this.index.clear();
            this.contentIndex.clear();
            this.journalCommitPoint = JOURNAL_HEADER_SIZE;
         }
         final int recordBatch = (int)Math.min(512L, (committed - this.journalCommitPoint) / RECORD_SIZE);
         final ByteBuffer records = ByteBuffer.allocate(recordBatch * RECORD_SIZE);
         final CRC32 crc = new CRC32();
         while(this.journalCommitPoint <= committed - RECORD_SIZE) {
            final int count = (int)Math.min(recordBatch, (committed - this.journalCommitPoint) / RECORD_SIZE);
            records.clear().limit(count * RECORD_SIZE);
            if(!readFully(this.journal.getChannel(), records, this.journalCommitPoint)) {
               break;
            }
            for(int offset = 0; offset < count * RECORD_SIZE; offset += RECORD_SIZE) {
               final int slot = this.index.load(records, offset, crc);
               if(slot >= 0 && this.index.lengths[slot] >= 0) {
                  this.contentIndex.copyEntry(this.index, slot);
               }
               this.journalCommitPoint += RECORD_SIZE;
            }
         }
         if(writeLock && this.journalCommitPoint != this.journal.length()) {
            this.journal.setLength(this.journalCommitPoint);
            final ByteBuffer commitPoint = ByteBuffer.allocate(8).putLong(this.journalCommitPoint);
            commitPoint.flip();
            writeFully(this.journal.getChannel(), commitPoint, 8L);
            this.journal.getChannel().force(true);
         }
      }

      private void applyEntry(IndexEntry entry) {
         this.index.put(entry);
         if(entry.length >= 0) {
            this.contentIndex.put(new IndexEntry(entry.contentDigest, entry.contentDigest,
               entry.offset, entry.length, entry.segment));
         }
      }

      private void writeIndex() throws IOException {
         final File next = new File(this.directory, "index.next");
         try(RandomAccessFile output = new RandomAccessFile(next, "rw")) {
            output.setLength(0L);
            final ByteBuffer header = ByteBuffer.allocate(INDEX_HEADER_SIZE);
            header.putInt(INDEX_MAGIC).putInt(1).putLong(this.journalCommitPoint).putInt(this.index.size);
            header.putInt(crc32Prefix(header.array(), 20));
            header.flip();
            writeFully(output.getChannel(), header, 0L);
            this.index.save(output.getChannel(), INDEX_HEADER_SIZE);
            output.getChannel().force(true);
         }
         Files.move(next.toPath(), this.indexFile.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
         this.forceDirectory(this.directory);
         this.entriesSinceIndexWrite = 0;
         this.lastIndexWriteNanos = System.nanoTime();
      }

      private RandomAccessFile segmentFile(int number) throws IOException {
         if(number < 0)
            throw new IOException("invalid cache segment");
         RandomAccessFile segment = this.segments.get(number);
         if(segment == null) {
            segment = new RandomAccessFile(new File(this.directory, "segment-" + number + ".data"), "rw");
            this.segments.put(number, segment);
         }
         return segment;
      }

      private int nextSegment() throws IOException {
         int highest = this.currentSegment;
         final String[] children = this.directory.list();
         if(children == null)
            throw new IOException("could not list cache segments");
         for(int i = 0; i < children.length; ++i) {
            final String name = children[i];
            if(!name.startsWith("segment-") || !name.endsWith(".data"))
               continue;
            try {
               highest = Math.max(highest, Integer.parseInt(name.substring(8, name.length() - 5)));
            } catch(NumberFormatException ignored) {
            }
         }
         if(highest == Integer.MAX_VALUE)
            throw new IOException("cache segment limit reached");
         this.currentSegment = highest + 1;
         return this.currentSegment;
      }

      public IOException getLastFlushError() {
         synchronized(this.monitor) {
            return this.lastFlushError;
         }
      }

      public boolean isDirectoryForceSupported() {
         synchronized(this.monitor) {
            return this.directoryForceSupported;
         }
      }

      private void forceDirectory(File directory) throws IOException {
         if(!this.directoryForceSupported) {
            return;
         }
         // Directories are not forced on Windows.
         if(System.getProperty("os.name", "")
               .toLowerCase(Locale.ROOT).startsWith("windows")) {
            this.directoryForceSupported = false;
            return;
         }
         try(FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ)) {
            channel.force(true);
         } catch(UnsupportedOperationException e) {
            this.directoryForceSupported = false;
            if(DEBUG) {
               System.err.println("[Cache] filesystem does not support directory force");
            }
         }
      }

      @Override
      public void close() throws IOException {
         synchronized(this.monitor) {
            if(this.closed)
               return;
            this.flushTask.cancel(false);
            IOException failure = null;
            try {
               this.flush();
            } catch(IOException e) {
               failure = e;
            }
            this.closed = true;
            for(RandomAccessFile segment : new ArrayList<RandomAccessFile>(this.segments.values())) {
               try {
                  segment.close();
               } catch(IOException e) {
                  if(failure == null) failure = e; else failure.addSuppressed(e);
               }
            }
            try {
               this.journal.close();
            } catch(IOException e) {
               if(failure == null) failure = e; else failure.addSuppressed(e);
            }
            try {
               this.lockFile.close();
            } catch(IOException e) {
               if(failure == null) failure = e; else failure.addSuppressed(e);
            }
            if(failure != null)
               throw failure;
         }
      }

      private static byte[] keyDigest(String generation, String key) throws IOException {
         if(generation == null || generation.length() == 0 || key == null ||
            generation.indexOf(0) >= 0 || key.indexOf(0) >= 0)
            throw new IOException("invalid cache generation or key");
         return sha256((generation + '\u0000' + key).getBytes(StandardCharsets.UTF_8));
      }

      private static byte[] sha256(byte[] value) {
         final MessageDigest digest = SHA256_DIGEST.get();
         digest.reset();
         return digest.digest(value);
      }

      private static byte[] hexToBytes(String digest) throws IOException {
         if(digest.length() != 64)
            throw new IOException("invalid SHA-256 identity");
         final byte[] result = new byte[32];
         for(int i = 0; i < result.length; ++i) {
            final int high = Character.digit(digest.charAt(i * 2), 16);
            final int low = Character.digit(digest.charAt(i * 2 + 1), 16);
            if(high < 0 || low < 0)
               throw new IOException("invalid SHA-256 identity");
            result[i] = (byte)((high << 4) | low);
         }
         return result;
      }

      private static String toHex(byte[] value) {
         final char[] result = value.length == 32 ? HEX_BUFFER.get() : new char[value.length * 2];
         for(int i = 0; i < value.length; ++i) {
            result[i * 2] = "0123456789abcdef".charAt(value[i] >>> 4 & 15);
            result[i * 2 + 1] = "0123456789abcdef".charAt(value[i] & 15);
         }
         return new String(result);
      }

      private static ByteBuffer encodeEntry(IndexEntry entry) {
         final ByteBuffer output = ByteBuffer.allocate(RECORD_SIZE);
         output.put(entry.key).put(entry.contentDigest).putLong(entry.offset).putInt(entry.length)
            .putInt(entry.segment);
         output.putInt(crc32Prefix(output.array(), RECORD_SIZE - 4));
         output.flip();
         return output;
      }

      private static IndexEntry decodeEntry(byte[] value) {
         final ByteBuffer input = ByteBuffer.wrap(value);
         final byte[] key = new byte[32];
         final byte[] contentDigest = new byte[32];
         input.get(key).get(contentDigest);
         final long offset = input.getLong();
         final int length = input.getInt();
         final int segment = input.getInt();
         if(input.getInt() != crc32Prefix(value, RECORD_SIZE - 4) || offset < 0 ||
            length < -2 || length > MAX_RECORD_BYTES || segment < 0) {
            return null;
         }
         return new IndexEntry(key, contentDigest, offset, length, segment);
      }

      private static int crc32Prefix(byte[] value, int bytes) {
         final CRC32 crc = new CRC32();
         crc.update(value, 0, bytes);
         return (int)crc.getValue();
      }

      private static boolean readFully(FileChannel channel, ByteBuffer output, long offset) throws IOException {
         long position = offset;
         while(output.hasRemaining()) {
            final int read = channel.read(output, position);
            if(read < 0)
               return false;
            if(read == 0)
               throw new IOException("cache positional read made no progress");
            position += read;
         }
         return true;
      }

      private static void writeFully(FileChannel channel, ByteBuffer input, long offset) throws IOException {
         long position = offset;
         while(input.hasRemaining()) {
            final int written = channel.write(input, position);
            if(written <= 0)
               throw new IOException("cache positional write made no progress");
            position += written;
         }
      }

      private static final class IndexEntry {
         final byte[] key;
         final byte[] contentDigest;
         final long offset;
         final int length;
         final int segment;

         IndexEntry(byte[] key, byte[] contentDigest, long offset, int length, int segment) {
            this.key = key;
            this.contentDigest = contentDigest;
            this.offset = offset;
            this.length = length;
            this.segment = segment;
         }
      }

      // Open-addressing hash table over 32-byte keys.
      private static final class RecordIndex {
         byte[] keys = new byte[512];
         byte[] contentKeys;
         long[] offsets = new long[16];
         int[] lengths = new int[16];
         int[] segments = new int[16];
         BitSet used = new BitSet(16);
         int size;

         RecordIndex() {
            this(true);
         }

         RecordIndex(boolean indexContentDigest) {
            this.contentKeys = indexContentDigest ? new byte[512] : null;
         }

         int capacity() {
            return this.offsets.length;
         }

         void save(FileChannel channel, long offset) throws IOException {
            final ByteBuffer output = ByteBuffer.allocate(512 * RECORD_SIZE);
            final CRC32 crc = new CRC32();
            long position = offset;
            for(int slot = this.used.nextSetBit(0); slot >= 0; slot = this.used.nextSetBit(slot + 1)) {
               if(output.remaining() < RECORD_SIZE) {
                  final int written = output.position();
                  output.flip();
                  writeFully(channel, output, position);
                  position += written;
                  output.clear();
               }
               final int before = output.position();
               output.put(this.keys, slot * 32, 32)
                  .put(this.contentKeys == null ? this.keys : this.contentKeys, slot * 32, 32)
                  .putLong(this.offsets[slot])
                  .putInt(this.lengths[slot])
                  .putInt(this.segments[slot]);
               crc.reset();
               crc.update(output.array(), before, RECORD_SIZE - 4);
               output.putInt((int)crc.getValue());
            }
            if(output.position() > 0) {
               output.flip();
               writeFully(channel, output, position);
            }
         }

         IndexEntry find(byte[] key) {
            final int slot = slot(key);
            return this.used.get(slot) ? this.entryAt(slot) : null;
         }

         private int slot(byte[] key) {
            return this.probe(key, 0);
         }

         // FNV-1a over the 32-byte key, then linear probing.
         private int probe(byte[] key, int offset) {
            int hash = 0x811c9dc5;
            for(int i = 0; i < 32; ++i) {
               hash = (hash ^ (key[offset + i] & 0xff)) * 0x01000193;
            }
            int slot = hash & (this.capacity() - 1);
            while(this.used.get(slot) && !this.keyMatches(slot, key, offset)) {
               slot = (slot + 1) & (this.capacity() - 1);
            }
            return slot;
         }

         private boolean keyMatches(int slot, byte[] key, int offset) {
            final int base = slot * 32;
            for(int i = 0; i < 32; ++i)
               if(this.keys[base + i] != key[offset + i])
                  return false;
            return true;
         }

         IndexEntry entryAt(int slot) {
            if(!this.used.get(slot))
               return null;
            final int base = slot * 32;
            return new IndexEntry(Arrays.copyOfRange(this.keys, base, base + 32),
               this.contentKeys == null ? Arrays.copyOfRange(this.keys, base, base + 32)
                  : Arrays.copyOfRange(this.contentKeys, base, base + 32),
               this.offsets[slot], this.lengths[slot], this.segments[slot]);
         }

         void put(IndexEntry entry) {
            this.store(entry.key, 0, entry.contentDigest, 0,
               entry.offset, entry.length, entry.segment);
         }

         private int store(byte[] key, int keyOffset, byte[] content, int contentOffset, long offset,
            int length, int segment) {
            int slot = this.probe(key, keyOffset);
            if(!this.used.get(slot) && (this.size + 1L) * 10L >= (long)this.capacity() * 7L) {
               this.grow();
               slot = this.probe(key, keyOffset);
            }
            if(!this.used.get(slot)) {
               this.used.set(slot);
               ++this.size;
            }
            System.arraycopy(key, keyOffset, this.keys, slot * 32, 32);
            if(this.contentKeys != null) {
               System.arraycopy(content, contentOffset, this.contentKeys, slot * 32, 32);
            }
            this.offsets[slot] = offset;
            this.lengths[slot] = length;
            this.segments[slot] = segment;
            return slot;
         }

         int load(ByteBuffer input, int offset, CRC32 crc) {
            crc.reset();
            crc.update(input.array(), offset, RECORD_SIZE - 4);
            final long recordOffset = input.getLong(offset + 32 + 32);
            final int length = input.getInt(offset + 32 + 32 + 8);
            final int segment = input.getInt(offset + 32 + 32 + 12);
            if(input.getInt(offset + RECORD_SIZE - 4) != (int)crc.getValue() || recordOffset < 0 ||
               length < -2 || length > MAX_RECORD_BYTES || segment < 0)
               return -1;
            return this.store(input.array(), offset, input.array(), offset + 32,
               recordOffset, length, segment);
         }

         void copyEntry(RecordIndex source, int slot) {
            final byte[] sourceKeys = source.contentKeys == null ? source.keys : source.contentKeys;
            this.store(sourceKeys, slot * 32, sourceKeys, slot * 32,
               source.offsets[slot], source.lengths[slot], source.segments[slot]);
         }

         void ensureCapacity(int expected) throws IOException {
            int minimum = this.capacity();
            while((expected + 1L) * 10L >= (long)minimum * 7L) {
               if(minimum > 0x1ffffff)
                  throw new IOException("contiguous cache index exceeds array bounds");
               minimum *= 2;
            }
            if(minimum != this.capacity()) {
               this.allocate(minimum);
            }
         }

         private void allocate(int length) {
            this.keys = new byte[32 * length];
            if(this.contentKeys != null)
               this.contentKeys = new byte[32 * length];
            this.offsets = new long[length];
            this.lengths = new int[length];
            this.segments = new int[length];
            this.used = new BitSet(length);
         }

         void replaceWith(RecordIndex source) {
            this.keys = source.keys;
            this.contentKeys = source.contentKeys;
            this.offsets = source.offsets;
            this.lengths = source.lengths;
            this.segments = source.segments;
            this.used = source.used;
            this.size = source.size;
         }

         private void grow() {
            final RecordIndex larger = new RecordIndex(this.contentKeys != null);
            larger.allocate(this.capacity() * 2);
            for(int slot = this.used.nextSetBit(0); slot >= 0; slot = this.used.nextSetBit(slot + 1)) {
               larger.store(this.keys, slot * 32, this.contentKeys == null ? this.keys : this.contentKeys,
                  slot * 32, this.offsets[slot], this.lengths[slot], this.segments[slot]);
            }
            this.replaceWith(larger);
         }

         void clear() {
            this.keys = new byte[512];
            if(this.contentKeys != null)
               this.contentKeys = new byte[512];
            this.offsets = new long[16];
            this.lengths = new int[16];
            this.segments = new int[16];
            this.used = new BitSet(16);
            this.size = 0;
         }

      }

      public static final class CachedRecord {
         private byte[] bytes;
         private final byte[] key;

         private CachedRecord(byte[] bytes, byte[] key) {
            this.bytes = bytes; this.key = key.clone();
         }
         public synchronized boolean isXlc1() { this.checkNotTransferred(); return BlockStore.isXlc1Record(bytes); }
         private void checkNotTransferred() {
            if(this.bytes == null) throw new IllegalStateException("record bytes already transferred");
         }
         public synchronized byte[] getKeyDigest() {
            checkNotTransferred();
            return key.clone();
         }
         public synchronized byte[] takeIfMatches(int payloadLength, int decodedLength,
               byte[] expectedDigests, int expectedOffset) {
            checkNotTransferred();
            if(expectedDigests == null || expectedOffset < 0 || expectedOffset > expectedDigests.length - 32)
               throw new IllegalArgumentException("expected SHA-256 row is incomplete");
            if(bytes.length != payloadLength || bytes.length < 13 || !BlockStore.isXlc1Record(bytes)
               || BlockStore.readUInt32(bytes, 4) != decodedLength
               || BlockStore.readUInt32(bytes, 8) != bytes.length - 12L) return null;
            for(int i = 0; i < 32; ++i) if(key[i] != expectedDigests[expectedOffset + i]) return null;
            return this.takeBytes();
         }
         public synchronized byte[] takeBytes() {
            checkNotTransferred();
            final byte[] result = this.bytes;
            this.bytes = null;
            return result;
         }
      }
   }
}
