/*
 * Stand-in for a Fire TV's (or another TV's) DIAL answer, which can't be had here. On UDP 1900, joined
 * to 239.255.255.250, it answers an M-SEARCH for urn:dial-multiscreen-org:service:dial:1 with that ST
 * and a LOCATION on its own small HTTP server at the given address of this machine; that serves a
 * device description with the given friendlyName, manufacturer, modelName and UDN.
 * Run it inside the loopback-only namespace, like the app (scripts/loopback):
 *   java stubs/device/firetvstub/DialDevice.java 127.0.0.2 "Living Room" Amazon AFTMM uuid:1234
 */
package firetvstub;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

public class DialDevice {
    static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";

    private final MulticastSocket ssdp = new MulticastSocket(1900);
    private final HttpServer http;
    private final String location;

    public DialDevice(String address, String name, String manufacturer, String model, String udn) throws IOException {
        ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        location = "http://" + address + ":" + http.getAddress().getPort() + "/dd.xml";
        final byte[] description = ("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<friendlyName>" + name + "</friendlyName><manufacturer>" + manufacturer + "</manufacturer>"
                + "<modelName>" + model + "</modelName><UDN>" + udn + "</UDN></device></root>\n")
                .getBytes(StandardCharsets.UTF_8);
        http.createContext("/dd.xml", exchange -> {
            System.out.println("dial " + address + ": description fetched");
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            // The DIAL spec has a device answer this fetch with an Application-URL header, which
            // this stub does not send.
            exchange.sendResponseHeaders(200, description.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(description);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        new DialDevice(args[0], args[1], args[2], args[3], args[4]).start();
    }

    public DialDevice start() {
        http.start();
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!ssdp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    ssdp.receive(packet);
                    String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    if (request.startsWith("M-SEARCH") && request.contains("ST: " + DIAL)) {
                        System.out.println("dial: M-SEARCH from " + packet.getSocketAddress() + ", answering " + location);
                        // Only ST and LOCATION are sent, without the CACHE-CONTROL, EXT, USN and
                        // SERVER headers that a UPnP search response carries.
                        byte[] answer = ("HTTP/1.1 200 OK\r\nST: " + DIAL + "\r\nLOCATION: " + location + "\r\n\r\n")
                                .getBytes(StandardCharsets.UTF_8);
                        ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
        return this;
    }

    public void close() {
        ssdp.close();
        http.stop(0);
    }
}
