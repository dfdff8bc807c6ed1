/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): the last step of a handshake,
 * run over the encrypted streams (so it confirms the key). The server writes its finish message first,
 * the client answers; a code other than 0 refuses the tunnel.
 * A message is a code byte and a modified-UTF-8 text (DataOutputStream.writeUTF).
 */
package uz.yt.eimzo.tunnel.common.handshake;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;

public abstract class FinishMessageHandler<P> {

    public abstract void handle(Context context, InputOutputStream ios, Agreement<P> agreement) throws Exception;

    protected Message read(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        byte code = dis.readByte();
        return new Message(code, dis.readUTF());
    }

    protected void write(OutputStream out, byte code, String message) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(code);
        dos.writeUTF(message);
        out.write(baos.toByteArray());
        out.flush();
    }

    public static class Message {

        private final byte code;
        private final String message;

        public Message(byte code, String message) {
            this.code = code;
            this.message = message;
        }

        public byte getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
