/*
 * Reads a record count and then that many Layout records from a resource into static fields, so
 * each construction replaces the shared table for every user. Errors are passed to
 * Utils.reportError, which can leave the table partly filled.
 */
package world;

import java.io.DataInputStream;

import root.Utils;

/**
 * Loads the table of Layout records from a resource.
 */
public class ItemTable {
   public static int count;
   public static Layout[] records;

   public ItemTable(String resource) {
      try {
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(resource));
         count = input.readInt();
         records = new Layout[count];

         for(int i = 0; i < count; ++i) {
            records[i] = new Layout(input);
         }

         input.close();
      } catch (Exception e) {
         Utils.reportError(e, "Blad rozklad");
      }

   }

   /**
    * Indexes the shared array directly, so the constructor must have run first and index must be
    * below count.
    */
   public static Layout recordAt(int index) {
      return records[index];
   }
}
