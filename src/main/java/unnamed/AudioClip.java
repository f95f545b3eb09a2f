/*
 * Wraps an audio source named by a url for Mobile Media API playback. setUrl guesses candidate
 * MIME types from the url's ending and asks Manager.getSupportedProtocols whether any candidate
 * supports the url's protocol; it sets available and keeps the url only on success. createPlayer
 * loads the whole source into data on first use through loadStream, then tries each candidate type
 * with Manager.createPlayer and remembers the one that worked. The shared stream and connection
 * fields are closed by closeStreams before each new player, after loading and when the player is
 * closed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class AudioClip extends AudioSound
{
  public String url;
  public byte[] data;
  public String[] mimeTypes;
  public Connection connection;
  public InputStream stream;
  private String[] protocols;
  public String mimeType;
  private String label = "";

  /** Creates a new instance of AudioClip */
  public AudioClip(String name, String url)
  {
    super(name);
    setUrl(url);
  }

  /** Picks candidate MIME types from the extension and checks the url's protocol is supported */
  public boolean setUrl(String url)
  {
    // Everything derived from the previous url is cleared first, so a failed call leaves no cached
    // bytes or remembered type, but this.url keeps its old value.
    data = null;
    mimeTypes = null;
    String defaultType = null;
    mimeType = null;
    protocols = null;

    boolean okay = true;
    if (url != null)
    {
      // Only the raw suffix is tested, so any url ending in "au" matches, while "x.midi" falls
      // through to the default list.
      if (url.endsWith("wav"))
        mimeTypes = new String[] {"audio/x-wav", "audio/wav", "audio/basic"};
      else if (url.endsWith("jts"))
        defaultType = "audio/x-tone-seq";
      else if (url.endsWith("mid"))
        mimeTypes = new String[] {"audio/midi", "audio/sp-midi", "audio/basic"};
      else if (url.endsWith("mp3"))
        mimeTypes = new String[] {"audio/mpeg", "audio/basic"};
      else if (url.endsWith("au"))
        mimeTypes = new String[] {"audio/x-au", "audio/au", "audio/basic"};
      else if (url.endsWith("amr"))
        mimeTypes = new String[] {"audio/amr", "audio/basic"};
      else
        mimeTypes = new String[] {"audio/basic", null};

      try
      {
        // A url with no colon gives index -1, so substring throws and the catch records a single
        // null protocol, which stands for a local resource path.
        int index = url.indexOf(':');
        String p = url.substring(0, index);
        // A file url also gets a null entry, so it is accepted when any protocol at all is
        // supported for a candidate type.
        if (p.toLowerCase().equals("file"))
          protocols = new String[] {"file", null};
        else
          protocols = new String[] {p};
      }
      catch (Exception ex)
      {
        protocols = new String[] {null};
      }

      // Only the "jts" branch leaves mimeTypes null here, so it becomes the single entry
      // "audio/x-tone-seq".
      if (mimeTypes == null)
        mimeTypes = new String[] {defaultType};

      okay = false;

      for (int pi = 0; pi < protocols.length; pi++)
      {
        String protocol = protocols[pi];

        for (int i = 0; i < mimeTypes.length; i++)
        {
          String mimeType = mimeTypes[i];

          String[] list = Manager.getSupportedProtocols(mimeType);
          if (protocol != null)
          {
            for (int j = 0; j < list.length; j++)
            {
              if (list[j].toLowerCase().equals(protocol.toLowerCase()))
              {
                okay = true;
                break;
              }
            }

            if (okay)
              break;
          }
          else
          {
            // 'null protocol' is only possibly supported...
            if (list.length > 0)
              okay = true;
          }
        }
      }
    }

    available = okay;
    if (okay)
      this.url = url;
    return okay;
  }

  public final Player createPlayer() throws IOException, MediaException
  {
    Player player = null;

    closeStreams();
    try
    {
      // The bytes are read once and cached, and each player then gets a fresh ByteArrayInputStream
      // over them, since closeStreams has closed the previous stream.
      if (data == null)
        loadFromUrl();
      if (data != null)
        stream = new ByteArrayInputStream(data);

      for (int ti = 0; ti < mimeTypes.length; ti++)
      {
        String mimeType = mimeTypes[ti];

        // This compares references, which is enough because this.mimeType is only ever assigned
        // from an entry of mimeTypes, so after a success only that type is tried again.
        if (this.mimeType != null && this.mimeType != mimeType)
          continue;

        try
        {
          player = Manager.createPlayer(stream, mimeType);
          this.mimeType = mimeType;
          break;
        }
        catch (Exception ex)
        {
        }
      }

      if (player == null)
      {
        // last divine intervention
        player = Manager.createPlayer(stream, null);
      }

      if (player == null)
        throw new IOException("Audio sound not supported");

      return player;
    } catch(Throwable thro)
    {
        throw thro;
    }
  }

  public final void closePlayer()
  {
    closeStreams();
    super.closePlayer();
  }

  public void loadFromUrl() throws IOException
  {
    loadStream(null);
  }

  public final void loadStream(InputStream inStream) throws IOException
  {
    if(inStream!=null)
      stream=inStream;
    else if(url==null)
    {
      throw (new IOException("No url specified yet"));
    }
    else if(url.startsWith("file://"))
    {
      stream=Connector.openInputStream(url);      
    }
    else
    {
        stream=getClass().getResourceAsStream(url);
    }
    stream.available();
    try
    {
      ByteArrayOutputStream baos;
      byte[] buffer;
      int count;
      int total;

      baos = new ByteArrayOutputStream();
      buffer = new byte[1024];
      total = 0;

      while ((count = stream.read(buffer, 0, buffer.length)) != -1)
      {
        // The limit counts bytes actually read, so ten full 1024-byte reads reach 10240 and fail,
        // and loaded data is at most 10239 bytes.
        total += count;
        if (total >= 10240)
          throw new IOException("Audio source too large");
        baos.write(buffer, 0, count);
      }

      data = baos.toByteArray();
    }
    finally
    {
      // The source stream is closed even when reading fails, so afterwards only data holds the
      // audio.
      closeStreams();
    }
  }
  
  private void closeStreams()
  {
    if (stream != null)
    {
      try
      {
        stream.close();
      }
      catch (Exception ex)
      {
      }

      stream = null;
    }

    if (connection != null)
    {
      try
      {
        connection.close();
      }
      catch (Exception ex)
      {
      }

      connection = null;
    }
  }

  public String toString()
  {
    return super.toString() + " " + mimeType + " " + label;
  }
}
