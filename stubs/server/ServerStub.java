package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the game server, which is not rebuilt: plain Java SE. It waits for the client on
 * a port of this machine, prints each command the client sends (control characters as \\uXXXX)
 * and sends what is typed on its standard input: a text line as one message (\\uXXXX decoded),
 * and "!bin KIND NAME [ARGS...] FILE" as one binary frame with the file's bytes. Whoever runs it
 * plays the server. Usage: ServerStub [PORT] (default 7070).
 */
public final class ServerStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + port);
        final Socket client = server.accept();
        System.out.println("client connected");
        new Thread() {
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    while (true) System.out.println("> " + escape(in.readUTF()));
                } catch (Exception e) {
                    System.out.println("client gone: " + e);
                    System.exit(0);
                }
            }
        }.start();
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = console.readLine()) != null) {
            if (line.startsWith("!bin ")) {
                // the last word is the file, the words before it form the frame's text
                int cut = line.lastIndexOf(' ');
                File file = new File(line.substring(cut + 1));
                byte[] data = new byte[(int) file.length()];
                FileInputStream fin = new FileInputStream(file);
                new DataInputStream(fin).readFully(data);
                fin.close();
                out.writeUTF("#bin " + line.substring(5, cut));
                out.writeInt(data.length);
                out.write(data);
            } else {
                out.writeUTF(unescape(line));
            }
            out.flush();
        }
    }

    static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7f) {
                String hex = Integer.toHexString(c);
                sb.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }
}
