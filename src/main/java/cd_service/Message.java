/*
 * Builds, encodes and decodes one binary message. The 12-byte header holds version, a 2-byte id,
 * flags, type, status, a 4-byte total length and a 2-byte record count. After it come the records,
 * each a Chunk written as a 2-byte kind, a 2-byte sub-kind, a 4-byte data length and the data.
 * serialize writes all of this and, for most types, passes everything after the header through
 * ChatEngine.cipher. parse reverses it, decrypting first when the flags byte is positive and the
 * type is not exempt.
 */
package cd_service;

import java.util.Vector;

public class Message
{
    /**
     * flags defaults to 1, so output from serialize(true) is decrypted by parse; length 12 matches
     * a message with no records.
     */
    public byte version=67,flags=1,type=0,status=0;
    public int length=12;

    public short reserved=0;
    public short messageId=1;
    public Vector records=new Vector();

    public int computeLength()
    {
        // Each record adds 8 header bytes plus its data; for example, records of 3 and 0 bytes
        // give 12+11+8=31.
        int len=12;
        for(int i=0;i<records.size();i++)
        {
            Chunk ch=(Chunk)records.elementAt(i);
            len+=8+ch.data.length;
        }
        return len;
    }

    public void addField(int kind,int subType,byte[] data)
    {
         Chunk ch=new Chunk();
         ch.kind=(short)kind;ch.subKind=(short)subType;
         ch.data=data;
         records.addElement(ch);
         length=computeLength();
    }

    public synchronized void parse(byte[] data)
    {
        // Input shorter than a header is ignored and leaves every field unchanged.
        if(data==null || data.length<12) return;

        Chunk ch;
        int i=0,cnt,len,ofs;

        byte[] tmp=new byte[2];

        version=data[0];
        tmp[0]=data[1];tmp[1]=data[2];
        messageId=ChatEngine.bytesToShort(tmp);

        flags=data[3];

        type=data[4];

        // Bytes 0 to 4 are read in the clear; status, length and the records are read from the
        // decrypted array, whose length field decrypt rewrites.
        if(flags>0 && type!=30 && type!=20 && type!=1
            && type!=2 && type!=10)
        {
           data=decrypt(data);
        }
        status=data[5];

        byte[] tmpi=new byte[4];
        tmpi[0]=data[6];tmpi[1]=data[7];tmpi[2]=data[8];tmpi[3]=data[9];
        length=ChatEngine.bytesToInt(tmpi);

        tmpi[0]=data[10];tmpi[1]=data[11];
        cnt=ChatEngine.bytesToShort(tmpi);

        // ofs marks the last byte consumed and each read pre-increments it, so the first record
        // byte read is index 12.
        ofs=11;

        // Records are cleared only here; a record loop that stops early keeps the records parsed
        // so far.
        records.setSize(0);

        while(cnt>0)
        {
            // Stops unless the 8 record-header bytes at ofs+1 through ofs+8 all fit; for example,
            // with 20 bytes and ofs 11, index 19 fits and parsing continues.
            if(ofs+8>=data.length) return;

            ch=new Chunk();

            ofs++;tmpi[0]=data[ofs];ofs++;tmpi[1]=data[ofs];
            ch.kind=ChatEngine.bytesToShort(tmpi);

            ofs++;tmpi[0]=data[ofs];ofs++;tmpi[1]=data[ofs];
            ch.subKind=ChatEngine.bytesToShort(tmpi);

            ofs++;tmpi[0]=data[ofs];ofs++;tmpi[1]=data[ofs];ofs++;tmpi[2]=data[ofs];ofs++;tmpi[3]=data[ofs];
            len=ChatEngine.bytesToInt(tmpi);

            // Rejects negative lengths, lengths beyond the declared total minus 8, and lengths
            // running past the array end, since data.length-1-ofs is the count of bytes left after
            // ofs.
            if(len<0 || len>length-8 || len>data.length-1-ofs)
            {
                try{
                System.out.println(ch.kind+" "+ch.subKind+" "+cnt+" "+type+" len="+len);
                System.out.write(data);
                }catch(Exception e){}
                return;
            }

            ch.data=new byte[len];

            for(i=0;i<len;i++)
            {
               ofs++;ch.data[i]=data[ofs];
            }

            records.addElement(ch);
            cnt--;
        }
    }

