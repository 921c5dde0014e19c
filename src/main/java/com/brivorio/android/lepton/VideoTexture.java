/*
 * Plays a video through MediaPlayer into a SurfaceTexture backed by a GL external texture, one per
 * material ID, and binds that texture for drawing. playVideoTexture resolves the material and
 * queues the request if the material is not loaded yet; it chooses a local file or, in
 * INSTART_MODE, a server URL. playPostponedVideoTextures later retries the queue once.
 * onFrameAvailable only raises a flag, which setVideoTexture consumes under the same lock,
 * latching the frame and its transform. The static playing table lets pauseAll, resumeAll and
 * releaseAll act on every live video.
 */
package com.brivorio.android.lepton;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VideoTexture implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnErrorListener
{
    private static String TAG = "Lepton";

    private SurfaceTexture surfaceTexture;
    private MediaPlayer player;
    private int[] surfaceTextureID;
    /**
     * Set by onFrameAvailable and cleared by setVideoTexture, both under this object's lock.
     */
    private boolean updateSurface;
    /**
     * Texture-coordinate transform from the SurfaceTexture, refreshed with each latched frame.
     */
    private float[] STMatrix = new float[16];
    private boolean loop;
    private String video;

    /**
     * Live videos by material ID; a new VideoTexture for the same ID replaces the entry.
     */
    private static Hashtable<String,VideoTexture> playing = new Hashtable<String,VideoTexture>();
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    private static int GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES = 0x8d68;

    /**
     * Requests whose material was missing, retried by playPostponedVideoTextures.
     */
    private static Vector<PostponedVideoTexture> postponed = new Vector<PostponedVideoTexture>();

    /**
     * Registers itself in playing first, then sets the data source, prepares synchronously,
     * attaches a SurfaceTexture on a new GL texture and starts playback. Any exception releases
     * the player, sets it to null and removes the entry; callers detect this by player == null.
     */
    public VideoTexture(String matID, String video, boolean loop)
    {
        this.video = video;
        this.loop = loop;
               
        player = new MediaPlayer();
        
        try
        {
            int err;

            // Reports a GL error already pending before this setup under its own label.
            if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
                System.out.println("GL Error -2 " + Integer.toHexString(err));

            playing.put(matID, this);

            player.setDataSource(video);

            System.out.println("VideoTexture " + video + " data source set");

            player.setLooping(loop);

            // prepare() blocks until the source is ready, which for a URL includes network time.
            player.prepare();

            System.out.println("VideoTexture " + video + " prepared");

            surfaceTextureID = new int[1];
            GLES20.glGenTextures(1, surfaceTextureID, 0);

            surfaceTexture = new SurfaceTexture(surfaceTextureID[0]);

            surfaceTexture.setOnFrameAvailableListener(this);

            Surface surface = new Surface(surfaceTexture);

            player.setSurface(surface);

            player.setOnErrorListener(this);

            System.out.println("VideoTexture SurfaceTexture created");

            player.start();

            System.out.println("VideoTexture " + video + " started " + player.getVideoWidth() + "x" + player.getVideoHeight());

            if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
                System.out.println("GL Error -1 " + Integer.toHexString(err));
        }
        catch (Exception e)
        {
            System.out.println("VideoTexture exception " + e.getLocalizedMessage());
            e.printStackTrace();
            player.release();
            player = null;
            playing.remove(matID);
        }            
    }

    /**
     * Only raises a flag; the frame is latched later in setVideoTexture, so this callback does no
     * GL work.
     */
    public synchronized void onFrameAvailable(SurfaceTexture surface)
    {
        updateSurface = true;
    }

        @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer Error Code: " + extra);
        return false;
    }

    /**
     * Arguments of a playVideoTexture call saved until the material exists.
     */
    private static class PostponedVideoTexture
    {
        public String matID;
        public String video;
        public boolean loop;

        PostponedVideoTexture(String matID, String video, boolean loop)
        {
            this.matID = matID;
            this.video = video;
            this.loop = loop;
        }
    }

    /**
     * Expects every entry to have a player; failed constructions remove themselves from playing.
     */
    public static void pauseAll()
    {
        Enumeration<String> keys = playing.keys();
        
        while (keys.hasMoreElements())
        {
            String matID = keys.nextElement();
            VideoTexture v = playing.get(matID);
            v.player.pause();
        }                
    }

    public static void resumeAll()
    {
        Enumeration<String> keys = playing.keys();
        
        while (keys.hasMoreElements())
        {
            String matID = keys.nextElement();
            VideoTexture v = playing.get(matID);
            v.player.start();
        }                
    }

    /**
     * Releases every entry, then empties the table.
     */
    public static void releaseAll()
    {
        Enumeration<String> keys = playing.keys();
        
        while (keys.hasMoreElements())
        {
            String matID = keys.nextElement();
            VideoTexture v = playing.get(matID);
            v.release();
        }
        
        playing.clear();
    }

    /**
     * isPostponed marks a retry: a missing material is then logged as an error instead of being
     * queued again. The video must exist under ContentManagerQS before anything plays.
     */
    public static void playVideoTexture(String matID, String video, boolean loop, boolean isPostponed)
    {
        System.out.println("playVideoTexture " + video + " on " + matID + (loop ? " loop" : " "));
        
        LeptonMaterial mat = null;

        if (Lepton.MODEL != null)
            mat = Lepton.MODEL.materialsByName.get(matID);
                
        if (mat == null)
        {
            if (!isPostponed)	// retry once the material is available
            {
                postponed.add(new PostponedVideoTexture(matID, video, loop));

                System.out.println("Invalid material " + matID + " in playVideoTexture. VideoTexture postponed");
            }
            else
                System.out.println("Error: Invalid material " + matID + " in playVideoTexture.");
        }
        else if (!ContentManagerQS.fileExists(video))
            System.out.println("Video file not found " + video + " in playVideoTexture");
        else 
        {
            LeptonTexture texture = mat.texture;
            
            if (texture != null)
            {
                // Local path under APP_DIR; in INSTART_MODE, a file that exists but is not yet
                // complete is streamed from BASE_URL instead.
                String dataSource = ContentManagerQS.APP_DIR + File.separator + video;
                if (Lepton.INSTART_MODE&&(!ContentManagerQS.fileExistsAndComplete(video))) {
                    dataSource = ContentManagerQS.BASE_URL + "/" + video; // stream from server
                    System.out.println("VideoTexture get video from URL " + dataSource);
                }
                // Releases the previous video on this texture before replacing it.
                if (texture.videoTexture != null) texture.videoTexture.release();
                texture.videoTexture = new VideoTexture(matID, dataSource, loop); 
                                  
                // A failed constructor leaves player null, so the texture keeps no video.
                if (texture.videoTexture.player == null)
                {
                    texture.videoTexture = null;
                    System.out.println("VideoTexture MediaPlayer has not been properly initialized");
                }
            }
            else
                System.out.println("Can't assign video texture to untextured material");
        }
    }

    /**
     * Each entry is tried once with isPostponed true, so failures are not queued again; the queue
     * is cleared afterwards.
     */
    public static void playPostponedVideoTextures()
    {
        for (int j = 0; j < postponed.size(); j++)
        {
            PostponedVideoTexture vt = postponed.elementAt(j);
            playVideoTexture(vt.matID, vt.video, vt.loop, true);
        }
        postponed.clear();
    }

    /**
     * Latches the newest frame if one arrived, sets the video uniforms and binds the external
     * texture to unit 5 with clamp and linear filtering. Does nothing when the player failed to
     * start.
     */
    public void setVideoTexture()
    {
        if (player != null)
        {
            int err;
        
            if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
                System.out.println("GL Error 0 " + Integer.toHexString(err));
      
            // Same lock as onFrameAvailable, so a flag raised during the update is set after the
            // clear and not lost.
            synchronized(this) 
            {
                if (updateSurface)
                {
                    surfaceTexture.updateTexImage();
                    
                    updateSurface = false;
                    
                    surfaceTexture.getTransformMatrix(STMatrix);
                }
            }
        
            Uniforms.setUniform1i(17, 1); 
            // The value 5 equals the texture unit selected by glActiveTexture below.
            Uniforms.setUniform1i(18, 5);  
            Uniforms.setUniform1f(12, 0.0f);  
            Uniforms.setUniform1f(13, 0.0f); 
            Uniforms.setUniform1i(3, 1);
      
            Uniforms.setUniformMatrix4x4(19, STMatrix); // SurfaceTexture transform matrix
        
            GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
            // Unbinds first, then binds this video's texture.
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
                
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, surfaceTextureID[0]);
        
            if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
                System.out.println("GL Error 1 " + Integer.toHexString(err));
        
            // External textures allow only clamp-to-edge wrapping and nearest or linear filtering.
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        
            if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
                System.out.println("GL Error 2 " + Integer.toHexString(err));
        }
    }

    /**
     * stop and release can throw IllegalStateException in some player states; each is ignored so
     * the surface and GL texture are still freed. The GL texture id becomes -1 afterwards, and the
     * GL context must be current.
     */
    public void release()
    {
        try {
            player.stop();
        } catch (IllegalStateException ex) {

        }

        try {
            player.release();
        } catch (IllegalStateException ex) {

        }
        if (surfaceTexture!=null) surfaceTexture.release();
        surfaceTexture=null;
        GLES20.glDeleteTextures(1, surfaceTextureID, 0);
        surfaceTextureID[0] = -1;
    }


}
