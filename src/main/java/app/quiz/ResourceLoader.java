/*
 * Loads images and raw bytes from the application's JAR resources. loadImage and loadBytes look
 * under the "/x/" folder, while loadImageFromPath takes a full resource path as given. Each method
 * logs any failure and returns null instead of throwing, so callers must check the result.
 */
package app.quiz;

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
         return Image.createImage("/x/" + name);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   public final byte[] loadBytes(String name) {
      try {
         // If the resource is missing, getResourceAsStream returns null and the first read throws.
         // That exception is caught below, and the method returns null.
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/x/" + name));
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[100];

         int read;
         // Copies the stream in 100-byte chunks until end of stream, so the size does not need to
         // be known in advance.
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

   public static Image loadImageFromPath(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }
}
