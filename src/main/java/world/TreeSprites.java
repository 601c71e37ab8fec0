/*
 * Loads tree sprites into a static table that each construction replaces; spriteAt returns null
 * for any type at or above count. The sprites have no angle or elevation bounds, so each uses a
 * single direction set and is never mirrored.
 */
package world;

/**
 * Loads the tree sprites.
 */
public class TreeSprites {
   public static byte count;
   public static RotatingSprite[] sprites;

   public TreeSprites() throws Exception {
      count = 3;
      sprites = new RotatingSprite[count];
      sprites[0] = new RotatingSprite("/sprites/drzewo2.sprite", 80, null, null, false, false);
      sprites[1] = new RotatingSprite("/sprites/drzewo4.sprite", 100, null, null, false, false);
   }

   public static RotatingSprite spriteAt(int type) {
      return type < count ? sprites[type] : null;
   }
}
