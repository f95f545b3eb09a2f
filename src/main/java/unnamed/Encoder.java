package unnamed;

/**
 * Encoder of image data.
 */
public interface Encoder
{
    /**
     * Receive a state message from the encoding.
     */
    public void onState (int message);

    /**
     * Encode image data.
     *
     * @param   job image data wrapper
     * @return  encoded data
     */
    public byte[] encode (DataBlock job);
}
