/*
 * Loads images and raw bytes from application resources, either under the /x/ folder or at a path
 * given in full. loadBytes goes through a lazily created singleton, while the image loaders are
 * static.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
   private static ResourceLoader instance;

   public static ResourceLoader getInstance() {
      if (instance == null) {
         instance = new ResourceLoader();
      }

      return instance;
   }

   public static Image loadImage(String name) {
      try {
         // name is relative to /x/. An IOException is printed and turned into null, so callers
         // must check the result.
         return Image.createImage("/x/" + name);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   public final byte[] loadBytes(String name) {
      try {
         // getResourceAsStream returns null for a missing file; the first read then throws, and
         // the catch turns that into a null result.
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/x/" + name));
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         // Copies the resource in 100-byte chunks until read returns -1 at end of stream.
         byte[] buffer = new byte[100];

         int read;
         while((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
         }

         input.close();
         return output.toByteArray();
      } catch (Exception e) {
         System.out.println("Err loading " + name + ": " + e.getMessage());
         return null;
      }
   }

   public static Image loadImageAbsolute(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }
}
