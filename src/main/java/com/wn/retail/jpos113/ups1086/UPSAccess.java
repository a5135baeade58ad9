/*
 * Client for a UPS monitoring server over TCP. ups_Open connects a socket and sends LOGON,
 * ups_CmdRsp sends one text command and reads one reply, and ups_Close sends LOGOFF and closes the
 * socket. Replies go through UPSAccessStandardData and UPSAccessGenericResponse, whose errCode
 * decides success. ups_Open must come first, because it creates the socket and streams and sets
 * connectionId, which ups_CmdRsp puts into every command. The two static helpers render byte
 * arrays as text for debug output.
 */
package com.wn.retail.jpos113.ups1086;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class UPSAccess implements UPSAccessConst {

  /**
   * Created by ups_Open; ups_CmdRsp sets its read timeout and ups_Close closes it.
   */
  Socket s;

  InputStream from_server;

  OutputStream to_server;

  /**
   * Static, so the value passed to any constructor switches debug printing for every instance.
   */
  static boolean debug = false;

  /**
   * Static and so shared by all instances; it holds the last command built by ups_CmdRsp.
   */
  static String cmd_buffer = "";

  /**
   * Set from the clock in ups_Open and written into every command, so the server sees the same id
   * from LOGON to LOGOFF.
   */
  long connectionId;

  public UPSAccess(boolean debug) {
      UPSAccess.debug = debug;
  }

  /**
   * Returns UPS_SUCCESS only when the socket opens, the LOGON reply arrives in time and its error
   * field parses to 0; otherwise it returns UPSERR_LOGON_FAILED. A failed socket open is only
   * printed, the LOGON attempt that follows then fails, and the caller still gets the failure
   * code.
   */
  public int ups_Open(String host, int port) {

      int rc = UPSERR_LOGON_FAILED;
      // LOGON reply buffer; one read fills at most 100 bytes and the rest stays zero.
      byte rsp_buf[] = new byte[100];

      if (UPSAccess.debug) {
          System.out.println("ups_Open: host = " + host + " port = " + port);
      }

      try {
          s = new Socket(host, port);
          from_server = s.getInputStream();
          to_server = s.getOutputStream();

          if (UPSAccess.debug) {
              System.out.println("ups_Open: Connected to "
                      + s.getInetAddress() + ":" + s.getPort());
          }
      }
      catch (Exception e) {
          System.err.println(e);
          System.err.println("ups_Open: Error during socket opening");
      }

      // Taken after the socket is open and before LOGON, so the LOGON command already carries this
      // id.
      connectionId = System.currentTimeMillis();

      /*
       * send LOGON command to the UPS Monitor Server MPS 1086
       */

      if (ups_CmdRsp(CMD_LOGON, rsp_buf, LOGON_TIMEOUT) >= 0) {
          if (UPSAccess.debug) {
              System.out.println("ups_Open: Response received for LOGON command!");
          }

          // An empty error field leaves errCode at 0, which counts as success below.
          UPSAccessStandardData usr = new UPSAccessStandardData(rsp_buf);
          UPSAccessGenericResponse rsp = new UPSAccessGenericResponse(usr);
          if (UPSAccess.debug) {
              System.out.println("rsp.errCode= " + rsp.errCode);
          }

          /*
           * Returns the status of the LOGON request
           */

          if (rsp.errCode == 0) {
              rc = UPS_SUCCESS;
              if (UPSAccess.debug) {
                  System.out.println("ups_Open: LOGON to MPS1086 succeeds");
              }
          }
          else // LOGON request responds with error
          {
              // The socket is closed on a refused LOGON, so a failed ups_Open leaves no open
              // connection and needs no ups_Close.
              try {
                  s.close();
                  if (UPSAccess.debug) {
                      System.out.println("ups_Open: closing socket (ErrorCode in LOGON response)");
                  }
              }
              catch (Exception e) {
                  System.err.println(e);
                  System.err.println("ups_Open: Error during socket close");
              }

              rc = UPSERR_LOGON_FAILED;
              if (UPSAccess.debug) {
                  System.out.println("ups_Open: LOGON to MPS1086 fails");
              }
          }
      }
      else // LOGON request fails
      {
          try {
              s.close();
              if (UPSAccess.debug) {
                  System.out.println("ups_Open: closing socket (LOGON fails)");
              }
          }
          catch (Exception e) {
              System.err.println(e);
              System.err.println("ups_Open: Error during socket close");
          }

          rc = UPSERR_LOGON_FAILED;
          if (UPSAccess.debug) {
              System.out.println("ups_Open: LOGON to MPS1086 fails");
          }
      }

      return rc;
  }

  /**
   * Sends LOGOFF and closes the socket in every case, returning UPS_SUCCESS when the reply's error
   * field is 0 and UPSERR_LOGOFF_FAILED when the reply is refused, missing or late.
   */
  public int ups_Close() {
      int rc = 0;
      byte rsp_buf[] = new byte[100];

      /*
       * send LOGOFF command to the UPS Monitor Server MPS 1086
       */
      if (ups_CmdRsp(CMD_LOGOFF, rsp_buf, LOGOFF_TIMEOUT) >= 0) {
          UPSAccessStandardData usr = new UPSAccessStandardData(rsp_buf);
          UPSAccessGenericResponse rsp = new UPSAccessGenericResponse(usr);

          if (rsp.errCode == 0) {
              rc = UPS_SUCCESS;
              if (UPSAccess.debug) {
                  System.out.println("ups_Close: LOGOFF to MPS1086 succeeds");
              }
          }
          else {
              rc = UPSERR_LOGOFF_FAILED;
              if (UPSAccess.debug) {
                  System.out.println("ups_Close: LOGOFF to MPS1086 failed");
              }

          }
      }
      else // LOGOFF fails - close socket anyway
      {
          rc = UPSERR_LOGOFF_FAILED;
          if (UPSAccess.debug) {
              System.out.println("ups_Close: LOGOFF to MPS1086 failed");
          }
      }

      // close socket
      try {
          // Runs after both branches, so the socket is closed even when LOGOFF fails.
          s.close();

      }
      catch (Exception e) {
          System.err.println(e);
          System.err.println("ups_Close: Error during socket close");
      }
      if (UPSAccess.debug) {
          System.out.println("ups_Close: Socket Connection closed");
      }

      return rc;

  }

  /**
   * Synchronized, so two threads using one instance cannot interleave their write and read on the
   * stream. Returns 0 when a reply was read within timeout milliseconds, and -1 on end of stream,
   * an I/O error, a read timeout or an overrun; 0 says nothing about the server's error field,
   * which the caller parses from rsp.
   */
  public synchronized int ups_CmdRsp(String cmd, byte rsp[], int timeout) {

      /*
       * builds together the commandstring
       */
      cmd_buffer = DEVICE_NAME + " " + connectionId + " ";
      cmd_buffer = cmd_buffer + cmd;
      // Example with connectionId 12345 and cmd "LOGON": the bytes sent are "WINCLIENT 12345
      // LOGON" followed by a zero byte.
      cmd_buffer = cmd_buffer + (char) 0;

      // The deadline starts before the write, so sending and reading together must finish within
      // timeout.
      long maxTime = System.currentTimeMillis() + timeout;
      int rc = 0;

      try {

          to_server.write(cmd_buffer.getBytes());
          if (UPSAccess.debug) {
              System.out.println("ups_CmdRsp: sending command = " + cmd_buffer);

          }

          int ret;
          // A read waiting longer than timeout milliseconds throws SocketTimeoutException, which
          // the catch below turns into -1.
          s.setSoTimeout(timeout);
          // A single read, so a reply split across several TCP segments is only partly stored; rsp
          // receives at most rsp.length bytes.
          ret = from_server.read(rsp);
          if (ret == -1 || ret > rsp.length) {
              if (UPSAccess.debug) {
                  System.out.println("from_server.read()=" + ret + " fails! ");
              }
              rc = -1;
          }
          else {
              if (UPSAccess.debug) {
                  System.out.println("from_server.read()=" + ret + " response= "
                          + transformFromByteArray(rsp, 0, ret));
              }
              rc = 0;
          }
      }
      catch (Exception e) {
          System.err.println(e);
          System.err.println("ups_CmdRsp: Error while writing or reading via socket ");
          rc = -1;
      }

      // A reply that did arrive is still rejected when the whole exchange overran; with timeout
      // 2000, a read returning after 2100 ms gives -1.
      if (System.currentTimeMillis() > maxTime) {
          rc = -1;
      }

      return rc;
  }

  /**
   * Renders len bytes from offset as two lowercase hex digits plus a space each; bytes 10 and -1
   * give "0a ff ". offset + len must not pass the array end, or an ArrayIndexOutOfBoundsException
   * is thrown.
   */
  protected static String transformFromByteArrayToHex(byte[] b, int offset,
          int len) {
      StringBuffer sb = new StringBuffer();

      if (b == null) {
          return "<null>";
      }

      for (int i = offset; i < offset + len; i++) {
          int val = b[i] & 0xff;
          String hex = Integer.toHexString(val);
          if (hex.length() == 1) {
              sb.append("0");
          }

          sb.append(hex);
          sb.append(" ");
      }
      return sb.toString();
  }

  /**
   * Bytes above 32 are copied as characters and all others become \x plus two hex digits; 'A', 0
   * and -1 give "A\x00\xff". Since bytes are signed, 128 to 255 are negative and take the hex
   * path, while 127 is copied as is.
   */
  protected static String transformFromByteArray(byte[] b, int offset, int len) {
      StringBuffer sb = new StringBuffer();

      if (b == null) {
          return "<null>";
      }

      for (int i = offset; i < offset + len; i++) {
          if (b[i] > 32) {
              // is printable char
              sb.append((char) b[i]);
          }
          else {
              // control character, space or non-ASCII byte: shown as hex
              sb.append("\\x");
              String hex = Integer.toHexString(b[i] & 0xff);
              if (hex.length() == 1) {
                  sb.append("0");
              }
              sb.append(hex);
          }

      }
      return sb.toString();
  }
}
