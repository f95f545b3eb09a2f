package unnamed;

import java.io.IOException;

/**
   StreamedRef wraps a generic object adding a streamable message key
   to allow deterministic encryption with external references.
**/

public final class StreamedRef
{
   private long keyValue;
   private Object value;
   private int position;
   private int keyHigh;
   private byte[] keyBuffer;

   public StreamedRef(long key, Object value)
   {
      this.keyValue = key;
      this.value = value;
   }

   public final Object getValue()
   {
      return this.value;
   }

   // On stream read is decrypted, parsed and retreived object is
   // stored as a wrapped object reference.
   public StreamedRef(ObjectStreamer in)
      throws IOException, CodedException
   {
      // The version number is read and not checked.
      in.readInt();    // Data version
      this.keyValue = in.readLong();
      // The payload must be a byte array; the same XOR turns it back into a nested stream.
      byte[] bytes = (byte[])in.readObject();
      this.value = in.deserialize(encrypt(bytes));
   }

   /**
    * Compares keys only; values are ignored.
    */
   public final boolean matches(StreamedRef other)
   {
      if (this.keyValue == other.keyValue)
         return true;
      return false;
   }

   /**
    * XOR is its own inverse, so this both encodes and decodes. Byte i is XORed with (keyBuffer[i %
    * 8] + keyHigh * (i + 1)) & 0xff, where keyBuffer holds the key's bytes, lowest first.
    */
   private byte[] encrypt(byte[] bytes) 
   {
      this.keyBuffer = new byte[8];
      long key = this.keyValue;
      for (int i = 0; i < 8; i++) {
         this.keyBuffer[i] = (byte)(key & 0xff);
         key >>= 8;
      }
      this.keyHigh = (int)(this.keyValue >> 32);
      this.position = 0;
      byte[] newBytes = new byte[bytes.length];
      // position is incremented before the multiply reads it, hence i + 1 above.
      for (int i = 0; i < bytes.length; i++){
         byte b = bytes[i];
         newBytes[i] = (byte)((b & 0xff) ^ 
                              (((this.keyBuffer[this.position++ % 8] + 
                                 this.keyHigh * this.position) & 0xff) ));
      }
      return newBytes;
   }

   public final void writeTo(ObjectStreamer out)
      throws IOException
   {
      out.writeLong(1); // Data version
      out.writeLong(this.keyValue);
      out.writeObject(encrypt(out.serialize(this.value)));
   }
      
}
