/*
 * Serializes the machine's network interfaces into one outer TLV 0x30 that wraps one inner 0x30
 * record per interface, in the order the platform enumerates them. Every element is built through
 * TagLengthValue, so all lengths follow its encoding. With no interfaces, the result is the two
 * bytes 0x30 0x00.
 */
package uz.yt.eimzo.kernel.plugin.randseed;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uz.yt.eimzo.kernel.utils.tlv.TagLengthValue;

/**
 * Сетевые настройки компьютера: для каждого интерфейса имя (0x01), MAC-адрес (0x02) и адреса (0x03) в TLV 0x30
 */
class NetConf {

    static byte[] encodeNetworkConfigInfo() throws SocketException {
        List<byte[]> interfaces = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            List<byte[]> fields = new ArrayList<>();
            fields.add(TagLengthValue.encode((byte) 0x01, ni.getName().getBytes(StandardCharsets.UTF_8)));
            // Null when the interface has no hardware address or it cannot be read; the 0x02 field
            // is then left out.
            byte[] mac = ni.getHardwareAddress();
            if (mac != null) {
                fields.add(TagLengthValue.encode((byte) 0x02, mac));
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                // Raw address bytes: 4 for IPv4, 16 for IPv6.
                fields.add(TagLengthValue.encode((byte) 0x03, address.getAddress()));
            }
            interfaces.add(TagLengthValue.encodeVector((byte) 0x30, fields.toArray(new byte[0][])));
        }
        return TagLengthValue.encodeVector((byte) 0x30, interfaces.toArray(new byte[0][]));
    }
}
