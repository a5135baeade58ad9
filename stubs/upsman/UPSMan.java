/*
 * Stand-in for UPSMan, the monitor server of the UPS MPS1086, and for the UPS
 * itself. It answers the commands that ups1086.UPSAccess sends from a simulated
 * UPS state (status flags and battery capacity) and shuts nothing down: a
 * SHUTDOWN_SYSTEM request is only printed and counted.
 *
 *   java stubs/upsman/UPSMan.java [port]     (default 5769)
 *
 * Lines typed into it change the UPS: "status 8" (0x8: running on battery),
 * "status 0" (mains power), "battCap 40" (battery capacity in percent).
 */
package upsman;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UPSMan implements Closeable {

  public static final int DEFAULT_PORT = 5769;

  /** number of fields in the answer to UPS_GET_INFO */
  private static final int INFO_FIELDS = 44;

  /** UPS status flags; 0x8: the system runs on battery */
  public volatile int status = 0;

  /** battery capacity in percent */
  public volatile double battCap = 100;

  private final AtomicInteger shutdownRequests = new AtomicInteger();

  private final ServerSocket server;

  private final Thread acceptor;

  private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

  public UPSMan(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    acceptor = new Thread(this::accept, "UPSMan-accept");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /** @return how many SHUTDOWN_SYSTEM requests came in */
  public int shutdownRequests() {
    return shutdownRequests.get();
  }

  /** Stops listening and drops every connection; the port is free when it returns. */
  @Override
  public void close() throws IOException {
    server.close();
    for (Socket s : connections) {
      s.close();
    }
    try {
      acceptor.join(); // the listening socket is let go once its accept() has returned
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void accept() {
    try {
      while (true) {
        Socket s = server.accept();
        connections.add(s);
        Thread t = new Thread(() -> serve(s), "UPSMan-" + s.getPort());
        t.setDaemon(true);
        t.start();
      }
    } catch (IOException e) {
      // closed
    }
  }

  private void serve(Socket s) {
    try (Socket socket = s) {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      String line;
      while ((line = readCommand(in)) != null) {
        // "<client> <connectionId> <COMMAND>"
        String[] words = line.split(" ", 3);
        String command = words.length == 3 ? words[2] : line;
        System.out.println("UPSMan: " + line);
        out.write(answer(command).getBytes(StandardCharsets.US_ASCII));
        out.flush();
      }
    } catch (IOException e) {
      // connection dropped
    } finally {
      connections.remove(s);
    }
  }

  /** @return the command up to its terminating zero byte, null at the end of the stream */
  private static String readCommand(InputStream in) throws IOException {
    ByteArrayOutputStream command = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != 0) {
      if (b < 0) {
        return null;
      }
      command.write(b);
    }
    return new String(command.toByteArray(), StandardCharsets.US_ASCII);
  }

  /** @return "netCode|errCode|upsCode|" followed by the command's own fields, each ending in '|' */
  private String answer(String command) {
    switch (command) {
      case "LOGON":
      case "LOGOFF":
        return "0|0|0|0|0|"; // iValue and fValue
      case "SHUTDOWN_SYSTEM":
        System.out.println("UPSMan: shutdown request " + shutdownRequests.incrementAndGet() + " (nothing is shut down)");
        return "0|0|0|0|0|";
      case "UPS_GET_INFO":
        // fields 1 to 44, libVersion to upsSfReserved; 20 is status, 23 battCap
        String[] fields = new String[INFO_FIELDS + 1];
        fields[20] = Integer.toString(status);
        fields[23] = Double.toString(battCap);
        StringBuilder info = new StringBuilder("0|0|0|");
        for (int i = 1; i <= INFO_FIELDS; i++) {
          info.append(fields[i] == null ? "" : fields[i]).append('|');
        }
        return info.toString();
      default:
        return "0|1|0|"; // UNKNOWN_FUNCTION_ERR
    }
  }

  public static void main(String[] args) throws IOException {
    UPSMan ups = new UPSMan(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    System.out.println("UPSMan stand-in on port " + ups.server.getLocalPort()
        + "; type \"status 8\" (on battery), \"status 0\" (mains) or \"battCap <percent>\"");
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = console.readLine()) != null) {
      String[] words = line.trim().split("\\s+");
      try {
        if (words.length == 2 && words[0].equals("status")) {
          ups.status = Integer.decode(words[1]);
        } else if (words.length == 2 && words[0].equals("battCap")) {
          ups.battCap = Double.parseDouble(words[1]);
        } else if (!line.trim().isEmpty()) {
          System.out.println("status <flags> | battCap <percent>");
        }
      } catch (NumberFormatException e) {
        System.out.println("not a number: " + words[1]);
      }
      System.out.println("UPS: status = " + ups.status + ", battCap = " + ups.battCap);
    }
    // standard input closed: go on serving until the process is stopped
    while (true) {
      try {
        Thread.sleep(Long.MAX_VALUE);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
