/*
 * Loads a packed animation table, either from a binary resource stream or through MediaLoader, and
 * plays it through one renderer or through several staggered copies of it. Each constructor wraps
 * the table in ForwardingItem objects that are handed this instance, then asks the renderer for
 * its current animation and sets it back. In layered mode every copy shares one table and waits
 * out its own random delay before it starts. Callers pick an animation, call update to step frames
 * and call render or renderLayer to draw, and these calls share the same delay counters. The
 * multiple flag, set only by the layered constructor, decides whether methods work on renderer or
 * on the renderers array, and load parses the stream into flat arrays and works out a bounding box
 * for each frame.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {

   /**
    * Single renderer, used when multiple is false; it stays null if the constructor's load step
    * threw.
    */
   public FrameRenderer renderer;
   public int x;
   public int y;
   public int animation;
   public boolean finished;
   public boolean enabled;
   public byte flipMode;
   private int offsetX;
   private int offsetY;
   /**
    * Layered renderers; this array and delays are allocated only by the layered constructor and
    * share their indices.
    */
   public FrameRenderer[] renderers;
   public boolean multiple;
   /**
    * Per-layer countdown; while a value is positive, update and render each take one from it
    * instead of advancing or drawing that layer.
    */
   public byte[] delays;
   /**
    * Number of advance calls seen in layered mode; it is a byte, so it counts up to 127 before
    * wrapping.
    */
   public byte step;


   /**
    * Position used by callers is the base position plus the offset set by setOffset.
    */
   public int getX() {
      return x + offsetX;
   }

   public int getY() {
      return y + offsetY;
   }

   public byte getFlipMode() {
      return this.flipMode;
   }

   public void advance() {
      if (multiple) {
         // With three renderers, the third call brings step to 3 and sets finished; in single mode
         // the first call does.
         step++;
         if (step >= renderers.length) {
            finished = true;
         }
      } else {
         finished = true;
      }

   }

   public SpriteAnimation(String path, Image[] images) {
      try {
         // The stream opened here is closed by load, whether parsing succeeds or fails.
         EntityTable table = load(new DataInputStream(getClass().getResourceAsStream(path)), images);
         this.renderer = new ForwardingItem(table, this);
         this.animation = this.renderer.getAnimation();
         this.renderer.setAnimation(this.animation);
         this.finished = false;
      } catch (Exception e) {
         // Any failure is only printed, so the object is still built, with renderer left null.
         e.printStackTrace();
      }

   }

   public SpriteAnimation(RangeData range) {
      try {
         EntityTable table = MediaLoader.getAnimation(range.slot, range.dataIndex, range.imageIds);
         this.renderer = new ForwardingItem(table, this);
         this.animation = this.renderer.getAnimation();
         this.renderer.setAnimation(this.animation);
         this.finished = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // The flag argument is not consulted: this constructor always builds several renderers.
   public SpriteAnimation(RangeData range, boolean layered, int count) {
      multiple = true;
      if (multiple) {
         try {
            EntityTable table = MediaLoader.getAnimation(range.slot, range.dataIndex, range.imageIds);
            this.renderers = new FrameRenderer[count];
            this.delays = new byte[count];

            for(int i = 0; i < count; ++i) {
               // Each layer starts after its own random delay, so copies of the same animation do
               // not play in step.
               this.delays[i] = (byte)GameUtil.randomInRange(0, 20);
               this.renderers[i] = new ForwardingItem(table, this);
               // Every pass overwrites animation, so the field ends up holding the value reported
               // by the last renderer; with count 0 it keeps its default.
               this.animation = this.renderers[i].getAnimation();
               this.renderers[i].setAnimation(this.animation);
               this.finished = false;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public SpriteAnimation(Triplet triplet) {
      try {
         // triplet.first is used as an index into GameData.animationRanges, so it must be a valid
         // index there.
         EntityTable table = MediaLoader.getAnimation(GameData.animationRanges[triplet.first].slot, GameData.animationRanges[triplet.first].dataIndex, GameData.animationRanges[triplet.first].imageIds);
         this.renderer = new ForwardingItem(table, this);
         this.animation = this.renderer.getAnimation();
         this.renderer.setAnimation(this.animation);
         this.finished = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void setAnimation(int animationId) {
      if (multiple) {
         // Only a different animation resets the renderers and reshuffles the delays; asking for
         // the current animation again leaves playback as is.
         if (animation != animationId) {
            for(int i = 0; i < renderers.length; ++i) {
               delays[i] = (byte)GameUtil.randomInRange(0, 20);

               try {
                  renderers[i].setAnimation(animationId);
               } catch (Exception e) {
                  // When the requested animation cannot be set, the renderer falls back to
                  // animation 0, yet the requested id is still recorded below.
                  renderers[i].setAnimation(0);
               }
            }

            animation = animationId;
            finished = false;
         }
      } else if (animation != animationId) {
         try {
            renderer.setAnimation(animationId);
         } catch (Exception e) {
            renderer.setAnimation(0);
         }

         animation = animationId;
         finished = false;
      }

   }

   /**
    * Unlike setAnimation, this always restarts every renderer, even when the animation is unchanged.
    */
   public void forceAnimation(int animationId) {
      if (multiple) {
         for(int i = 0; i < renderers.length; ++i) {
            // Delays are drawn again as well, so every layer gets a new staggered start.
            delays[i] = (byte)GameUtil.randomInRange(0, 20);

            try {
               renderers[i].setAnimation(animationId);
            } catch (Exception e) {
               renderers[i].setAnimation(0);
            }
         }

         animation = animationId;
         finished = false;
      } else {
         try {
            renderer.setAnimation(animationId);
         } catch (Exception e) {
            renderer.setAnimation(0);
         }

         animation = animationId;
         finished = false;
      }

   }

   /**
    * Sets the base position that getX and getY add the offset to.
    */
   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public void update() {
      if (multiple) {
         for(int i = 0; i < renderers.length; ++i) {
            // A layer does not advance until its delay has reached zero.
            if (delays[i] > 0) {
               --delays[i];
            } else {
               renderers[i].advance();
            }
         }
      } else {
         renderer.advance();
      }

   }

   public void render(Graphics g) {
      if (multiple) {
         for(int i = 0; i < renderers.length; ++i) {
            // A positive delay is counted down here as well as in update, and the layer is not
            // drawn on the call that brings it to zero.
            if (delays[i] > 0) {
               --delays[i];
            } else {
               renderers[i].draw(g);
            }
         }
      } else {
         renderer.draw(g);
      }

   }

   /**
    * Works only on an instance built by the layered constructor, since it reads delays and
    * renderers; index picks a single layer.
    */
   public void renderLayer(Graphics g, int index) {
      if (delays[index] > 0) {
         --delays[index];
      }

      // Unlike render, a layer whose delay was 1 is decremented to 0 and drawn on the same call.
      if (delays[index] <= 0) {
         renderers[index].draw(g);
      }

   }

   public void setOffset(int unusedX, int offsetY) {
      // The horizontal offset is always reset to 0, so getX returns the base x.
      offsetX = 0;
      this.offsetY = offsetY;
   }

   public void stop(int frame) {
      if (multiple) {
         for(int i = 0; i < renderers.length; ++i) {
            renderers[i].setLoopFrame(-1);
         }
      } else {
         renderer.setLoopFrame(-1);
      }

   }

   public int countMarkers(int index) {
      // In single mode the index is not read.
      return multiple ? renderers[index].countMarkers() : renderer.countMarkers();
   }

   public int[] findMarker(int marker, int index) {
      return multiple ? renderers[index].findMarker(marker) : renderer.findMarker(marker);
   }

   public SpriteAnimation() {
   }

   /**
    * Reads sections in a fixed order, so the stream must hold them in this order: header,
    * animations, animation frames, frame parts, modules by image, arcs, lines, rects, round rects
    * and marker sizes.
    */
   public static EntityTable load(DataInputStream in, Image[] images) {
      try {
         ChainList imageList = new ChainList();
         EntityTable table = new EntityTable();

         short[] animFrameRanges;
         short[] animFrames;
         short[] frameParts;
         short[] framePartRanges;
         short[] modules;
         int[] arcs;
         int[] lines;
         int[] rects;
         int[] roundRects;
         short[] markerSizes;

         try {
            // A leading short and a UTF string are read and discarded.
            in.readShort();
            in.readUTF();
            byte animCount;
            // Each animation takes two shorts; the count is a signed byte, so a stored value above
            // 127 reads as negative and the allocation throws.
            animFrameRanges = new short[(animCount = in.readByte()) << 1];

            for(int i = 0; i < animCount; ++i) {
               animFrameRanges[i * 2] = in.readShort();
               animFrameRanges[i * 2 + 1] = in.readShort();
            }

            short animFrameCount;
            animFrames = new short[(animFrameCount = in.readShort()) << 2];

            for(int i = 0; i < animFrameCount; ++i) {
               animFrames[i * 4] = in.readShort();
               // Each animation frame takes four slots, with a byte widened into the second.
               animFrames[i * 4 + 1] = (short)in.readByte();
               animFrames[i * 4 + 2] = in.readShort();
               animFrames[i * 4 + 3] = in.readShort();
            }

            short partTotal = in.readShort();
            // The stored total counts slots, not parts, because each part fills four of them; it
            // must cover every part of every frame.
            frameParts = new short[partTotal];
            short frameCount = in.readShort();
            short partIndex = 0;
            framePartRanges = new short[frameCount << 1];

            // each frame records the first and last index of its parts
            for(int i = 0; i < frameCount; ++i) {
               framePartRanges[i * 2] = partIndex;
               short partCount = in.readShort();

               for(int j = 0; j < partCount; ++j) {
                  frameParts[partIndex++] = in.readShort();
                  frameParts[partIndex++] = in.readShort();
                  frameParts[partIndex++] = in.readShort();
                  // The fourth slot of a part holds a byte of flags; bit 0 is tested when the
                  // bounds are computed.
                  frameParts[partIndex++] = (short)in.readByte();
               }

               // A frame with no parts records its last index as one below its first, which the
               // bounds pass treats as empty.
               framePartRanges[i * 2 + 1] = (short)(partIndex - 1);
            }

            short moduleCount = in.readShort();
            byte imageCount = in.readByte();
            modules = new short[moduleCount << 2];
            short moduleIndex = 0;
            // Each image records the index of its first module, and modules of all images are
            // stored back to back, four shorts each.
            short[] imageStarts = new short[imageCount];
            short moduleStart = 0;

            for(int i = 0; i < imageCount; ++i) {
               imageStarts[i] = moduleStart;
               short modulesInImage = in.readShort();

               for(int j = 0; j < modulesInImage; ++j) {
                  modules[moduleIndex++] = in.readShort();
                  modules[moduleIndex++] = in.readShort();
                  modules[moduleIndex++] = in.readShort();
                  modules[moduleIndex++] = in.readShort();
               }

               moduleStart += modulesInImage;
               // Null images are skipped, so later images move down in table.images.
               if (images[i] != null) {
                  imageList.accept(images[i]);
               }
            }

            short arcCount;
            // Each arc takes five slots: four shorts widened to int, then a full int.
            arcs = new int[(arcCount = in.readShort()) * 5];

            for(int i = 0; i < arcCount; ++i) {
               arcs[i * 5] = in.readShort();
               arcs[i * 5 + 1] = in.readShort();
               arcs[i * 5 + 2] = in.readShort();
               arcs[i * 5 + 3] = in.readShort();
               arcs[i * 5 + 4] = in.readInt();
            }

            short lineCount;
            // Each line and each rect takes three slots: two shorts, then an int.
            lines = new int[(lineCount = in.readShort()) * 3];

            for(int i = 0; i < lineCount; ++i) {
               lines[i * 3] = in.readShort();
               lines[i * 3 + 1] = in.readShort();
               lines[i * 3 + 2] = in.readInt();
            }

            short rectCount;
            rects = new int[(rectCount = in.readShort()) * 3];

            for(int i = 0; i < rectCount; ++i) {
               rects[i * 3] = in.readShort();
               rects[i * 3 + 1] = in.readShort();
               rects[i * 3 + 2] = in.readInt();
            }

            short roundRectCount;
            roundRects = new int[(roundRectCount = in.readShort()) * 5];

            for(int i = 0; i < roundRectCount; ++i) {
               roundRects[i * 5] = in.readShort();
               roundRects[i * 5 + 1] = in.readShort();
               roundRects[i * 5 + 2] = in.readShort();
               roundRects[i * 5 + 3] = in.readShort();
               roundRects[i * 5 + 4] = in.readInt();
            }

            short markerCount;
            // Each marker entry is a pair of shorts.
            markerSizes = new short[(markerCount = in.readShort()) << 1];

            for(int i = 0; i < markerCount; ++i) {
               markerSizes[i * 2] = in.readShort();
               markerSizes[i * 2 + 1] = in.readShort();
            }
         } catch (Exception e) {
            throw e;
         } finally {
            // The finally block closes the stream on both success and failure.
            if (in != null) {
               in.close();
            }

         }

         // bounding box of the visible parts of each frame; empty frames get a size of -1
         int frameTotal = framePartRanges.length >> 1;
         short[] frameBounds = new short[frameTotal << 2];

         for(int frame = 0; frame < frameTotal; ++frame) {
            boolean first = true;
            short minX = 0;
            short minY = 0;
            short maxX = 0;
            short maxY = 0;
            short start = framePartRanges[frame << 1];
            short end;
            if ((end = framePartRanges[(frame << 1) + 1]) > start) {
               // The shift binds after the arithmetic, so a frame spanning indices 8 to 15 holds
               // (15 - 8 + 1) >> 2 = 2 parts.
               int partCount = end - start + 1 >> 2;

               for(int part = 0; part < partCount; ++part) {
                  // Parts with flag bit 0 set do not count toward the bounds; if every part is
                  // skipped, the frame's bounds stay 0, 0, 0, 0.
                  if ((frameParts[(part << 2) + start + 3] & 1) == 0) {
                     short module = frameParts[(part << 2) + start];
                     short partX = frameParts[(part << 2) + start + 1];
                     short partY = frameParts[(part << 2) + start + 2];
                     // The module's third and fourth values serve as its extent; parts at (2, 3)
                     // with a 10 by 5 module and at (-4, 6) with a 4 by 4 module give bounds -4,
                     // 3, 16, 7.
                     short right = (short)(partX + modules[(module << 2) + 2]);
                     short bottom = (short)(partY + modules[(module << 2) + 3]);
                     if (first) {
                        minX = partX;
                        minY = partY;
                        maxX = right;
                        maxY = bottom;
                        first = false;
                     } else {
                        if (partX < minX) {
                           minX = partX;
                        }

                        if (partY < minY) {
                           minY = partY;
                        }

                        if (right > maxX) {
                           maxX = right;
                        }

                        if (bottom > maxY) {
                           maxY = bottom;
                        }
                     }
                  }
               }

               int base = frame << 2;
               frameBounds[base] = minX;
               frameBounds[base + 1] = minY;
               frameBounds[base + 2] = (short)(maxX - minX);
               frameBounds[base + 3] = (short)(maxY - minY);
            } else {
               int base = frame << 2;
               // Only width and height are set to -1; x and y stay 0 from the new array.
               frameBounds[base + 2] = -1;
               frameBounds[base + 3] = -1;
            }
         }

         table.images = imageList.toArray();
         table.animFrameRanges = animFrameRanges;
         table.animFrames = animFrames;
         table.framePartRanges = framePartRanges;
         table.frameParts = frameParts;
         table.modules = modules;
         table.arcs = arcs;
         table.lines = lines;
         table.rects = rects;
         table.roundRects = roundRects;
         table.markerSizes = markerSizes;
         table.frameBounds = frameBounds;
         return table;
      } catch (Throwable thrown) {
         // Rethrowing through the generic helper lets any Throwable, checked or not, leave load
         // unchanged without a throws clause, and the returned type lets this line be written as a
         // throw.
         throw rethrow(thrown);
      }
   }

   // rethrows any exception unchecked
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so it never throws ClassCastException and the
      // original throwable propagates as is.
      throw (T) thrown;
   }
}
