/*
 * Mirrors remote content into the app's files directory. The constructor records the directory and
 * starts a background thread. That thread first fetches content.txt, then reads it line by line
 * and fetches each named file that is not yet present under its final name. LeptonModel.load also
 * calls download directly, and download is synchronized so only one transfer writes at a time.
 * Each transfer writes to a .part file and renames it only after the stream ends, so a present
 * final name means the copy ran to the end.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Keeps the app's content in APP_DIR: a background thread downloads the list content.txt from
 * BASE_URL, then every listed file that is not complete yet. A download is written to
 * "<file>.part" and renamed when it is done.
 */
public class ContentManagerQS
{
   private static String TAG = "Lepton";

   /**
    * Prefix of every download URL; the file name is appended after a slash.
    */
   public static String BASE_URL = "";
   public static String APP_DIR  = null;
   public static ContentManagerQS thisContentManager = null;

   public ContentManagerQS(Context context)
   {
      // APP_DIR is set here, before the thread starts, because downloadContent and download build
      // every path from it.
      thisContentManager = this;
      APP_DIR = context.getFilesDir().getAbsolutePath();
      new Thread(() -> downloadContent(), "ContentManagerQS").start();
   }

   private static void downloadContent()
   {
      // Without a fresh list nothing else is fetched; a content.txt left from an earlier run is
      // not read.
      if (!download("content.txt")) return;
      try (BufferedReader list = new BufferedReader(new FileReader(new File(APP_DIR, "content.txt"))))
      {
         String file;
         while ((file = list.readLine()) != null)
         {
            file = file.trim();
            // Blank lines are skipped, and a file whose final name already exists is never fetched
            // again, even if the server copy has changed.
            if (!file.isEmpty() && !fileExistsAndComplete(file)) download(file);
         }
         Log.d(TAG, "Content download finished");
      }
      catch (IOException e)
      {
         Log.e(TAG, "content.txt " + e);
      }
   }

   /** True from the first byte of a download on. */
   public static boolean fileExists(String file)
   {
      // Counts the .part file too, so this is true as soon as a transfer has opened its output.
      return new File(APP_DIR, file).exists() || new File(APP_DIR, file + ".part").exists();
   }

   public static boolean fileExistsAndComplete(String file)
   {
      // False before any ContentManagerQS was constructed, since APP_DIR is still null then.
      return APP_DIR != null && new File(APP_DIR, file).exists();
   }

   /**
    * Downloads BASE_URL/file into APP_DIR and blocks until it is complete. While VR is active a
    * server that cannot be reached is tried again each second, so that the VR screen can wait.
    * One download runs at a time: the model loader and the content thread may ask for one file.
    */
   public static synchronized boolean download(String file)
   {
      File part = new File(APP_DIR, file + ".part");
      // Creates folders for names with subdirectories, e.g. textures/a.png creates
      // APP_DIR/textures.
      part.getParentFile().mkdirs();
      if (VR.ACTIVE) LeptonRenderer.WAITING_FOR_DOWNLOAD_VR = true;
      try
      {
         while (true)
         {
            // Each attempt opens a new connection and truncates the .part file, so a retry starts
            // again from byte zero.
            try (InputStream in = new URL(BASE_URL + "/" + file).openStream();
                 OutputStream out = new FileOutputStream(part))
            {
               LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = false;
               byte[] buffer = new byte[65536];
               // Copies in 64 KiB chunks until read no longer returns a positive count.
               for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            catch (ConnectException | UnknownHostException e)
            {
               Log.w(TAG, "Can't connect for " + file + ": " + e);
               // Outside VR an unreachable server ends the call at once with false; in VR the loop
               // repeats every second until it connects or the sleep is interrupted.
               if (!VR.ACTIVE) return false;
               LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = true;
               Thread.sleep(1000);
               continue;
            }
            Log.d(TAG, "Downloaded " + file);
            // The result is the rename's; if the rename fails, the data stays under the .part name
            // and false is returned.
            return part.renameTo(new File(APP_DIR, file));
         }
      }
      catch (IOException | InterruptedException e)
      {
         Log.e(TAG, "Download of " + file + " failed: " + e);
         // Other I/O errors and an interrupted sleep remove the partial file so it is not left
         // beside the content.
         part.delete();
         return false;
      }
      finally
      {
         // Cleared on every exit path, so the renderer's waiting flags never outlive a download.
         LeptonRenderer.WAITING_FOR_DOWNLOAD_VR     = false;
         LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = false;
      }
   }
}
