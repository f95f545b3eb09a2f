/*
 * Encodes objects into a compact tagged byte format on a DataOutputStream and decodes them from a
 * DataInputStream. Integers use a variable-length form whose first byte has the top bit clear; a
 * first byte of 0x80 or more is a type tag followed by content, and arrays, vectors and exception
 * records recurse through writeObject and readObject. The current output and input are shared
 * state: setOutput(null) swaps in an in-memory buffer read by toByteArray, while serialize and
 * deserialize work on a private stream and restore the previous ones, which lets StreamedRef nest
 * one encoding inside another.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ObjectStreamer
{
   // Stream types for non-primitive objects
   final static int OBJ_NULL      = 0x80; // Special case for null object
   final static int OBJ_EXCEPTION = 0x83; // Following object contains an exception
   final static int OBJ_INTARRAY  = 0x87; // Rest of the object is an array of integers
   final static int OBJ_REFS      = 0x88; // Rest of the object is a reference version of object
   final static int OBJ_ARRAY     = 0x89; // Rest of the object is an array of objects
   /**
    * Tag value for zero in the one-byte integer form; values -32 to 31 map to bytes 0x00 to 0x3f.
    */
   final static int INT_1_DATA_1      = 0x20; // One byte data

   /**
    * Sink for every write method; buffer is assigned only when setOutput receives null.
    */
   private DataOutputStream output = null;
   private DataInputStream input = null;
   private ByteArrayOutputStream buffer = null;

   public final void setOutput(DataOutputStream out)
   {
      // The previous output is closed, ignoring errors, before being replaced.
      if (this.output != null) {
         try { this.output.close(); } catch (Exception e) {}
         this.output = null;
      }
      // A null argument sends all writes to a fresh in-memory buffer.
      if (out == null) {
         this.buffer = new ByteArrayOutputStream();
         this.output = new DataOutputStream(this.buffer);
      }
      else 
         this.output = out;
   }

   public final void setInput(DataInputStream in)
   {
      if (this.input != null) {
         try { this.input.close(); } catch (Exception e) {}
         this.input = null;
      }
      this.input = in;
   }

   public final void setInputBytes(byte[] bytes)
   {
      setInput(new DataInputStream(new ByteArrayInputStream(bytes)));
   }

   public final byte[] toByteArray()
   {
      // Returns a copy of what was written to the buffer made by setOutput(null), or null if none
      // was made.
      if (this.buffer != null) {
         return this.buffer.toByteArray();
      }
      return null;
   }

   public final byte[] serialize(Object object)
   {
      try {
         DataOutputStream savedOutput = this.output;
         ByteArrayOutputStream savedBuffer = this.buffer;
         try {
            // Output is cleared first so setOutput does not close the caller's stream; the finally
            // block puts both fields back, so a nested call leaves the outer encoding untouched.
            this.output = null;
            setOutput(null);
            writeObject(object);
            this.output.flush();
            return this.buffer.toByteArray();
         }
         finally {
            this.output = savedOutput;
            this.buffer = savedBuffer;
         }
      }
      catch (Throwable e) {
         // Checked IOExceptions escape unchanged through sneakyThrow even though serialize
         // declares none.
         throw sneakyThrow(e);
      }
   }

   public final Object deserialize(byte[] data)
      throws IOException, CodedException
   {
      DataInputStream savedInput = this.input;
      try {
         // Clearing input first stops setInput from closing the caller's stream, which is restored
         // afterwards.
         this.input = null;
         setInputBytes(data);
         return (readObject());
      }
      finally {
         this.input = savedInput;
      }
   }

   // Read Object
   public final Object readObject()
      throws IOException, CodedException
   {
      Object obj;
      int b = this.input.readUnsignedByte();
      // A clear top bit means an integer, its width chosen by bits 6 and 5 of the first byte.
      if ((b & 0x80) == 0) // Small integer
      {
         if ((b & 0x40) == 0) {
            // Bytes 0x00 to 0x3f hold the value plus 0x20, so 0x25 reads as 5.
            obj = new Integer(b - 0x20);
         }
         else if ((b & 0x60) == 0x40) {
            // Bytes 0x40 to 0x5f carry five bits plus one more byte, offset by 0x1000; e.g. 0x50
            // 0x00 gives 0x1000 - 0x1000 = 0.
            b = ((b & 0x1f) << 8) + this.input.readUnsignedByte();
            obj = new Integer(b - 0x1000);
         }
         else {
            // Bytes 0x60 to 0x7f carry five bits plus three more bytes, a 29-bit value offset by
            // 0x10000000.
            b = ((b & 0x1f) << 24) +
               (this.input.readUnsignedByte() << 16) +
               (this.input.readUnsignedByte() << 8) +
               this.input.readUnsignedByte();
            obj = new Integer(b - 0x10000000);
         }
      }
      else
         obj = readTyped(b);
      return obj;
   }

   // Internal read object for non-integers.
   private Object readTyped(int b)
      throws IOException, CodedException
   {
      // Tags 0x81, 0x82, 0x84 and 0x85 hold a byte array, vector, UTF string and eight-byte long,
      // as writeObject produces them; any other tag raises IOException.
      switch (b)
      {
      case OBJ_NULL:
         return null;
      case OBJ_INTARRAY: {
         // Lengths and elements go through readLong, so each may use any integer width.
         int length = (int)readLong();
         int[] array = new int[length];
         for (int i = 0; i < length; i++)
            array[i] = (int)readLong();
         return array;
      }
      case OBJ_ARRAY: {
         int length = (int)readLong();
         Object[] array = new Object[length];
         for (int i = 0; i < length; i++)
            array[i] = readObject();
         return array;
      }
      case OBJ_EXCEPTION: {
         int code = (int)readLong();
         Object detail = readObject();
         // An exception record is thrown rather than returned, so reading stops and any enclosing
         // array or vector is abandoned.
         throw new CodedException(code, detail);
      }
      case 0x81: {
         // The two-byte length caps byte arrays at 65535 bytes, matching the check in writeObject.
         int length = this.input.readUnsignedShort();
         byte[] buf = new byte[length];
         this.input.readFully(buf);
         return buf;
      }
      case 0x85:
         return new Long(this.input.readLong());
      case OBJ_REFS:
         // StreamedRef's constructor reads the rest of the record through this streamer.
         return new StreamedRef(this);
      case 0x82: {
         // The vector count is a single byte, so at most 255 elements.
         int count = this.input.readUnsignedByte();
         Vector vector = new Vector(count);
         for (int i = 0; i < count; i++)
            vector.addElement(readObject());
         return vector;
      }
      case 0x84:
         return this.input.readUTF();
      default:
         {
            throw new IOException("Streamer unsupported object type: " + b);
         }
      }
   }

   public final int readInt()
      throws IOException, CodedException
   {
      return (int)readLong();
   }

   // What if object read is an array? - then must use length
   public final long readLong()
      throws IOException, CodedException
   {
      // Only Integer or Long is accepted; a string, array or null decodes as corrupt data.
      Object num = readObject();
      if (num instanceof Integer)
         return ((Integer)num).intValue();
      if (num instanceof Long)
         return ((Long)num).longValue();
      throw new IOException("Stream corrupt");
   }

   private void writeException(Throwable e)
      throws IOException
   {
      writeTag(OBJ_EXCEPTION);
      CodedException ce = CodedException.wrap(3003, e);
      writeLong(ce.getCode());
      Object detail = ce.getDetail();
      // A null detail becomes an empty string so the record always has one object after the code.
      if (detail == null)
         detail = "";
      writeObject(detail);
   }

   public final void writeObject(Object object)
   {
      try {
         // All failures are rethrown unchanged through sneakyThrow, so this method declares no
         // checked exceptions.
         if (object == null) {  
            writeTag(OBJ_NULL);
         }
         else if (object instanceof Byte) {
            // Byte, Short, Integer and Long share the variable-length form, so they read back as
            // Integer or Long by size, not by original type.
            writeLong(((Byte)object).byteValue());
         }
         else if (object instanceof Short) {
            writeLong(((Short)object).shortValue());
         }
         else if (object instanceof Integer) {
            writeLong(((Integer)object).longValue());
         }
         else if (object instanceof Long) {
            writeLong(((Long)object).longValue());
         }
         else if (object instanceof NonStreamable) {
            // Their content is not written; a null keeps their place in an array or vector count
            writeTag(OBJ_NULL);
         }
         else if (object instanceof byte[]) {
            byte[] bytes = (byte[])object;
            // Size is checked before the tag, so an oversized array writes nothing.
            if (bytes.length > 0xffff)
               throw new IOException("Object too large to stream");
            writeTag(0x81);
            int length = bytes.length;
            this.output.writeShort(length);
            this.output.write(bytes);
         }
         else if (object instanceof int[]) {
            writeIntArray((int[])object);
         }
         else if (object instanceof Object[]) {
            Object[] objArray = (Object[])object;
            writeTag(OBJ_ARRAY);
            writeLong(objArray.length);
            for (int i = 0; i < objArray.length; i++)
            {
               // A failing element is replaced in place by an exception record, or its message
               // string if that fails too, so the count written above still matches; reading it
               // back throws CodedException.
               try {
                  writeObject(objArray[i]);
               }
               catch (Exception e) {
                  try {
                     writeException(e);
                  }
                  catch (Exception ex) {
                     writeString(ex.toString());
                  }
               }
            }
         }
         else if (object instanceof Vector) {
            Vector vector = (Vector)object;
            int elements = vector.size();
            // The count is written as a single byte, so the size is checked before the tag.
            if (elements > 0xff)
               throw new IOException("Too many objects to stream");
            writeTag(0x82); // Vector = sub-array of objects
            writeTag(elements);
            for (int i = 0; i < elements; i++)
            {
               try {
                  writeObject(vector.elementAt(i));
               }
               catch (Exception e) {
                  try {
                     writeException(e);
                  }
                  catch (Exception ex) {
                     writeString(ex.toString());
                  }
               }
            }
         }
         else if (object instanceof StreamedRef) {
            // The ref writes its version, key and encrypted bytes after this tag.
            writeTag(OBJ_REFS);
            ((StreamedRef)object).writeTo(this);
         }
         else {
            // Strings dont have primitive support so use string rep
            // of any object
            writeString(object.toString());
            if (!(object instanceof String))  
               System.out.println("ObjectStreamer using String for class " +
                                  object.getClass().getName());
         }
      }
      catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
      writeLong -- Variable length encoding of a long value
   **/

   public final void writeLong(long value)
      throws IOException
   {
      // a) Short integers (5 bits + 3 head = 1 byte)
      if (value >= -0x20 && value < 0x20)
         writeTag(INT_1_DATA_1 + (int)value);
      // b) 2-byte integers
      else if (value >= -0x1000 && value < 0x1000)
      {
         // The offset maps -4096..4095 to 0..8191 and the high five bits join tag 0x40; e.g. -100
         // becomes 3996 = 0x0F9C, written as 0x4F 0x9C.
         value += 0x1000; 
         writeTag((byte)((value >> 8) + 64));
         writeTag((byte)(value & 0xff));
      }
      // c) 4-byte integers
      else if (value >= -0x10000000 && value < 0x10000000)
      {
         // Same scheme with a 0x10000000 offset and tag 0x60 over four bytes, which readObject
         // reverses.
         value += 0x10000000;
         writeTag((byte)((value >> 24) + 0x60));
         writeTag((byte)((value >> 16) & 0xff));
         writeTag((byte)((value >> 8) & 0xff));
         writeTag((byte)(value & 0xff));
      }
      // d) 8-byte integer
      else 
      {
         // Values outside the 29-bit range take a tag plus eight big-endian bytes, which readTyped
         // returns as a Long.
         writeTag(0x85);// Big endian
         this.output.writeLong(value);
      }
   }

   // MAX of 64Kb per string (JUst for completness)
   private void writeString(String s)
      throws IOException
   {
      // writeUTF fails on strings over 65535 encoded bytes, so the string is encoded before its
      // tag is written.
      ByteArrayOutputStream utf = new ByteArrayOutputStream();
      new DataOutputStream(utf).writeUTF(s);
      writeTag(0x84);
      // These bytes already carry writeUTF's two-byte length, which readUTF in readTyped expects.
      this.output.write(utf.toByteArray());
   }

   // Write integer array 
   private void writeIntArray(int[] array)
      throws IOException
   {
      writeTag(OBJ_INTARRAY);
      // Each element goes through writeLong, so small values take one byte each.
      writeLong(array.length);        // Send length of following object
      for (int i = 0; i < array.length; i++)
         writeLong(array[i]);
   }

   // Write a type-tag
   private void writeTag(int tag)
      throws IOException
   {
      // writeByte keeps only the low eight bits, so the vector count and the split parts in
      // writeLong fit directly.
      this.output.writeByte(tag);
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
      throws T
   {
      // The cast is unchecked, so the original Throwable is thrown as is; the RuntimeException
      // return type only lets callers write throw sneakyThrow(e).
      throw (T)thrown;
   }

}
