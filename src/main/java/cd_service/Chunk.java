/*
 * Holds one Message record: a kind, a sub-kind and its raw bytes.
 */
package cd_service;

public class Chunk
{
    public short kind=0;
    public short subKind=0;
    public byte[] data;
}
