package com.wn.retail.jpos113base.comm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;

import jpos.JposConst;

/**
 * The claim of a device across processes and service instances: a lock on
 * the file "name".claim in java.io.tmpdir. The holder's application name
 * stands in the file while it holds the claim.
 */
public class SemClaimer {

  /** wait between two tries to get the claim, in ms */
  private static final int RETRY_TIME = 50;

  private final RandomAccessFile file;

  private final FileChannel channel;

  private FileLock lock;

  public SemClaimer(String name) throws IOException {
    file = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), name + ".claim"), "rw");
    channel = file.getChannel();
  }

  /**
   * @param timeout  ms to wait for the claim; JPOS_FOREVER waits, 0 tries once
   * @param applName name of the claiming application, given by getApplName()
   * @return 0 when the claim is held, -1 when the timeout passed first
   */
  public int claim(int timeout, String applName) {
    long end = System.currentTimeMillis() + timeout;
    try {
      while ((lock = tryLock()) == null) {
        if (timeout != JposConst.JPOS_FOREVER && System.currentTimeMillis() >= end) {
          return -1;
        }
        Thread.sleep(RETRY_TIME);
      }
      file.setLength(0);
      file.write(applName.getBytes(StandardCharsets.UTF_8));
      return 0;
    } catch (IOException e) {
      return -1;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }

  /** Gives the claim up. */
  public void release() {
    try {
      if (lock != null) {
        file.setLength(0);
        lock.release();
        lock = null;
      }
    } catch (IOException e) {
      lock = null;
    }
  }

  /** Frees the file handle (and a claim still held). */
  public void close() {
    try {
      file.close();
    } catch (IOException e) {
      // nothing left to free
    }
  }

  /** @return the application name of the holder of the claim, "" when nobody holds it */
  public String getApplName() {
    try {
      FileLock probe = lock == null ? tryLock() : null;
      if (probe != null) {
        probe.release();
        return "";
      }
      byte[] name = new byte[(int) file.length()];
      file.seek(0);
      file.readFully(name);
      return new String(name, StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  /** @return the lock, null when another process or instance holds it */
  private FileLock tryLock() throws IOException {
    try {
      return channel.tryLock();
    } catch (OverlappingFileLockException e) {
      return null;
    }
  }
}