    // passes the payload after the 12-byte header through the cipher
    public byte[] decrypt(byte[] data)
    {
      // The first 12 bytes stay in the clear and only the rest goes through the cipher.
      byte[] tmp=new byte[data.length-12];
      System.arraycopy(data,12,tmp,0,data.length-12);
      tmp=ChatEngine.cipher.decrypt(tmp);

      byte[] decrypted=new byte[tmp.length+12];
      System.arraycopy(data,0,decrypted,0,12);
      System.arraycopy(tmp,0,decrypted,12,tmp.length);
      // The length field is rewritten so the header matches the new array size even if the cipher
      // changes the payload length.
      tmp=ChatEngine.intToBytes(decrypted.length);
      decrypted[6]=tmp[0];
      decrypted[7]=tmp[1];
      decrypted[8]=tmp[2];
      decrypted[9]=tmp[3];
      return decrypted;
    }

    public byte[] encrypt(byte[] data)
    {
      byte[] tmp=new byte[data.length-12];
      System.arraycopy(data,12,tmp,0,data.length-12);
      tmp=ChatEngine.cipher.encrypt(tmp);
      // add header
      byte[] encrypted=new byte[tmp.length+12];
      System.arraycopy(data,0,encrypted,0,12);
      System.arraycopy(tmp,0,encrypted,12,tmp.length);
      // correct length
      tmp=ChatEngine.intToBytes(encrypted.length);
      encrypted[6]=tmp[0];
      encrypted[7]=tmp[1];
      encrypted[8]=tmp[2];
      encrypted[9]=tmp[3];
      return encrypted;
    }

    // when encrypt is false the flags byte is cleared instead
    public byte[] serialize(boolean encrypt)
    {
        // The buffer is sized by computeLength, so the length written at bytes 6 to 9 is the
        // plaintext size until encrypt rewrites it.
        byte[] data=new byte[computeLength()];

        data[0]=version;

        byte[] tmp=ChatEngine.shortToBytes(messageId);
        data[1]=tmp[0];
        data[2]=tmp[1];

        data[3]=flags;

        data[4]=type;

        data[5]=status;

        tmp=ChatEngine.intToBytes(data.length);
        data[6]=tmp[0];
        data[7]=tmp[1];
        data[8]=tmp[2];
        data[9]=tmp[3];

        tmp=ChatEngine.shortToBytes((short)records.size());
        data[10]=tmp[0];
        data[11]=tmp[1];

        int ofs=11;

        // write records
        for(int i=0;i<records.size();i++)
        {
          Chunk ch=(Chunk)records.elementAt(i);
          tmp=ChatEngine.shortToBytes(ch.kind);
          ofs++;data[ofs]=tmp[0];ofs++;data[ofs]=tmp[1];

          tmp=ChatEngine.shortToBytes(ch.subKind);
          ofs++;data[ofs]=tmp[0];ofs++;data[ofs]=tmp[1];

          tmp=ChatEngine.intToBytes(ch.data.length);
          ofs++;data[ofs]=tmp[0];ofs++;data[ofs]=tmp[1];ofs++;data[ofs]=tmp[2];ofs++;data[ofs]=tmp[3];

          for(int j=0;j<ch.data.length;j++)
          {
             ofs++;data[ofs]=ch.data[j];
          }
        }

        if(encrypt)
        {
            // Types 1, 2 and 10 are sent unencrypted while keeping their flags byte; parse also
            // skips decryption for these types and for 20 and 30.
            if(type!=1 && type!=2 && type!=10)
            {
               data=encrypt(data);
            }
        }  else  data[3]=0;

        return data;
    }

    // serialize with encryption
    public byte[] toBytes()
    {
      return serialize(true);
    }

}
