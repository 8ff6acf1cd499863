/*
 * Runs and draws a square isometric board of element stacks for a MIDP game. A hero unit is
 * steered by queued key inputs, NPC units carry elements between stacks, and the board also shows
 * a timed target marker, particles and a trail effect. Each paint call clears every unit's
 * per-frame flag, walks the visible tiles row by row from the top of the screen, lets the unit on
 * each tile act when updating is on, draws the tile, then runs NPCs not yet reached. The inner
 * unit classes share the board's tiles, camera flags and the moveLog and recentMoves logs that
 * start replays. placeHero and setViewOffset must come before start.
 */
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all level state in fields that the inner Trail, Npc and Hero classes read and change
 * directly.
 */
public class Board {
   public static final byte MODE_ONE = 1;
   public static final byte MODE_TWO = 2;
   public static final byte MODE_THREE = 3;
   public static final byte MODE_FOUR = 4;
   /**
    * Side length of the square grid, replaced by the constructor argument; each bounds check in
    * the board and its units compares against it.
    */
   private int gridSize = 20;
   private int margin = 5;
   private Enemy roamer = null;
   /**
    * Entries stay null until setTile fills them. Paint skips null tiles and the hero refuses them,
    * but a patrolling ExitPoint NPC may step onto one, which puts a new ElementStack(5) there.
    */
   private ElementStack[] tiles; //Tile stacks;
   private Panel panel;
   /**
    * Subtracted from every projected tile position before drawing; updateCamera sets it from the
    * view tile, the center offsets and the hero's step offset.
    */
   private int cameraX; //Camera x
   private int cameraY; //Camera y;
   /**
    * Tile whose projection serves as the camera origin, placed visibleCols and visibleRows away
    * from the hero's tile when the camera is recentred.
    */
   private int viewTileX;
   private int viewTileY;
   private Hero hero;
   /**
    * Tile counts from start: the fewest columns and rows whose pixel extent reaches half the
    * screen, with the rows widened by half the hero's height.
    */
   private int visibleCols;
   private int visibleRows;
   /**
    * Pixels by which those counts overshoot half the screen, added into the camera so the hero's
    * tile lands at the centre rather than on a tile boundary.
    */
   private int centerOffsetX;
   private int centerOffsetY;
   /**
    * Set by the hero when its tile or step offset changes; the next paint applies one of them,
    * preferring the recentre over plain scrolling.
    */
   private boolean recenterCamera = false;
   private boolean scrollCamera = false;
   /**
    * Paint calls left during which backgroundImage is drawn at (5, 5); a blocked hero step or a
    * removed NPC sets it to 5.
    */
   private int imageTimer = 0;
   /**
    * Paint calls left for the two message lines; showMessage sets it to 20.
    */
   private int messageTimer = 0;
   private String messageTop = "";
   private String messageBottom = "";
   /**
    * Stacks registered through addTile; countOpenTargets inspects only these, not the whole grid.
    */
   private ObjectList addedStacks;
   private Image backgroundImage;
   /**
    * Isometric geometry in pixels: a tile projects to ((x - z) * halfW, (x + z) * rowStep), is
    * tileW wide and tileH tall, and its side corners sit cornerY below its top. Moving one tile
    * therefore shifts a sprite 12 pixels across and 6 up or down.
    */
   private int cornerY = 5;
   private int rowStep = 6;
   private int tileH = 11;
   private int halfW = 12;
   private int tileW = 24;
   /**
    * Drawable area: the full size minus the margins given to setViewOffset.
    */
   private int screenW;
   private int screenH;
   private int baseWidth;
   private int baseHeight;
   /**
    * Drawn extent around the hero, filled in by computeCenter: rowsAbove and rowsBelow in tile
    * heights, colsAcross in tile widths.
    */
   private int rowsAbove;
   private int rowsBelow;
   private int colsAcross;
   /**
    * diagonals is rowsAbove + rowsBelow + 1 and rowSpan is 2 * colsAcross + 1, both set in start;
    * paint makes 2 * diagonals - 1 passes of up to rowSpan tiles.
    */
   private int diagonals;
   private int rowSpan;
   /**
    * Flat list of (ExitPoint, Position) pairs, element first, added when the hero takes a pickup;
    * showTarget removes one pair and start pushes the rest back onto their tiles.
    */
   private ObjectList moveLog;
   /**
    * Flat list of (from, to) Position pairs, one per tile step of a pushed ExitPoint NPC; start
    * replays them in reverse to put pushed blocks back.
    */
   private ObjectList recentMoves;
   /**
    * Four reusable pushed-block NPCs; membership here is what marks an NPC as a pushed block for
    * updateAll and clearIdleNpcs.
    */
   private Npc[] npcSlots;
   private Font font = Font.getFont(32, 0, 8);
   private Random random;
   /**
    * True while a direction key is held; when the hero's input queue empties, it re-queues its
    * last input instead of idling.
    */
   private boolean active = false;
   /**
    * Elements registered by addPendingUnit; NPCs cannot enter a tile topped by one, and the hero
    * stepping onto one triggers the goal check.
    */
   private ObjectList blockingElements;
   /**
    * When false, paint only draws: no flags are reset and no unit acts.
    */
   private boolean updating = true;
   private int color = 0x8798AC;
   /**
    * When true, paint skips the isometric tiles and draws a square overview of the grid instead.
    */
   private boolean minimap = false;
   /**
    * Selects the hero's control scheme. When true, left and right face directions 4 and 2 and step
    * at once, and up and down face directions 1 and 3. When false, left and right turn the hero,
    * and up and down walk forward or turn round.
    */
   private boolean paused = true;
   /**
    * Shifts and spacing for the two message lines, which are drawn from 20 pixels above the bottom
    * of the drawable area.
    */
   private int messageBaseY = 0;
   private int messageLineGap = 10;
   private Trail trail;
   private int viewLeft;
   private int viewRight;
   private int viewTop;
   private int viewBottom;
   /**
    * Fifteen particles of ten bytes each; slot 0 is -1 for a free particle, and drawParticles
    * gives the other slots their meaning.
    */
   private byte[][] particles;
   private final int stackDepth = 4;
   /**
    * Tile of the target marker, or -1 when none; neither the hero nor any NPC may enter it while
    * it is set.
    */
   private int targetX = -1;
   private int targetY = -1;
   /**
    * Element lifted off the log by showTarget and held off the board until clearTarget pushes it
    * back; non-null means a marker is showing.
    */
   private ExitPoint targetUnit = null;
   /**
    * Pulse state for the marker colour: the shade climbs while highlightDir is 0 and falls while
    * it is 1.
    */
   private int highlightShade = 100;
   private int highlightDir = 0;
   private int markerOffset = 0;
   /**
    * Marker frames left; showTarget sets it to 100 and each drawn marker frame takes one off.
    */
   private int targetTimer = -1;
   private final int targetTimeout = 100;
   /**
    * Number of act calls an NPC with an Enemy element gets per stepUnit, and which pause it takes
    * after each step; start and stop put it back to 1.
    */
   private int moveSpeed = 1;
   public static final int LEVEL_FOUR = 4;
   public static final int LEVEL_THREE = 3;
   public static final int LEVEL_TWO = 2;
   public static final int LEVEL_ONE = 1;
   public static final int LEVEL_ZERO = 0;
   private int speedLevel = 0;
   /**
    * Horizontal jitter in pixels added by toScreenX, swinging one pixel per paint between
    * -wobbleAmp and wobbleAmp; it is held at 0 while wobbleAmp is 0.
    */
   private int wobble = 0;
   private int wobbleAmp = 0;
   private int wobbleDir = 0;
   private int wobblePhase = 0; // wobble if phase 1 or 2
   private Image roamerImage;
   /**
    * Pixel offsets for the trail image per phase: row 0 serves the last covered tile and row 1 the
    * others, and the difference of two neighbours gives the clip height. Example: phase 1 of the
    * last tile clips 37 - 14 = 23 pixels, while row 1 always gives 11.
    */
   private byte[][] offsetTable = new byte[][] {
         { 0, 14, 37, 55 },
         { 0, 11, 22, 33 }
   };
   private int drawLift = 0;
   private int drawOffsetX = 0;
   private int drawOffsetY = 0;
   /**
    * Extra vertical lift, indexed by phase, used only for the last tile of a direction 1 or 4
    * trail.
    */
   private byte[] liftTable = new byte[] { -2, -10, -2 };
   private int bodyIndex = 0;
   private int bodyStep = 0;
   private int bodyCount = 0;
   boolean painted = true;
   private int roamerFrame = 0;
   private int roamerState = 0;
   /**
    * Highest climb a unit may make in one step: the destination height minus the unit's own base
    * must not exceed 9.
    */
   private int reach = 9;
   /**
    * Pulse shade of the hero's square on the minimap, stepping by 20 between 100 and 240.
    */
   private int pulseShade = 100;
   private int pulseDir = 0;
   /**
    * Every NPC that paint may step, in insertion order; spawned pushed blocks are added here and
    * remove themselves when they stop.
    */
   private ObjectList npcList;
   /**
    * Tiles registered by queueMove; a wandering NPC refuses such a tile when its top is a
    * collectible.
    */
   private ObjectList queuedMoves;

   /**
    * Builds an empty grid of null stacks with a side of tileSize; screenW and screenH equal the
    * full size until setViewOffset trims them.
    */
   public Board(int tileSize, Panel display, int width, int height) {
      this.panel = display;
      this.gridSize = tileSize;
      npcList = new ObjectList(10);
      hero = new Hero();

      tiles = new ElementStack[tileSize * tileSize];
      screenW = baseWidth = width;
      screenH = baseHeight = height;

      addedStacks = new ObjectList();
      moveLog = new ObjectList();
      recentMoves = new ObjectList();
      random = new Random();
      npcSlots = new Npc[4];
      blockingElements = new ObjectList();
      trail = new Trail();
      queuedMoves = new ObjectList();
      particles = new byte[15][10];
      // Marking each particle free makes drawParticles spawn all fifteen on its first call.
      for (int i = 0; i < particles.length; i++) {
         particles[i][0] = -1;
      }
   }

   public Enemy getRoamer() {
      return roamer;
   }

   public void setBackgroundImage(Image value) {
      backgroundImage = value;
   }

   public Image getBackgroundImage() {
      return backgroundImage;
   }

   public void toggleMinimap() {
      minimap = !minimap;
   }

   public void setMessageLayout(int y, int gap) {
      messageBaseY = y;
      messageLineGap = gap;
   }

   public boolean isMinimap() {
      return minimap;
   }

   /**
    * Clearing the hero's last and current input keeps a held direction from being repeated under
    * the other control scheme.
    */
   public void setPaused(boolean value) {
      paused = value;
      hero.clearInput();
   }

   //Releases the panel, the units and the tiles;
   public void dispose() {
      // panel and the lists are set to null, so nothing on the board may be used after this call,
      // and a second call would fail on panel.
      panel.onDestroy();
      panel = null;
      npcList.clear();
      clearUnits();
      npcList = null;
      targetUnit = null;
      hero.dispose();
      hero = null;
      backgroundImage = null;
      roamerImage = null;
      particles = null;
      for (int i = 0, max = gridSize * gridSize; i < max; i++) {
         if (tiles[i] != null) {
            tiles[i].clear();
            tiles[i] = null;
         }
      }
      addedStacks.clear();
      addedStacks = null;
      queuedMoves.clear();
      queuedMoves = null;
      moveLog.clear();
      moveLog = null;
      recentMoves.clear();
      recentMoves = null;
      blockingElements.clear();
      blockingElements = null;
      random = null;
      for (int i = 0; i < npcSlots.length; i++) {
         if (npcSlots[i] != null) {
            npcSlots[i].dispose();
            npcSlots[i] = null;
         }
      }
      trail = null;
      System.gc();
   }

   /**
    * Shrinks the drawable area by the margins, while paint translates by left and top. Example:
    * 176 x 208 with top 20 and the rest 0 leaves 176 x 188. start reads the result for centring,
    * so call this before start.
    */
   public void setViewOffset(int top, int bottom, int left, int right) {
      viewLeft = left;
      viewRight = right;
      viewBottom = bottom;
      viewTop = top;
      screenW = baseWidth - left - right;
      screenH = baseHeight - top - bottom;
   }

   /**
    * Marks an element as blocking for NPC movement and as a goal for the hero.
    */
   public void addPendingUnit(ExitPoint value) {
      blockingElements.add(value);
   }

   /**
    * Adds a tile to queuedMoves; entries stay until dispose.
    */
   public void queueMove(int x, int y) {
      queuedMoves.add(new Position(x, y));
   }

   public void setDrawColor(int value) {
      color = value;
   }

   /**
   *  Gets the NPC for an element.
   */
   public Npc getNpcFor(Element element) {
      // Returns null for the hero's own element, since findUnitFor maps it to the Hero, which is
      // not an Npc.
      Unit unit = findUnitFor(element);
      if (unit != null && unit instanceof Npc) {
         return (Npc)unit;
      }
      return null;
   }

   /**
    * Lets the unit whose element tops the stack at (x, z) act, then runs update on the stack's
    * elements. The hero acts directly; every other unit goes through stepUnit, which may act
    * several times. The isUpdated check keeps a unit from acting twice when paint reaches it again
    * through updateNpcs.
    */
   private void updateTile(int x, int z) {
      ElementStack stack = getTile(x, z);
      if (stack != null) {
         Element element = stack.peek();
         if (element != null) {
            Unit unit = findUnitFor(element);
            if (unit != null && !unit.isUpdated()) {
               if (unit.equals(hero)) {
                  unit.act();
               } else {
                  stepUnit(unit);
               }
            }

            // When the top is the hero's element, the unit of the element beneath the hero is
            // stepped too, and the top element's own update is skipped; the hero's act calls
            // update on it while stepping or dying.
            boolean shouldUpdate;
            if (element instanceof Enemy && ((Enemy)element).isHero()) {
               // also step the unit beneath the hero
               Unit below = findUnitFor(hero.getTargetElement());
               if (below != null && !below.isUpdated()) {
                  stepUnit(below);
               }
               shouldUpdate = false;
            } else {
               shouldUpdate = true;
            }
            Element[] elements = stack.getElements();
            int j = stack.getCount();
            for (int i = 0; i < j; i++) {
               // Elements below the top are always candidates, and the top only when shouldUpdate
               // is true. A candidate is updated when it has no unit or its unit is moving, and
               // never while it is an open ExitPoint.
               if (i == j - 1 && shouldUpdate || i < j - 1) {
                  Unit current = findUnitFor(elements[i]);
                  if ((current == null || (current != null && current.isMoving()))
                        && !((elements[i] instanceof ExitPoint) && ((ExitPoint)elements[i]).isOpen())) {
                     elements[i].update();
                  }
               }
            }
         }
      }
   }

   /**
    * Replaces both message lines and shows them for the next 20 paint calls.
    */
   public void showMessage(String line1, String line2) {
      messageTop = line1;
      messageBottom = line2;
      messageTimer = 20;
   }

   public int getMessageTimer() {
      return messageTimer;
   }

   /**
   *  Draws a tile to the screen.
   */
   private void drawTile(int x, int z, int left, int top, Graphics g) {
      // A stack whose top has a unit is drawn with that unit's step offset and climb height. The
      // last argument is 2 for a carrying unit and 1 otherwise; a carrying NPC shifts two elements
      // per step, its own and the hero's above it.
      Unit unit = null;
      ElementStack stack = getTile(x, z);
      Element element = stack.peek();
      if (element != null) {
         unit = findUnit(element);
         if (unit != null) {
            int unitLeft = unit.getOffsetX();
            int unitTop = unit.getOffsetY();
            int unitHeight = unit.getHeight();
            if (unit.isCarrying()) {
               stack.paintWithOffset(left, top, unitLeft, unitTop, unitHeight, g, 2);
            } else {
               stack.paintWithOffset(left, top, unitLeft, unitTop, unitHeight, g, 1);
            }
         } else {
            stack.paint(left, top, g);
         }
      }
      // A unit mid-step in direction 3 is drawn from its new tile
      // but shifted back toward its origin. Tiles up and to the right on this row were painted
      // before it in this pass, so they are repainted here to stay in front of its sprite.
      if (unit != null && unit.isMoving() && !unit.isDone() && unit.getDirection() == 3) {
         ElementStack topEntry = null;
         // (x + 1, z - 2) may hold a unit that left (x + 1, z - 1) in direction 1 and is drawn
         // pulled back toward it. Its tail is repainted, and then the row's tiles from two places
         // right of this one onward are repainted.
         if (x + 1 < gridSize && z - 2 >= 0) {
            topEntry = getTile(x + 1, z - 2);
         }
         if (topEntry != null) {
            Element nextElement = topEntry.peek();
            if (nextElement != null) {
               Unit nextUnit = findUnit(nextElement);
               if (nextUnit != null && nextUnit.isMoving() && !nextUnit.isDone() && nextUnit.getDirection() == 1) {
                  int sx = toScreenX(x + 1, z - 2);
                  int sy = toScreenY(x + 1, z - 2);
                  if (isOnScreen(sx - cameraX, sy - cameraY, nextElement.getNode().getHeight())) {
                     if (nextUnit.isCarrying()) {
                        topEntry.paintTail(sx + nextUnit.getOffsetX() - cameraX,
                              sy + nextUnit.getOffsetY() - nextUnit.getHeight() - cameraY, g, 2);
                     } else {
                        topEntry.paintTail(sx + nextUnit.getOffsetX() - cameraX,
                              sy + nextUnit.getOffsetY() - nextUnit.getHeight() - cameraY, g, 1);
                     }
                  }
                  drawTileChain(x + 2, z - 2, g);
               }
            }
         }
         // (x + 1, z - 1) is the tile just right of this one on the same screen row; it was drawn
         // before this tile and is drawn again on top.
         ElementStack sideEntry = null;
         if (z - 1 >= 0 && x + 1 < gridSize) {
            sideEntry = getTile(x + 1, z - 1);
         }
         if (sideEntry != null) {
            Element sideElement = sideEntry.peek();
            if (sideElement != null) {
               int sx = toScreenX(x + 1, z - 1);
               int sy = toScreenY(x + 1, z - 1);
               if (isOnScreen(sx - cameraX, sy - cameraY, sideElement.getNode().getHeight())) {
                  Unit sideUnit = findUnit(sideElement);
                  if (sideUnit != null) {
                     if (sideUnit.isCarrying()) {
                        sideEntry.paintWithOffset(sx - cameraX, sy - cameraY,
                              sideUnit.getOffsetX(), sideUnit.getOffsetY(), sideUnit.getHeight(), g, 2);
                     } else {
                        sideEntry.paintWithOffset(sx - cameraX, sy - cameraY,
                              sideUnit.getOffsetX(), sideUnit.getOffsetY(), sideUnit.getHeight(), g, 1);
                     }
                  } else {
                     sideEntry.paint(sx - cameraX, sy - cameraY, g);
                  }
               }
            }
         }
      }
      // A unit on (x, z - 1) that stepped there in direction 1 is drawn pulled back over this
      // tile, which paint reaches one row later. Its tail is repainted over this tile, and the row
      // to the right is redrawn so those tiles stay in front.
      Element upperElement = null;
      Unit upperUnit = null;
      ElementStack upperStack = null;
      if (z > 0) {
         upperStack = getTile(x, z - 1);
      }
      if (upperStack != null && upperStack.peek() != null) {
         upperElement = upperStack.peek();
         if (upperElement != null) {
            upperUnit = findUnit(upperElement);
         }
      }
      if (z > 0 && upperUnit != null
            && (upperUnit.isMoving() && !upperUnit.isDone()
                  || upperUnit.getOffsetX() != 0 || upperUnit.getOffsetY() != 0
                  || upperUnit.getHeight() != 0)
            && upperUnit.getDirection() == 1) {
         int sx = toScreenX(x, z - 1);
         int sy = toScreenY(x, z - 1);
         if (isOnScreen(sx + upperUnit.getOffsetX() - cameraX, sy + upperUnit.getOffsetY() - cameraY,
               upperElement.getNode().getHeight())
               && (upperUnit.getOffsetX() != 0 || upperUnit.getOffsetY() != 0)) {
            if (upperUnit.isCarrying()) {
               upperStack.paintTail(sx + upperUnit.getOffsetX() - cameraX,
                     sy + upperUnit.getOffsetY() - upperUnit.getHeight() - cameraY, g, 2);
            } else {
               upperStack.paintTail(sx + upperUnit.getOffsetX() - cameraX,
                     sy + upperUnit.getOffsetY() - upperUnit.getHeight() - cameraY, g, 1);
            }
         }
         drawTileChain(x + 1, z - 1, g);
      }
      // Applies the same repair to a unit on (x - 1, z) that stepped there in direction 4 and is
      // still offset toward this tile; no row redraw follows.
      Unit leftUnit = null;
      Element mainElement = null;
      ElementStack leftStack = null;
      if (x > 0) {
         leftStack = getTile(x - 1, z);
      }
      if (leftStack != null && leftStack.peek() != null) {
         mainElement = leftStack.peek();
         leftUnit = findUnit(mainElement);
      }
      if (x > 0 && leftUnit != null
            && (leftUnit.isMoving() && !leftUnit.isDone()
                  || leftUnit.getOffsetX() != 0 || leftUnit.getOffsetY() != 0
                  || leftUnit.getHeight() != 0)
            && leftUnit.getDirection() == 4) {
         int sx = toScreenX(x - 1, z);
         int sy = toScreenY(x - 1, z);
         if (isOnScreen(sx + leftUnit.getOffsetX() - cameraX, sy + leftUnit.getOffsetY() - cameraY,
               mainElement.getNode().getHeight())
               && (leftUnit.getOffsetX() != 0 || leftUnit.getOffsetY() != 0)) {
            if (leftUnit.isCarrying()) {
               leftStack.paintTail(sx + leftUnit.getOffsetX() - cameraX,
                     sy + leftUnit.getOffsetY() - leftUnit.getHeight() - cameraY, g, 2);
            } else {
               leftStack.paintTail(sx + leftUnit.getOffsetX() - cameraX,
                     sy + leftUnit.getOffsetY() - leftUnit.getHeight() - cameraY, g, 1);
            }
         }
      }
   }

   /**
    * Redraws tiles along one screen row toward the right, with x rising and z falling so x + z
    * stays fixed. It stops when it leaves the grid or finds a stack whose top is empty. A null
    * stack lets it continue only after some element was found, because element keeps its last
    * value.
    */
   private void drawTileChain(int x, int z, Graphics g) {
      Element element = null;
      do {
         if (x < gridSize && z >= 0) {
            ElementStack stack = getTile(x, z);
            if (stack != null) {
               element = stack.peek();
               if (element != null) {
                  int sx = toScreenX(x, z);
                  int sy = toScreenY(x, z);
                  if (isOnScreen(sx - cameraX, sy - cameraY, element.getNode().getHeight())) {
                     Unit unit = findUnit(element);
                     if (unit != null) {
                        if (unit.isCarrying()) {
                           stack.paintWithOffset(sx - cameraX, sy - cameraY,
                                 unit.getOffsetX(), unit.getOffsetY(), unit.getHeight(), g, 2);
                        } else {
                           stack.paintWithOffset(sx - cameraX, sy - cameraY,
                                 unit.getOffsetX(), unit.getOffsetY(), unit.getHeight(), g, 1);
                        }
                     } else {
                        stack.paint(sx - cameraX, sy - cameraY, g);
                     }
                  }
               }
            }
            x++;
            z--;
         } else {
            element = null;
         }
      } while (element != null);
   }

   /**
    * Works like findUnitFor, but when the hero stands on an NPC it returns that NPC, so the hero's
    * stack is drawn with the carrier's offsets and height.
    */
   private Unit findUnit(Element element) {
      Unit unit = findUnitFor(element);
      if (unit != null && unit instanceof Hero && hero.hasAttachedNpc()) {
         unit = findUnitFor(hero.getTargetElement());
      }
      return unit;
   }

   public void resetParticles() {
      for (int i = 0; i < particles.length; i++) {
         particles[i][0] = -1;
      }
   }

   /**
    * Draws and moves red-orange particles around (left, top). Slot 0 is x within the spread, 1 the
    * spread width, 2 and 6 the vertical offset and its sign, 3 the sideways direction (0 right, 1
    * left), 4 the bounces so far, 5 the rising flag, 7 the height risen, 8 the shade and 9 the
    * square size.
    */
   public void drawParticles(Graphics g, int left, int width, int top) {
      int spread = 16;
      left -= 5;
      // The clip is reset to the whole drawable area, discarding any clip set by the caller.
      g.setClip(0, 0, screenW, screenH);
      for (int i = 0; i < particles.length; i++) {
         // A free particle is respawned on this call and drawn from the next: x in 0..16, a
         // vertical offset of 0..5 up or down, a shade of 0..100 and a size of 1..3 pixels.
         if (particles[i][0] == -1) {
            particles[i][0] = (byte)random(spread);
            particles[i][1] = (byte)spread;
            if (random(1) == 0) {
               particles[i][2] = (byte)random(5);
               particles[i][6] = -1;
            } else {
               particles[i][2] = (byte)random(5);
               particles[i][6] = 1;
            }
            particles[i][3] = (byte)random(1);
            particles[i][4] = 0;
            particles[i][5] = 0;
            particles[i][7] = 0;
            particles[i][8] = (byte)random(100);
            particles[i][9] = (byte)(random(2) + 1);
         } else {
            // roll is 0 with a chance of 1 in 31; that, or rising that has already started,
            // switches the particle from sideways bouncing to rising.
            int roll = random(30);
            g.setColor(particles[i][8] + 150, particles[i][8], 0);
            g.fillRect(particles[i][0] + left, top + particles[i][2] * particles[i][6] - particles[i][7],
                  particles[i][9], particles[i][9]);
            // Bouncing moves the particle one pixel per call and turns it at the edges, and each
            // turn narrows both ends of the range by one pixel. Example: after two turns it
            // bounces between 2 and 14.
            if (roll != 0 && particles[i][5] != 1) {
               if (particles[i][3] == 0) {
                  particles[i][0]++;
                  if (particles[i][0] + left >= left + (particles[i][1] - particles[i][4])) {
                     particles[i][3] = 1;
                     particles[i][4]++;
                  }
               } else {
                  particles[i][0]--;
                  if (particles[i][0] + left <= left + particles[i][4]) {
                     particles[i][3] = 0;
                     particles[i][4]++;
                  }
               }
            } else {
               // Rising lifts the particle 3 pixels per call while it drifts toward the middle of
               // its current range; after 17 calls it has risen 51 and is freed.
               particles[i][7] += 3;
               particles[i][5] = 1;
               int middle = left + particles[i][4] + spread / 2;
               if (particles[i][0] + left >= middle) {
                  particles[i][0]--;
               } else {
                  particles[i][0]++;
               }
               if (particles[i][7] >= 50) {
                  particles[i][0] = -1;
               }
            }
         }
      }
   }

   /**
   *  Takes the logged unit at a tile back off the log and marks the tile.
   */
   public void showTarget(int x, int y) {
      // moveLog holds element, position pairs, so i walks the position indices from the end and i
      // - 1 is the matching element. Only the newest pair for the tile is taken. Two removals at i
      // - 1 drop the element and then the position that slides into its place. No match leaves
      // everything unchanged.
      int i = moveLog.getSize() - 1;
      while (i >= 0) {
         ExitPoint unit = (ExitPoint)moveLog.get(i - 1);
         Position pos = (Position)moveLog.get(i);
         if (pos.getX() != x || pos.getY() != y) {
            i -= 2;
            continue;
         }
         moveLog.removeAt(i - 1);
         moveLog.removeAt(i - 1);
         targetX = x;
         targetY = y;
         targetUnit = unit;
         targetTimer = 100;
         break;
      }
   }

   public boolean hasTarget() {
      if (targetUnit == null) {
         return false;
      }
      return true;
   }

   /**
    * Draws the target marker for one frame and counts down its lifetime; paint calls it once per
    * frame, so a marker lasts 100 frames from showTarget.
    */
   private void drawTargetMarker(Graphics g) {
      if (targetUnit != null) {
         int sx = toScreenX(targetX, targetY) - cameraX;
         int sy = toScreenY(targetX, targetY) - cameraY;
         // The shade climbs 15 per frame from 100, reaching 265 and being clamped to 255 after 11
         // frames, then falls to 150 in 7 frames and climbs again; blue stays at 100.
         g.setColor(highlightShade, highlightShade, 100);
         if (highlightDir == 0) {
            highlightShade += 15;
            if (highlightShade >= 255) {
               highlightDir = 1;
               highlightShade = 255;
            }
         } else if (highlightDir == 1) {
            highlightShade -= 15;
            if (highlightShade <= 150) {
               highlightDir = 0;
            }
         }
         // Three lines rise from the tile's left corner, right corner and bottom to a point 6
         // pixels above its top, and two more join the side corners to the bottom. A vertical line
         // runs from that point to the screen top when the point is below it.
         g.drawLine(sx, sy + cornerY - 2, sx + halfW - 1, sy - 6);
         g.drawLine(sx + tileW - 2, sy + cornerY - 2, sx + halfW - 1, sy - 6);
         g.drawLine(sx + halfW - 1, sy + tileH - 2, sx + halfW - 1, sy - 6);
         g.drawLine(sx, sy + cornerY - 2, sx + halfW - 1, sy + tileH - 2);
         g.drawLine(sx + tileW - 2, sy + cornerY - 2, sx + halfW - 1, sy + tileH - 2);
         if (sy - 6 > 0) {
            g.drawLine(sx + halfW - 1, sy - 6, sx + halfW - 1, 0);
         }
         markerOffset += 6;
         if (markerOffset + 10 >= sy - 6) {
            markerOffset = 0;
         }
         drawParticles(g, sx + 8, baseWidth, sy - 4);
         targetTimer--;
         if (targetTimer <= 0) {
            clearTarget();
         }
      }
   }

   /**
    * Pushes the held element back on top of its tile and clears the marker and its particles; it
    * does nothing when no marker is showing.
    */
   private void clearTarget() {
      if (targetUnit != null) {
         getTile(targetX, targetY).push(targetUnit);
         targetUnit = null;
         resetParticles();
         targetX = -1;
         targetY = -1;
      }
   }

   public void setRoamerImage(Image value) {
      roamerImage = value;
   }

   /**
    * Runs one frame: optional update, tile drawing, marker, trail, timers, minimap and wobble. The
    * drawn area comes from the values start computes.
    */
   public void paint(Graphics g) {
      try {
         // Clearing every unit's updated flag first lets each unit act at most once this frame,
         // whether it is reached through its tile or later through updateNpcs.
         if (updating) {
            resetNpcFlags();
            hero.resetFlag();
         }
         g.setColor(color);
         // Later drawing uses coordinates relative to the drawable area, which starts at the left
         // and top margins.
         g.translate(viewLeft, viewTop);
         g.setClip(0, 0, screenW, screenH);

         if (!minimap)
            panel.paintBackground(g, screenW, screenH);
         // Recalculate Center Offsets
         if (recenterCamera) {
            updateCamera(true);
            recenterCamera = false;
         }
         // Smooth scroll
         else if (scrollCamera) {
            updateCamera(false);
            scrollCamera = false;
         }

         // Starting tile of pass 0 lies rowsAbove rows above the hero's row and colsAcross tiles
         // to its right. Example: a hero at (10, 10) with rowsAbove 10 and colsAcross 5 starts at
         // (5, -5), which projects 120 pixels above and 120 to the right of the hero.
         int cols = hero.getTileX() - rowsAbove + colsAcross;
         int rows = hero.getTileY() - rowsAbove - colsAcross;
         int totalTimes = 0;
         int draws = 0;
         boolean drawn = false;
         painted = true;

         // Each pass draws one screen row from right to left, with x + z rising by one per pass;
         // odd passes are offset half a tile and hold one tile fewer. Example: rowsAbove 10 and
         // rowsBelow 8 give 37 passes, and the hero's row is pass index 20.
         for (int i = 0; i < diagonals * 2 - 1; i++) {
            int z = totalTimes % 2;
            int inc = 0;
            for (int x = cols; x > cols - rowSpan + z; x--) {
               int posX = cols - inc;
               int posZ = rows + inc;
               int mx = posX + draws;
               int mz = posZ + draws;
               if (z == 1) {
                  mx -= 1;
               }
               inc++;
               // Tiles off the grid and null stacks are skipped, so the drawn window may run past
               // the grid edges.
               if (mx >= 0 && mx < gridSize && mz >= 0 && mz < gridSize && getTile(mx, mz) != null) {
                  if (updating) {
                     updateTile(mx, mz);
                  }
                  if (!minimap) {
                     drawTile(mx, mz,
                           toScreenX(mx, mz) - cameraX, toScreenY(mx, mz) - cameraY, g);
                  }
                  // The marker is drawn right after its tile, so tiles on later rows cover it.
                  if (targetX == mx && targetY == mz) {
                     drawTargetMarker(g);
                     drawn = true;
                  }
                  // Draw the trail.
                  if (trail.isActive()
                        && (trail.isCovering(mx, mz) || trail.isFinished()) && !minimap) {
                     trail.drawTrail(g, mx, mz);
                  }
               }
            }

            totalTimes++;
            if (z == 0) {
               draws++;
            }
         }
         // The marker is still drawn and counted down when its tile lies outside the drawn window.
         if (targetX != -1 && targetY != -1 && !drawn) {
            drawTargetMarker(g);
         }
         // Trail frames are counted here, once per paint, whether or not the trail is active.
         trail.advanceStep();
         if (updating) {
            updateNpcs();
         }
         if (imageTimer > 0) {
            if (backgroundImage != null) {
               g.drawImage(backgroundImage, 5, 5, Graphics.TOP
                     | Graphics.LEFT);
            }
            imageTimer--;
         }
         if (messageTimer > 0) {
            g.setFont(font);
            g.setColor(0xffffff);
            panel.drawText(messageTop, 3, screenH - 20 + messageBaseY, Graphics.TOP | Graphics.LEFT, g);
            panel.drawText(messageBottom, 3, screenH - 20 + messageLineGap + messageBaseY, Graphics.TOP | Graphics.LEFT, g);
            messageTimer--;
         }

         // The overview is the largest square that fits with 3 pixels spare on each side of the
         // short axis, centred on the long axis, with cells of s / gridSize rounded down. Example:
         // 176 x 208 and a 20-tile grid give s 170 at (3, 19) and 8-pixel cells.
         if (minimap) {
            int s;
            int tX, tY;
            if (screenW >= screenH) {
               s = screenH - 6;
               tX = (screenW - s) / 2;
               tY = 3;
            } else {
               s = screenW - 6;
               tY = (screenH - s) / 2;
               tX = 3;
            }
            int tSize = s / gridSize;

            int px = tX;
            int pz = tY;

            g.setColor(0x1d2371);
            g.fillRect(0, 0, screenW, screenH);

            // Every non-null stack gets a white outline. A blocking ExitPoint top fills green, a
            // visible one cyan, the hero's element a pulsing yellow, and any other Enemy red.
            for (int row = 0; row < gridSize; row++) {
               for (int col = 0; col < gridSize; col++) {
                  ElementStack stack = getTile(col, row);
                  if (stack != null) {
                     g.setColor(0xffffff);
                     g.drawRect(px, pz, tSize, tSize);
                     Element element = stack.peek();
                     if (element instanceof ExitPoint) {
                        // Requires every Unit element's node to be a Collectible; the same cast is
                        // made in countOpenTargets and when pushing.
                        Collectible item = (Collectible)element.getNode();
                        if (item.isBlocking()) {
                           g.setColor(0x00ff00);
                           g.fillRect(px + 1, pz + 1, tSize - 1, tSize - 1);
                        } else if (item.isVisible()) {
                           g.setColor(0x00DEFF);
                           g.fillRect(px + 1, pz + 1, tSize - 1, tSize - 1);
                        }
                     } else if (element instanceof Enemy) {
                        if (((Enemy)element).isHero()) {
                           g.setColor(pulseShade, pulseShade, 0);
                           g.fillRect(px + 1, pz + 1, tSize - 1, tSize - 1);
                           if (pulseDir == 0) {
                              pulseShade += 20;
                              if (pulseShade >= 240) {
                                 pulseDir = 1;
                              }
                           } else {
                              pulseShade -= 20;
                              if (pulseShade <= 100) {
                                 pulseDir = 0;
                              }
                           }
                        } else {
                           g.setColor(0xff0600);
                           g.fillRect(px + 1, pz + 1, tSize - 1, tSize - 1);
                        }
                     }
                  }

                  px += tSize;
               }
               px = tX;
               pz += tSize;
            }
         }
         // resetAdvance runs once per frame on every ExitPoint among the panel's placed
         // components.
         Enumeration children = panel.getPlacedComponents().elements();
         while (children.hasMoreElements()) {
            Element element = (Element)children.nextElement();
            if (element instanceof ExitPoint) {
               ((ExitPoint)element).resetAdvance();
            }
         }
         // Example with wobbleAmp 2: successive frames give 1, 2, 1, 0, -1, -2, -1, 0, 1, 2.
         if (wobbleAmp > 0) {
            if (wobbleDir == 0) {
               wobble++;
               if (wobble >= wobbleAmp) {
                  wobbleDir = 1;
               }
            } else if (wobbleDir == 1) {
               wobble--;
               if (wobble <= -wobbleAmp) {
                  wobbleDir = 0;
               }
            }
         } else {
            wobble = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Callers keep x and z within 0..gridSize - 1; the array checks only the combined index.
    */
   public ElementStack getTile(int x, int z) {
      return tiles[z * gridSize + x];
   }

   public void setTile(int x, int z, ElementStack elementStack) {
      tiles[z * gridSize + x] = elementStack;
   }

   public void addTile(ElementStack elementStack) {
      addedStacks.add(elementStack);
   }

   /**
    * Each of these four setters records the held state in active and queues one input, whichever
    * value is passed.
    */
   public void setActive(boolean value) {
      active = value;
      hero.queueUp();
   }

   public void setRunning(boolean value) {
      active = value;
      hero.queueDown();
   }

   public void setLeft(boolean value) {
      active = value;
      hero.queueLeft();
   }

   public void setRight(boolean value) {
      active = value;
      hero.queueRight();
   }

   /**
    * Stops input repetition without queueing anything.
    */
   public void clearFlag() {
      active = false;
   }

   public void queueSpawn() {
      hero.queueSpawn();
   }

   public void queueUse() {
      hero.queueUse();
   }

   /**
   *  Places the hero on the map on a tile.
   */
   public void placeHero(Enemy roam, int posX, int posY) {
      // A null roamer leaves the hero unplaced. The roamer must already top the stack at (posX,
      // posY): popping it reveals the element beneath, which is stored as the hero's standing
      // element, and the roamer is pushed straight back.
      if (roam != null) {
         roamer = roam;
         ElementStack stack = getTile(posX, posY);
         Element main = stack.pop();
         Element next = stack.peek();
         stack.push(main);

         hero.init(roam, next, posX, posY);
      }
   }

   /**
    * Treats a tile as visible when any of six probe points lies strictly inside the drawable area:
    * the top and side corners lifted by height, and the bottom and side corners at the base.
    * Example: left -5, top 50, height 0 passes on the first probe at x 7.
    */
   private boolean isOnScreen(int left, int top, int height) {
      if (left + halfW > 0 && left + halfW < screenW && top - height > 0
            && top - height < screenH) {
         return true;
      }
      if (left > 0 && left < screenW && top - height + cornerY > 0
            && top - height + cornerY < screenH) {
         return true;
      }
      if (left + tileW > 0 && left + tileW < screenW && top - height + cornerY > 0
            && top - height + cornerY < screenH) {
         return true;
      }

      if (left + halfW > 0 && left + halfW < screenW && top + tileH > 0
            && top + tileH < screenH) {
         return true;
      }
      if (left > 0 && left < screenW && top + cornerY > 0
            && top + cornerY < screenH) {
         return true;
      }
      if (left + tileW > 0 && left + tileW < screenW && top + cornerY > 0
            && top + cornerY < screenH) {
         return true;
      }
      return false;
   }

   /**
    * Example, ignoring wobble: a hero at (10, 10) with visibleCols 4 and visibleRows 10 gives view
    * tile (-4, 4), which projects to x -96. With centerOffsetX 20 the camera x is -76, so the
    * hero's tile, projected at 0, is drawn at 76 and its 24-pixel width centres on 88, half of
    * 176.
    */
   private void updateCamera(boolean resetFromHero) {
      if (resetFromHero) {
         viewTileX = hero.getTileX() - visibleCols - visibleRows;
         viewTileY = hero.getTileY() + visibleCols - visibleRows;
      }
      int ohx = hero.getOffsetX();
      int ohy = hero.getOffsetY();
      cameraX = toScreenX(viewTileX, viewTileY) + centerOffsetX + ohx;
      cameraY = toScreenY(viewTileX, viewTileY) + centerOffsetY + ohy;
   }

   /**
   *  Starts the game based on it's current state.
   */
   public void start() {
      int i;
      moveSpeed = 1;
      cameraX = 0;
      cameraY = 0;
      // Lifts the elements of NPCs that are not pushed blocks off their current tiles; updateAll
      // then pushes them back at home. Each such element must be on top of its tile.
      clearIdleNpcs();
      Position hTarget, hPos, pos;
      // Move pushed elements back
      for (i = recentMoves.getSize() - 1; i >= 0; i -= 2) {
         hTarget = (Position)recentMoves.get(i);
         hPos = (Position)recentMoves.get(i - 1);
         moveTopElements(hTarget.getX(), hTarget.getY(), hPos.getX(), hPos
               .getY(), 1);
      }
      recentMoves.clear();

      // Pushed-block NPCs are reset without a push, since the replay above already put their
      // elements back.
      updateAll();

      // The hero has a roamer to push back at its home tile only after placeHero has run.
      if (hero.getRoamer() != null) {
         hero.resetState();
      }

      // Put picked-up units back
      for (i = moveLog.getSize() - 1; i >= 0; i -= 2) {
         ExitPoint element = (ExitPoint)moveLog.get(i - 1);
         pos = ((Position)moveLog.get(i));
         getTile(pos.getX(), pos.getY()).push(element);
      }
      moveLog.clear();

      // Needs roamer set by placeHero, because its height is read. Also needs screenW and
      // screenH final, so setViewOffset must come before start.
      computeCenter();
      /*
      * Gets a centered offset based on the screen and tile width/heights
      */
      int left = toScreenX(hero.getTileX(), hero.getTileY());
      int top = toScreenY(hero.getTileX(), hero.getTileY());
      int right, bottom;
      right = left + halfW;
      bottom = top + cornerY;
      visibleCols = 0;
      visibleRows = 0;
      // Example: screenW 176 stops at 4 columns, since 4 * 24 + 12 = 108 is the first value not
      // below 88, giving centerOffsetX 20.
      while (visibleCols * tileW + halfW < screenW / 2) {
         visibleCols++;
      }
      // Example: screenH 208 and hero height 20 give a target of 114. 9*11+6 = 105 is short and 10*11+6
      // = 116 is enough, so visibleRows is 10 and centerOffsetY is 2.
      while (visibleRows * tileH + rowStep < screenH / 2 + roamer.getNode().getHeight() / 2) {
         visibleRows++;
      }
      centerOffsetX = ((visibleCols * tileW + halfW) - (screenW / 2));
      centerOffsetY = ((visibleRows * tileH + rowStep) - (screenH / 2 + roamer.getNode().getHeight() / 2));

      updateCamera(true);
      // Setting every NPC moving and then restoring leaves each with its saved flag: the value
      // given to spawnNpc, or false for a pushed block.
      notifyAllActive();
      diagonals = rowsAbove + rowsBelow + 1;
      rowSpan = colsAcross * 2 + 1;
      restoreNpcMoves();
      System.gc();
      panel.chooseBackground(); // Called on start
   }

   /**
    * Ends play. It returns any marked element to its tile, lifts the top of the hero's tile off
    * the board so start can push the roamer back at home, and drops queued inputs.
    */
   public void stop() {
      clearTarget();
      if (hero.getRoamer() != null) {
         hero.popTile();
      }
      active = false;
      hero.clearQueue();
      moveSpeed = 1;
   }

   // Moves the top elements of one tile onto another
   private void moveTopElements(int startX, int startZ, int endX, int endZ,
         int amount) {
      Element[] icons = new Element[amount];
      for (int i = 0; i < amount; i++) {
         icons[i] = getTile(startX, startZ).pop();
      }
      for (int i = amount - 1; i >= 0; i--) {
         if (icons[i] != null) {
            getTile(endX, endZ).push(icons[i]);
         }
      }
   }

   /**
   *  Spawns an NPC.
   */
   public void spawnNpc(int tx, int ty, Element element, int pause,
         int speed, int[][] route, int behavior, int blockMode, boolean moving) {
      // The new unit is set moving so it runs at once; the moving argument is only saved, and
      // start's restoreNpcMoves applies it.
      Npc npc = new Npc(tx, ty, element, pause, speed, behavior, blockMode);
      for (int i = 0; i < route.length; i++) {
         npc.addRoutePoint(route[i][0], route[i][1]);
      }
      npc.setMoving(true);
      npc.setMovingSaved(moving);
      npcList.add(npc);
   }

   private boolean hasMoveAt(int x, int z) {
      Position p;
      for (Enumeration nm = queuedMoves.elements(); nm.hasMoreElements();) {
         p = (Position)nm.nextElement();
         if (p.getX() == x && p.getY() == z) {
            return true;
         }
      }
      return false;
   }

   /**
    * Every call advances wobblePhase through 0, 1, 2. While speedLevel is not 0, calls that land
    * on 1 or 2 add wobble, so the shift depends on how many projections came before in the frame.
    */
   private int toScreenX(int mx, int mu) {
      wobblePhase++;
      if (wobblePhase >= 3) {
         wobblePhase = 0;
      }
      if (wobblePhase == 0 || speedLevel == 0) {
         return mx * halfW - mu * halfW;
      } else {
         return mx * halfW - mu * halfW + wobble;
      }
   }

   /**
    * Levels 0 and 1 give speed 1 with no wobble, 2 gives speed 2, 3 gives speed 3 with a one-pixel
    * wobble, and 4 or more gives speed 3 with two pixels; negative levels count as 0.
    */
   public void setSpeedLevel(int v) {
      speedLevel = v;

      if (v >= LEVEL_FOUR) {
         wobbleAmp = 2;
         moveSpeed = 3;
      } else if (v >= LEVEL_THREE) {
         wobbleAmp = 1;
         moveSpeed = 3;
      } else if (v >= LEVEL_TWO) {
         wobbleAmp = 0;
         moveSpeed = 2;
      } else if (v >= LEVEL_ONE) {
         wobbleAmp = 0;
         moveSpeed = 1;
      } else {
         wobbleAmp = 0;
         moveSpeed = 1;
      }

   }

   public int getSpeedLevel() {
      return speedLevel;
   }

   /**
    * Tiles with the same x + z share a screen row; no wobble is applied vertically.
    */
   private int toScreenY(int mx, int mz) {
      return mz * rowStep + mx * rowStep;
   }

   /**
    * rowsAbove matches visibleRows. rowsBelow leaves out half the hero height, and colsAcross adds
    * one column. Example: screenW 176 gives colsAcross 5, so rowSpan is 11.
    */
   private void computeCenter() {
      int hx = 0;
      int hy = 0;
      int vy = 0;

      while (tileW * hx + halfW < screenW / 2) {
         hx++;
      }
      while (hy * tileH + rowStep < screenH / 2 + roamer.getNode().getHeight() / 2) {
         hy++;
      }
      // Example: screenH 208 with hero height 20 needs vy * 11 + 6 to reach 94, so rowsBelow is 8.
      while (vy * tileH + rowStep < screenH / 2 - roamer.getNode().getHeight() / 2) {
         vy++;
      }

      rowsAbove = hy;
      rowsBelow = vy;
      colsAcross = hx + 1;
   }

   /**
    * Returns true when the top element's sprite equals the registry's floor entry, and false for
    * an empty stack or when the registry has none. The stack itself must exist.
    */
   public boolean isSharedItemAt(int x, int z) {
      if (getTile(x, z).peek() != null) {
         Sprite node = getTile(x, z).peek().getNode();
         if (SharedRegistry.getInstance().get(SharedRegistry.TYPE_FLOOR) != null
               && node.equals(SharedRegistry.getInstance().get(SharedRegistry.TYPE_FLOOR))) {
            return true;
         }
      }
      return false;
   }

   public void killHero() {
      hero.die();
   }

   public void cancelHeroDeath() {
      hero.cancelDeath();
   }

   /**
   *  Enables or disables updating of tiles.
   */
   public void setUpdating(boolean value) {
      updating = value;
   }

   /**
    * Repeated act calls all take effect, as act checks updated only for a flashing Enemy, so at
    * speed 3 an Enemy NPC covers three act steps per frame.
    */
   private void stepUnit(Unit unit) {
      if (unit instanceof Npc && ((Npc)unit).getElement() instanceof Enemy) {
         for (int i = 0; i < moveSpeed; i++) {
            unit.act();
         }
      } else {
         unit.act();
      }
   }

   /**
    * For each registered stack, finds the first ExitPoint whose collectible blocks; the stack
    * counts unless the element right above it is a visible ExitPoint. Example: floor, goal, block
    * counts 0, while floor, goal counts 1. A stack without such an element does not count.
    */
   public int countOpenTargets() {
      int count = 0;
      for (Enumeration es = addedStacks.elements(); es.hasMoreElements();) {
         Element[] icons = ((ElementStack)es.nextElement()).getElements();
         int length = icons.length;
         for (int i = 0; i < length; i++) {
            Element item = icons[i];
            if (item instanceof ExitPoint && ((Collectible)item.getNode()).isBlocking()) {
               if (i < length - 1) {
                  Element next = icons[i + 1];
                  if (next instanceof ExitPoint && ((Collectible)next.getNode()).isVisible()) {
                     break;
                  }
                  count++;
                  break;
               }
               count++;
               break;
            }
         }
      }
      return count;
   }

   /**
    * Returns 0 to max inclusive, so random(1) is a coin flip and random(5) one of six values.
    */
   private int random(int max) {
      return Math.abs(random.nextInt()) % (max + 1);
   }

   /**
   *  Gets the unit that moves an element.
   */
   public Unit findUnitFor(Element element) {
      if (element == null) {
         return null;
      }
      // The board's roamer maps to the hero; otherwise the first NPC whose element equals the
      // argument wins, found by a linear scan that runs several times per tile per frame.
      if (element.equals(roamer)) {
         return hero;
      }
      for (Enumeration se = npcList.elements(); se.hasMoreElements();) {
         Npc npc = (Npc)se.nextElement();
         if (npc.getElement().equals(element)) {
            return npc;
         }
      }
      return null;
   }

   public void resetNpcFlags() {
      for (Enumeration se = npcList.elements(); se.hasMoreElements();) {
         ((Npc)se.nextElement()).resetFlag();
      }
   }

   public void notifyAllActive() {
      for (Enumeration se = npcList.elements(); se.hasMoreElements();) {
         ((Npc)se.nextElement()).setMoving(true);
      }
   }

   /**
    * Pushed blocks (those in npcSlots) are reset in place without a push; every other NPC's
    * element is pushed back onto its home tile.
    */
   public void updateAll() {
      for (Enumeration se = npcList.elements(); se.hasMoreElements();) {
         Npc npc = (Npc)se.nextElement();
         if (!isActiveNpc(npc)) {
            npc.resetToHome(true);
            continue;
         }
         npc.resetToHome(false);
      }
   }

   public void clearIdleNpcs() {
      for (Enumeration se = npcList.elements(); se.hasMoreElements();) {
         Npc npc = (Npc)se.nextElement();
         if (!isActiveNpc(npc)) {
            npc.popTile();
         }
      }
   }

   private boolean isActiveNpc(Npc npc) {
      int max = npcSlots.length;
      for (int i = 0; i < max; i++) {
         if (npc.equals(npcSlots[i])) {
            return true;
         }
      }
      return false;
   }

   public void restoreNpcMoves() {
      for (Enumeration se = npcList.elements(); se.hasMoreElements();) {
         ((Npc)se.nextElement()).restoreMoving();
      }
   }

   /**
    * Runs the NPCs that the tile walk did not reach this frame, such as those off screen or not on
    * top of their stacks.
    */
   public void updateNpcs() {
      Npc npc;
      for (Enumeration se = npcList.elements(); se.hasMoreElements();) {
         npc = ((Npc)se.nextElement());
         if (!npc.isUpdated()) {
            if (npc.equals(hero)) {
               npc.act();
               continue;
            }
            stepUnit(npc);
         }
      }
   }

   public void clearUnits() {
      npcList = null;
   }

   /**
    * Draws the effect of a hero use input: a straight run of tiles from a start tile in one
    * direction, each showing a clipped slice of roamerImage for a few frames.
    */
   public class Trail {
      private int stepCount;
      private int length;
      private int limit;
      private int startX;
      private int startY;
      private int direction;
      private int pad;
      private int spare;
      private int[] coverX;
      private int[] coverY;
      private int[][] routeCells;
      private int waitTicks;
      private int span;
      private int stepDx = 0;
      private int stepDy = 0;
      private int coverCount = 0;
      private boolean active = false;
      private final int tailOffset;

      public Trail() {
         tailOffset = -12;
      }

      /**
       * Arms the trail; stepCount returns to 0, so the next drawTrail call computes the covered
       * tiles.
       */
      public void setRoute(int sx, int sy, int dir, int len, int lim, int sp) {
         startX = sx;
         startY = sy;
         direction = dir;
         length = len;
         limit = lim;
         span = sp;
         stepCount = 0;
         coverCount = 0;
         active = true;
      }

      public void advanceStep() {
         stepCount++;
      }

      public boolean isCovering(int x, int y) {
         for (int i = 0; i < coverCount; i++) {
            if (coverX[i] == x && coverY[i] == y) {
               return true;
            }
         }
         return false;
      }

      public boolean isActive() {
         return active;
      }

      /**
       * True only while stepCount is 0, before coverage has been computed; paint relies on this so
       * the first drawn tile triggers that computation.
       */
      public boolean isFinished() {
         if (stepCount == 0) {
            return true;
         } else {
            return false;
         }
      }

      public void setActive(boolean value) {
         active = value;
      }

      public void drawTrail(Graphics g, int curX, int curY) {
         int i, max;
         // On the first call after setRoute, walks from the start tile until a tile stands higher
         // than the hero's base, lies off the grid or is null. A non-hero Enemy whose base is no
         // higher than the hero's base stops the walk and starts flashing; its tile is not
         // covered.
         if (stepCount == 0) {
            // First step. Get the tiles it affects.
            if (direction == 1) {
               stepDx = 0;
               stepDy = -1;
            } else if (direction == 2) {
               stepDx = 1;
               stepDy = 0;
            } else if (direction == 3) {
               stepDx = 0;
               stepDy = 1;
            } else if (direction == 4) {
               stepDx = -1;
               stepDy = 0;
            }
            int tx = startX;
            int ty = startY;
            int total;
            int heroTotal;
            ElementStack stack;
            do {
               tx += stepDx;
               ty += stepDy;
               if (tx < 0 || tx >= gridSize || ty < 0 || ty >= gridSize) {
                  break;
               }
               stack = getTile(tx, ty);
               if (stack == null)
                  break;
               total = stack.getTotalHeight();
               heroTotal = getTile(hero.getTileX(), hero.getTileY()).getTotalHeight()
                     - roamer.getNode().getHeight();
               Element tail = stack.peek();
               if (tail instanceof Enemy && !((Enemy)tail).isHero()
                     && total - tail.getNode().getHeight() <= heroTotal) {
                  ((Enemy)tail).startFlash();
                  break;
               }
               if (total <= heroTotal) {
                  coverCount++;
               }
            } while (total <= heroTotal);
            // The covered tiles are the first coverCount steps from the start, so coverage is one
            // unbroken run; a coverCount of 0 draws nothing.
            coverX = new int[coverCount];
            coverY = new int[coverCount];
            int cx = startX;
            int cy = startY;
            max = coverCount;
            for (i = 0; i < max; i++) {
               cx = cx + stepDx;
               cy = cy + stepDy;
               coverX[i] = cx;
               coverY[i] = cy;
            }
            // The counter now leaves 0, and paint's advanceStep adds one more at frame end. With
            // the hero's limit of 5, drawing frames see 1, 2, 3 and 4, and the fifth frame turns
            // the trail off.
            stepCount++;
            bodyIndex = 0;
            bodyStep = 0;
            bodyCount = 0;
            return;
         }
         if (stepCount < limit) {
            // index is the phase 0..2. The last covered tile clips to its row 0 step and the first
            // to its row 1 step, a single covered tile counts as last, and middle tiles clip 11
            // pixels. vt lifts every slice to the start tile's base height.
            int index = stepCount % 3;
            for (i = 0, max = coverCount; i < max; i++) {
               if (coverX[i] == curX && coverY[i] == curY) {
                  int t;
                  int mtx = toScreenX(coverX[i], coverY[i]);
                  int mty = toScreenY(coverX[i], coverY[i]);
                  int vt = getTile(startX, startY).getTotalHeight() - roamer.getNode().getHeight();

                  if (i == coverCount - 1) {
                     t = offsetTable[0][index + 1] - offsetTable[0][index];
                     applyDrawOffset(i, index, coverCount);
                     // The clip is the tile's 24-pixel column intersected with the drawable area;
                     // the image is shifted by applyDrawOffset so the wanted part falls inside it.
                     g.setClip(mtx - cameraX, mty - cameraY - 12
                           - vt + drawLift, 24, t);
                     g.clipRect(0, 0, screenW, screenH);
                     g.drawImage(roamerImage, mtx - cameraX + drawOffsetX, mty
                           - cameraY - 12 - vt + drawOffsetY + drawLift,
                           Graphics.LEFT | Graphics.TOP);
                  } else if (i == 0) {
                     t = offsetTable[1][index + 1] - offsetTable[1][index];
                     applyDrawOffset(i, index, coverCount);
                     g.setClip(mtx - cameraX, mty - cameraY - 12 - vt,
                           24, t);
                     g.clipRect(0, 0, screenW, screenH);
                     g.drawImage(roamerImage, mtx - cameraX + drawOffsetX, mty
                           - cameraY - 12 - vt + drawOffsetY,
                           Graphics.LEFT | Graphics.TOP);
                  } else {
                     applyDrawOffset(i, index, coverCount);
                     g.setClip(mtx - cameraX, mty - cameraY - 12 - vt,
                           24, 11);
                     g.clipRect(0, 0, screenW, screenH);
                     g.drawImage(roamerImage, mtx - cameraX + drawOffsetX, mty
                           - cameraY - 12 - vt + drawOffsetY,
                           Graphics.LEFT | Graphics.TOP);
                  }
                  g.setClip(0, 0, screenW, screenH);
                  return;
               }
            }
            return;
         }
         // Now destroy.
         trail.setActive(false);
      }

      /**
       * Sets how far roamerImage is shifted left and up for one covered tile, by direction,
       * position in the run and phase; mult is always 1. Example: direction 2, last tile, phase 1
       * gives x -72 and y -14 with no lift.
       */
      private void applyDrawOffset(int index, int phase, int total) {
         int mult = 1;
         if (direction != 1 && direction != 4) {
            // left | right
            if (direction == 2 || direction == 3) {
               if (index == total - 1) {
                  if (direction == 2) {
                     drawOffsetX = -mult * 24 - 48;
                  } else {
                     drawOffsetX = 0;
                  }
                  drawOffsetY = -offsetTable[0][phase];
                  drawLift = 0;
               } else if (index == 0) {
                  if (direction == 2) {
                     drawOffsetX = -48;
                  } else {
                     drawOffsetX = -(mult * 24);
                  }
                  drawOffsetY = -offsetTable[mult][phase];
                  drawLift = 0;
               } else {
                  if (direction == 2) {
                     drawOffsetX = -(mult - 1) * 24 - 48;
                  } else {
                     drawOffsetX = -24;
                  }
                  drawOffsetY = -offsetTable[1][phase];
                  drawLift = 0;
               }
            }
         } else {
            // up | down
            if (index == total - 1) {
               if (direction == 1) {
                  drawOffsetX = -mult * 24 - 144;
               } else {
                  drawOffsetX = -96;
               }
               drawOffsetY = (roamerImage.getHeight() - offsetTable[0][phase + 1]) * -1;
               drawLift = liftTable[phase];
            } else if (index == 0) {
               if (direction == 1) {
                  drawOffsetX = -144;
               } else {
                  drawOffsetX = -(mult * 24) - 96;
               }
               drawOffsetY = (roamerImage.getHeight() - offsetTable[mult][phase + 1]) * -1;
               drawLift = 0;
            } else {
               if (direction == 1) {
                  drawOffsetX = -(mult - 1) * 24 - 144;
               } else {
                  drawOffsetX = -120;
               }
               drawOffsetY = roamerImage.getHeight() - 11 * (phase + 1);
               drawOffsetY *= -1;
               drawLift = 0;
            }
         }
      }
   }

   /**
    * Moves one element across the grid a tile at a time: along a looping or reversing route, at
    * random, or once as a pushed block. Each act either picks the next target, waits out a pause,
    * moves the pixel offset toward zero, or starts a step, closing x first and then z.
    */
   public class Npc extends Unit {
      private Element element;
      private ObjectList route;
      /**
       * -1 until the first waypoint is taken; a pushed block uses it to tell that its one waypoint
       * has already been set.
       */
      private int routeIndex = -1;
      private int lastDirection;
      private int targetX;
      private int targetY;
      private int pause;
      /**
       * Frames still to wait at the current tile before the next step; set each time a step
       * completes.
       */
      private int pauseTimer;
      private int speed;
      private boolean carrying = false;
      private int behavior;
      private int blockMode;
      /**
       * Last random step taken, which pickRandomStep prefers to repeat.
       */
      private int lastDx = -1;
      private int lastDy = -1;
      /**
       * Route direction; BLOCK_REVERSE flips it when a step is refused.
       */
      private boolean forward = true;
      public static final int BEHAVIOR_PATROL = 1;
      public static final int BEHAVIOR_PUSHED = 2;
      public static final int BEHAVIOR_WANDER = 3;
      public static final int BLOCK_REMOVE = 10;
      public static final int BLOCK_REVERSE = 11;
      /**
       * Set when a toggle is asked for while the unit is moving; applied at the next rest point.
       */
      private boolean toggleRequested = false;

      Npc(int x, int y, Element element, int pause, int speed, int behavior, int blockMode) {
         super();
         init(x, y, element, pause, speed, behavior, blockMode);
      }

      /**
       * Resets the unit for reuse, with (x, y) as its home tile. The route is replaced with a new
       * empty list, and savedMoving keeps its earlier value.
       */
      public void init(int x, int y, Element element, int pause, int speed, int behavior, int blockMode) {
         this.element = element;
         this.pause = pause;
         this.speed = speed;
         route = new ObjectList(10);
         tileX = x;
         tileY = y;
         targetX = tileX;
         targetY = tileY;
         homeX = tileX;
         homeY = tileY;
         offsetX = 0;
         offsetY = 0;
         pauseTimer = 0;
         this.behavior = behavior;
         this.blockMode = blockMode;
         routeIndex = -1;
         direction = 1;
         toggleRequested = false;
         forward = true;
         carrying = false;
      }

      /**
       * Returns the unit to home with no target, pause or route progress. pushBack puts the
       * element back on the home tile, which start uses for NPCs whose element clearIdleNpcs
       * lifted off.
       */
      public void resetToHome(boolean pushBack) {
         offsetX = 0;
         offsetY = 0;
         height = 0;
         if (pushBack) {
            getTile(homeX, homeY).push(element);
         }
         tileX = homeX;
         tileY = homeY;
         targetX = tileX;
         targetY = tileY;
         routeIndex = -1;
         lastDirection = -1;
         forward = true;
         toggleRequested = false;
         pauseTimer = 0;
         carrying = false;
         if (element instanceof Enemy) {
            ((Enemy)element).resetDirection();
            ((Enemy)element).stopFlash();
         }
      }

      public void removeSelf() {
         npcList.remove(this);
      }

      public void restoreMoving() {
         moving = savedMoving;
      }

      protected void setMovingSaved(boolean value) {
         savedMoving = value;
      }

      public void setPause(int value) {
         pause = value;
      }

      public int getPause() {
         return pause;
      }

      public void setSpeed(int value) {
         speed = value;
      }

      public int getSpeed() {
         return speed;
      }

      public void setCarrying(boolean value) {
         carrying = value;
      }

      public boolean isCarrying() {
         return carrying;
      }

      public void addWaypoint(Position pos) {
         route.add(pos);
      }

      public void clearRoute() {
         route.clear();
      }

      /**
       * A stopped unit starts moving at once; a moving one stops at its next rest point through
       * applyToggle.
       */
      protected void requestToggle() {
         if (!moving) {
            moving = true;
            toggleRequested = false;
         } else {
            toggleRequested = true;
         }
      }

      public void addRoutePoint(int x, int y) {
         addWaypoint(new Position(x, y));
      }

      public int getBehavior() {
         return behavior;
      }

      private int random(int max) {
         return Math.abs(Board.this.random.nextInt()) % (max + 1);
      }

      public void popTile() {
         getTile(getTileX(), getTileY()).pop();
      }

      public Element getElement() {
         return element;
      }

      /**
       * Picks a random open neighbour as the next target. When the previous heading is open among
       * n choices, random(n + 10) keeps it for any value above n - 1 as well as for its own index,
       * so with 3 choices it is kept 12 times in 14. With no open neighbour the target is
       * unchanged, and the unit tries again on the next act.
       */
      private void pickRandomStep() {
         Position[] options = new Position[4];
         options[0] = new Position(0, 1);
         options[1] = new Position(0, -1);
         options[2] = new Position(1, 0);
         options[3] = new Position(-1, 0);
         int count = 0;
         for (int i = 0; i < 4; i++) {
            if (!canEnter(tileX + options[i].getX(), tileY + options[i].getY())) {
               options[i] = null;
            } else {
               count++;
            }
         }
         Position[] open = new Position[count];
         int n = 0;
         int lastIndex = -1;
         for (int i = 0; i < 4; i++) {
            if (options[i] != null) {
               open[n] = options[i];
               if (open[n].getX() == lastDx && open[n].getY() == lastDy) {
                  lastIndex = n;
               }
               n++;
            }
         }
         int pick = 0;
         if (open.length == 0) {
            return;
         }
         if (open.length > 1) {
            if (lastIndex == -1) {
               pick = random(open.length - 1);
            } else {
               // prefer keeping the previous heading
               pick = random(open.length + 10);
               if (pick > open.length - 1) {
                  pick = lastIndex;
               }
            }
         }
         targetX = tileX + open[pick].getX();
         targetY = tileY + open[pick].getY();
         lastDx = open[pick].getX();
         lastDy = open[pick].getY();
      }

      /**
       * Skips all movement while its Enemy element flashes, ticking the flash once per frame. A
       * carrier freezes while the hero is dying. The rest runs only while moving.
       */
      public void act() {
         if (element instanceof Enemy && ((Enemy)element).isFlashing()) {
            if (!updated) {
               ((Enemy)element).tickFlash();
               updated = true;
            }
            return;
         }
         if (carrying && hero.isDying()) {
            return;
         }
         if (moving) {
            // At rest on the target, a pending toggle takes this act. Otherwise a wanderer picks a
            // random step, a pushed ExitPoint that already had its waypoint stops and leaves
            // npcList, and any other case advances along the route.
            if (offsetX == 0 && offsetY == 0 && targetX == tileX && targetY == tileY) {
               if (applyToggle()) {
                  return;
               }
               if (behavior == BEHAVIOR_WANDER) {
                  pickRandomStep();
               } else if (behavior == BEHAVIOR_PUSHED && routeIndex != -1) {
                  if (element instanceof ExitPoint) {
                     setMoving(false);
                     removeSelf();
                  }
               } else {
                  // The route must not be empty; a pushed block takes its one waypoint here first.
                  // Forward runs wrap from the last waypoint to the first, and backward runs from
                  // the first to the last. Example: with three waypoints, forward goes 0, 1, 2, 0
                  // and backward from 2 goes 1, 0, 2.
                  if (forward) {
                     if (routeIndex >= route.getSize() - 1) {
                        routeIndex = -1;
                     }
                     routeIndex++;
                  } else if (routeIndex == 0) {
                     routeIndex = route.getSize() - 1;
                  } else {
                     routeIndex--;
                  }
                  Position pos = (Position)route.get(routeIndex);
                  targetX = pos.getX();
                  targetY = pos.getY();
               }
            } else if (offsetX == 0 && offsetY == 0 && (targetX != tileX || targetY != tileY) && pauseTimer > 0) {
               if (applyToggle()) {
                  return;
               }
               pauseTimer--;
               done = true;
            } else if (offsetX != 0 || offsetY != 0 || targetX == tileX && targetY == tileY || pauseTimer != 0) {
               done = false;
               for (int i = 0; i < speed; i++) {
                  offsetX += stepX;
                  offsetY += stepY;
                  if (offsetX == 0 && offsetY == 0) {
                     applyToggle();
                     height = 0;
                     if (element instanceof Enemy) {
                        if (moveSpeed == 1) {
                           pauseTimer = pause;
                        } else if (moveSpeed == 2) {
                           pauseTimer = pause / 2;
                        } else if (moveSpeed == 3) {
                           pauseTimer = 1;
                        }
                     } else {
                        pauseTimer = pause;
                     }
                     if (behavior == BEHAVIOR_PUSHED) {
                        panel.setTargetsLeft(countOpenTargets());
                     }
                     break;
                  }
               }
            } else {
               // Starts a step toward the target: x is closed first, and z only when x already
               // matches. Example: moving from (2, 2) to (4, 5) takes two steps in direction 2 and
               // then three in direction 3.
               if (tileX == targetX && tileY != targetY) {
                  if (targetY > tileY) {
                     startStep(3);
                  } else {
                     startStep(1);
                  }
               } else if (targetX > tileX) {
                  startStep(2);
               } else {
                  startStep(4);
               }
               done = false;
            }
            // A carrier copies its tile and offset to the hero, which flags the camera to recentre
            // or scroll.
            if (carrying) {
               hero.syncPosition(tileX, tileY, offsetX, offsetY);
            }
            updated = true;
         }
      }

      private boolean applyToggle() {
         if (toggleRequested) {
            moving = !moving;
            toggleRequested = false;
            return true;
         }
         return false;
      }

      /**
       * Direction 1 is z - 1, 2 is x + 1, 3 is z + 1 and 4 is x - 1. The element moves to the new
       * tile at once, and the offset places it back over the old tile so act can slide it home.
       */
      private void startStep(int dir) {
         int dx = 0;
         int dy = 0;
         if (dir == 3) {
            dx = 0;
            dy = 1;
         } else if (dir == 1) {
            dx = 0;
            dy = -1;
         } else if (dir == 2) {
            dx = 1;
            dy = 0;
         } else if (dir == 4) {
            dx = -1;
            dy = 0;
         }
         direction = dir;
         if (element.getNode().isAnimated()) {
            if (element instanceof Enemy && direction != lastDirection) {
               ((Enemy)element).setDirection(direction);
            }
         }
         if (canEnter(tileX + dx, tileY + dy)) {
            // Offsets reach zero in 6 increments for directions 2 and 3; directions 1 and 4 start
            // one increment along and need 5. Example: direction 3 starts at (12, -6) and adds
            // (-2, 1) each increment.
            if (dir == 3) {
               stepX = -2;
               stepY = 1;
               offsetX = halfW;
               offsetY = rowStep * -1;
            } else if (dir == 1) {
               stepX = 2;
               stepY = -1;
               offsetX = halfW * -1 + stepX;
               offsetY = rowStep + stepY;
            } else if (dir == 2) {
               stepX = 2;
               stepY = 1;
               offsetX = halfW * -1;
               offsetY = rowStep * -1;
            } else if (dir == 4) {
               stepX = -2;
               stepY = -1;
               offsetX = halfW + stepX;
               offsetY = rowStep + stepY;
            }
            if (getTile(tileX + dx, tileY + dy) == null) {
               setTile(tileX + dx, tileY + dy, new ElementStack(5));
            }
            // A positive drop means stepping down; it is stored as height, which the draw code
            // passes along with the offsets.
            int drop = heightDifference(getTile(tileX + dx, tileY + dy));
            if (drop > 0) {
               height = drop;
            }
            moveTo(tileX, tileY, tileX + dx, tileY + dy);
            lastDirection = direction;
            // Acting straight away starts the slide in the same frame.
            act();
         } else if (blockMode != BLOCK_REMOVE && behavior != BEHAVIOR_PUSHED) {
            if (blockMode == BLOCK_REVERSE) {
               offsetX = 0;
               targetX = tileX;
               targetY = tileY;
               if (forward) {
                  forward = false;
               } else {
                  forward = true;
               }
            }
         } else {
            imageTimer = 5;
            setMoving(false);
            removeSelf();
         }
      }

      /**
       * A deadly element heading onto the hero kills it and stays put. Otherwise the top element
       * moves to the new tile, or the top two while carrying the hero. Steps of pushed ExitPoints
       * are logged in recentMoves for start to undo.
       */
      private void moveTo(int fromX, int fromY, int toX, int toY) {
         if (!carrying) {
            if (element.getNode().isDeadly()) {
               Element target = getTile(toX, toY).peek();
               if (target instanceof Enemy && ((Enemy)target).isHero()) {
                  offsetX = 0;
                  offsetY = 0;
                  height = 0;
                  setMoving(false);
                  hero.die();
                  return;
               }
            }
            moveTopElements(fromX, fromY, toX, toY, 1);
            if (behavior == BEHAVIOR_PUSHED && element instanceof ExitPoint) {
               recentMoves.add(new Position(fromX, fromY));
               recentMoves.add(new Position(toX, toY));
            }
         } else {
            moveTopElements(fromX, fromY, toX, toY, 2);
         }
         tileX = toX;
         tileY = toY;
      }

      /**
       * Drop is the height this element stands at minus the destination's total. Example: current
       * stack 30, own height 10 gives 20; a destination of 12 gives a drop of 8. Positive means
       * stepping down. A carrier also leaves out the hero's height.
       */
      private int heightDifference(ElementStack stack) {
         int base = getTile(tileX, tileY).getTotalHeight() - element.getNode().getHeight();
         if (carrying) {
            base -= hero.getRoamer().getNode().getHeight();
         }
         return base - stack.getTotalHeight();
      }

      public void dispose() {
         element = null;
         route.clear();
         route = null;
      }

      /**
       * Decides whether this unit's element may move onto (x, y). Off-grid tiles and the marker
       * tile are refused. So is a top that is blocking, a pickup, deadly for an Enemy, queued for
       * a wanderer, an Enemy for an ExitPoint, or another non-hero Enemy for an Enemy. Pushed
       * blocks also refuse a non-walkable top.
       */
      private boolean canEnter(int x, int y) {
         if (x >= 0 && x < gridSize && y >= 0 && y < gridSize) {
            if (x == Board.this.targetX && y == Board.this.targetY) {
               return false;
            }
            ElementStack stack = getTile(x, y);
            if (stack != null) {
               Element top = stack.peek();
               if (top != null) {
                  if (blockingElements.contains(top)) {
                     return false;
                  }
                  Sprite node = top.getNode();
                  if (!node.isWalkable() && behavior == BEHAVIOR_PUSHED) {
                     return false;
                  }
                  if (node instanceof Collectible
                        && (((Collectible)node).isPickup() || node.isDeadly() && element instanceof Enemy
                              || hasMoveAt(x, y) && behavior == BEHAVIOR_WANDER)) {
                     return false;
                  }
                  if (top instanceof Enemy && element instanceof ExitPoint) {
                     return false;
                  }
                  if (top instanceof Enemy && !((Enemy)top).isHero() && element instanceof Enemy) {
                     return false;
                  }
                  // Climb check: the destination total minus this unit's base must be at most
                  // reach. Example: a base of 20 accepts a destination of 29 but not 30; pushed
                  // blocks accept no climb at all.
                  int base = getTile(getTileX(), getTileY()).getTotalHeight() - element.getNode().getHeight();
                  int total = stack.getTotalHeight();
                  // A roamer's own height is not counted, since a unit entering its tile stands at
                  // the roamer's base.
                  if (top instanceof Enemy) {
                     total -= node.getHeight();
                  }
                  if (total - base <= reach) {
                     if (total - base > 0 && behavior == BEHAVIOR_PUSHED) {
                        return false;
                     }
                     // A walkable top already owned by an NPC is refused for pushed blocks and
                     // allowed otherwise only when it is an Enemy; a non-walkable top passes only
                     // for an ExitPoint.
                     if (node.isWalkable()) {
                        if (getNpcFor(top) != null) {
                           if (behavior == BEHAVIOR_PUSHED) {
                              return false;
                           }
                           if (top instanceof Enemy) {
                              return true;
                           }
                           return false;
                        }
                        return true;
                     }
                     if (element instanceof ExitPoint) {
                        return true;
                     }
                  }
               } else if (top == null && behavior == BEHAVIOR_PATROL) {
                  return true;
               }
            } else if (element instanceof ExitPoint && behavior == BEHAVIOR_PATROL) {
               return true;
            }
         }
         return false;
      }
   }

   /**
    * The player's unit. Inputs are queued as strings of distinct codes. Each act spins the hero
    * while dying, repeats a held input when the queue is empty, or takes one input to turn, step,
    * push a block or start the trail. A step slides two offset increments per act.
    */
   public class Hero extends Unit {
      private ObjectList inputQueue;
      private Enemy roamer;
      private final int inputUp;
      private final int inputDown;
      private final int inputLeft;
      private final int inputRight;
      private final int inputSpawn;
      private final int inputUse;
      private int lastInput;
      private boolean ready;
      private int currentInput;
      /**
       * Element directly beneath the hero's roamer; startElement is the one from placement, which
       * resetState restores.
       */
      private Element targetElement;
      private Element startElement;
      /**
       * NPC the hero stands on, which carries it; set when a step ends and cleared on the next
       * step.
       */
      private Npc attachedNpc;
      /**
       * NPC stopped while the hero steps onto its element, and restarted when the step ends.
       */
      private Unit pausedUnit;
      /**
       * -1 while alive and 0 to 19 while spinning; reaching 20 costs a life on the next act.
       */
      private int deathTimer;
      private final int deathLength;
      private boolean pickupPending;
      /**
       * Set in the paused scheme after left or right, so the following act steps forward at once.
       */
      private boolean forcedStep;

      Hero() {
         super();
         inputUp = 20480;
         inputDown = 24576;
         inputLeft = 28672;
         inputRight = 32768;
         inputSpawn = 36864;
         inputUse = 40960;
         ready = true;
         currentInput = -1;
         deathTimer = -1;
         deathLength = 20;
         pickupPending = false;
         forcedStep = false;
         inputQueue = new ObjectList(10);
      }

      public void clearInput() {
         lastInput = -1;
         currentInput = -1;
         forcedStep = false;
      }

      public Element getTargetElement() {
         return targetElement;
      }

      public boolean hasAttachedNpc() {
         if (attachedNpc == null) {
            return false;
         }
         return true;
      }

      /**
       * Starts the death spin and notifies the panel, unless the hero is already dying.
       */
      public void die() {
         if (!isDying()) {
            deathTimer = 0;
            panel.onHeroDies();
         }
      }

      public int getTopIndex() {
         ElementStack stack = getTile(tileX, tileY);
         if (stack.getCount() > 0) {
            return stack.getCount() - 1;
         }
         return -1;
      }

      public void clearQueue() {
         inputQueue.clear();
      }

      public void cancelDeath() {
         if (isDying()) {
            deathTimer = -1;
         }
      }

      public boolean isCarrying() {
         return false;
      }

      /**
       * Places the hero at (x, y), with that tile as home and under as the element it stands on;
       * the facing is copied from the roamer.
       */
      public void init(Enemy roam, Element under, int x, int y) {
         roamer = roam;
         if (roam != null) {
            direction = roam.getDirection();
         }
         targetElement = under;
         startElement = under;
         ready = true;
         lastInput = -1;
         currentInput = -1;
         tileX = x;
         homeX = tileX;
         tileY = y;
         homeY = tileY;
         offsetX = 0;
         offsetY = 0;
         height = 0;
      }

      public Enemy getRoamer() {
         return roamer;
      }

      public void popTile() {
         getTile(getTileX(), getTileY()).pop();
      }

      /**
       * Returns the hero home: its roamer is pushed there unless already on top, and inputs, the
       * attached NPC and the standing element are reset. The home stack must not be empty.
       */
      public void resetState() {
         offsetX = 0;
         offsetY = 0;
         height = 0;
         if (!getTile(homeX, homeY).peek().equals(roamer)) {
            getTile(homeX, homeY).push(roamer);
         }
         tileX = homeX;
         tileY = homeY;
         currentInput = -1;
         lastInput = -1;
         ready = true;
         inputQueue.clear();
         targetElement = startElement;
         done = false;
         attachedNpc = null;
         roamer.resetDirection();
         direction = roamer.getDirection();
      }

      /**
       * Copies a carrier's tile and offset; a tile change asks for a recentre, and an offset
       * change alone for a scroll.
       */
      public void syncPosition(int x, int y, int ox, int oy) {
         int change = 0;
         if (ox != offsetX || oy != offsetY) {
            offsetX = ox;
            offsetY = oy;
            change = 2;
         }
         if (x != tileX || y != tileY) {
            tileX = x;
            tileY = y;
            change = 1;
         }
         if (change == 1) {
            recenterCamera = true;
         } else if (change == 2) {
            scrollCamera = true;
         }
      }

      /**
       * Always true, and setMoving below leaves it so; the draw checks therefore treat the hero as
       * in motion whenever done is false.
       */
      public boolean isMoving() {
         return true;
      }

      public boolean isDying() {
         if (deathTimer > -1 && deathTimer <= 20) {
            return true;
         }
         return false;
      }

      public void setMoving(boolean value) {}

      public void act() {
         // A deathTimer of 20 means the spin has finished: instead of acting, the timer is cleared
         // and the panel is told a life is lost.
         if (deathTimer != 20) {
            if (deathTimer > -1 && deathTimer < 20) {
               // spin while dying
               direction = rotate(direction, 1);
               roamer.setDirection(direction);
               roamer.update();
               deathTimer++;
            } else if (inputQueue.getSize() == 0 && ready && !forcedStep) {
               if (inputQueue.getSize() == 0 && ready) {
                  if (active) {
                     // repeat the last held input
                     if (paused && (lastInput == inputUp || lastInput == inputDown || lastInput == inputLeft || lastInput == inputRight)
                           || !paused && (lastInput == inputUp || lastInput == inputDown)) {
                        inputQueue.add(String.valueOf(lastInput));
                        act();
                     }
                  } else {
                     done = true;
                  }
               }
            } else {
               // A forced step acts as up. Otherwise a new input is taken only when ready, so a
               // step already sliding keeps its current input.
               if (forcedStep) {
                  currentInput = inputUp;
               } else if (ready) {
                  currentInput = Integer.parseInt((String)inputQueue.first());
                  inputQueue.removeAt(0);
               }
               // Use starts the trail in the roamer's facing, spending one shot, when the facing
               // tile exists, the hero is not riding an NPC and a shot is left.
               if (currentInput == inputUse) {
                  int dir = roamer.getDirection();
                  int dx = 0;
                  int dy = 0;
                  if (dir == 1) {
                     dx = 0;
                     dy = -1;
                  } else if (dir == 2) {
                     dx = 1;
                     dy = 0;
                  } else if (dir == 3) {
                     dx = 0;
                     dy = 1;
                  } else if (dir == 4) {
                     dx = -1;
                     dy = 0;
                  }
                  if (tileX + dx >= 0 && tileX + dx < gridSize && tileY + dy >= 0
                        && tileY + dy < gridSize && !hasAttachedNpc()
                        && getTile(tileX + dx, tileY + dy) != null) {
                     int shots = panel.getShots();
                     if (shots > 0) {
                        panel.setShots(shots - 1, true);
                        trail.setRoute(tileX, tileY, dir, 0, 5, 1);
                     }
                  }
               } else if (currentInput == inputSpawn) {
                  int dir = roamer.getDirection();
                  int dx = 0;
                  int dy = 0;
                  if (dir == 1) {
                     dx = 0;
                     dy = -1;
                  } else if (dir == 2) {
                     dx = 1;
                     dy = 0;
                  } else if (dir == 3) {
                     dx = 0;
                     dy = 1;
                  } else if (dir == 4) {
                     dx = -1;
                     dy = 0;
                  }
                  if (tileX + dx >= 0 && tileX + dx < gridSize && tileY + dy >= 0
                        && tileY + dy < gridSize) {
                     ElementStack stack = getTile(tileX + dx, tileY + dy);
                     if (stack != null) {
                        Element top = stack.peek();
                        if (top != null && top instanceof ExitPoint && ((Collectible)top.getNode()).isVisible()) {
                           trail.setActive(false);
                           int length = npcSlots.length;
                           Npc npc = null;
                           for (int i = 0; i < length; i++) {
                              if (npcSlots[i] == null) {
                                 npcSlots[i] = new Npc(tileX + dx, tileY + dy, top, 0, 2, Npc.BEHAVIOR_PUSHED, Npc.BLOCK_REMOVE);
                                 npc = npcSlots[i];
                                 break;
                              }
                              if (npcSlots[i] != null && !npcSlots[i].isMoving()) {
                                 npcSlots[i].clearRoute();
                                 npcSlots[i].init(tileX + dx, tileY + dy, top, 0, 2, Npc.BEHAVIOR_PUSHED, Npc.BLOCK_REMOVE);
                                 npc = npcSlots[i];
                                 break;
                              }
                           }
                           if (npc != null) {
                              int destX = 0;
                              int destY = 0;
                              // Example: a hero at (3, 4) facing direction 2 on a 20-tile grid
                              // sends a mode 0 block to (19, 4) and a mode 1 block to (5, 4), one
                              // tile past the block.
                              if (((Collectible)top.getNode()).getPushMode() == 0) {
                                 // slide to the edge of the grid
                                 if (dx != 0) {
                                    if (dx > 0) {
                                       destX = gridSize - 1;
                                    } else {
                                       destX = 0;
                                    }
                                    destY = tileY;
                                 } else {
                                    if (dy > 0) {
                                       destY = gridSize - 1;
                                    } else {
                                       destY = 0;
                                    }
                                    destX = tileX;
                                 }
                              } else if (((Collectible)top.getNode()).getPushMode() == 1) {
                                 destX = tileX + dx * 2;
                                 destY = tileY + dy * 2;
                              }
                              Position dest = new Position(destX, destY);
                              // The waypoint is added and the unit registered only when the
                              // destination lies on the block's row or column and differs from its
                              // tile.
                              if (npc.getTileX() != dest.getX() && npc.getTileY() == dest.getY()
                                    || npc.getTileY() != dest.getY() && npc.getTileX() == dest.getX()) {
                                 npc.addWaypoint(dest);
                                 npc.setMoving(true);
                                 npcList.add(npc);
                              }
                           }
                        }
                     }
                  }
               } else if (currentInput == inputLeft) {
                  // In the unpaused scheme, left turns one step through 1, 4, 3, 2 and right
                  // through 1, 2, 3, 4, after first turning round if the last input was down. In
                  // the paused scheme the hero faces direction 4 or 2 and steps at once through
                  // forcedStep.
                  if (!paused) {
                     if (lastInput == inputDown) {
                        direction = rotate(direction, 2);
                     }
                     direction = rotate(direction, -1);
                     roamer.setDirection(direction);
                     lastInput = inputLeft;
                     ready = true;
                  } else {
                     lastInput = inputLeft;
                     ready = true;
                     if (direction != 4) {
                        roamer.setDirection(4);
                        direction = 4;
                     }
                     forcedStep = true;
                     act();
                  }
                  trail.setActive(false);
               } else if (currentInput == inputRight) {
                  if (!paused) {
                     if (lastInput == inputDown) {
                        direction = rotate(direction, 2);
                     }
                     direction = rotate(direction, 1);
                     roamer.setDirection(direction);
                     lastInput = inputRight;
                     ready = true;
                  } else {
                     lastInput = inputRight;
                     ready = true;
                     if (direction != 2) {
                        roamer.setDirection(2);
                        direction = 2;
                     }
                     forcedStep = true;
                     act();
                  }
                  trail.setActive(false);
               } else {
                  trail.setActive(false);
                  // Mid-step, the hero slides two increments per act while the background scrolls
                  // the opposite way. At rest, an NPC paused by this step restarts, the hero
                  // attaches to any NPC under it, and pending pickups are collected.
                  if (!ready) {
                     for (int i = 0; i < 2; i++) {
                        offsetX += stepX;
                        offsetY += stepY;
                        panel.scrollBackground(stepX * -1, stepY * -1);
                        if (i == 0) {
                           roamer.update();
                        }
                        if (offsetX == 0 && offsetY == 0) {
                           if (pausedUnit != null) {
                              pausedUnit.setMoving(true);
                              pausedUnit = null;
                           }
                           height = 0;
                           ready = true;
                           attachNpc(targetElement);
                           if (pickupPending) {
                              collectPickups();
                              pickupPending = false;
                           }
                        }
                        scrollCamera = true;
                        if (offsetX == 0 && offsetY == 0) {
                           break;
                        }
                     }
                  } else {
                     // Unpaused, up walks the current facing, turning round first if the last
                     // input was down, and down turns round unless already walking down, so
                     // holding down keeps walking the reversed way. Paused, up faces 1 and down
                     // faces 3.
                     if (!paused) {
                        if (currentInput == inputUp) {
                           if (lastInput == inputDown) {
                              direction = rotate(direction, 2);
                           }
                           lastInput = inputUp;
                        } else if (currentInput == inputDown) {
                           if (lastInput == -1 || lastInput == inputUp || lastInput == inputLeft || lastInput == inputRight) {
                              direction = rotate(direction, 2);
                           }
                           lastInput = inputDown;
                        }
                     } else if (currentInput == inputUp) {
                        if (!forcedStep) {
                           if (direction != 1) {
                              roamer.setDirection(1);
                              direction = 1;
                           }
                           lastInput = inputUp;
                        }
                     } else if (currentInput == inputDown && !forcedStep) {
                        if (direction != 3) {
                           roamer.setDirection(3);
                           direction = 3;
                        }
                        lastInput = inputDown;
                     }
                     forcedStep = false;
                     // While standing on an NPC's element, the hero may only step off when its
                     // synced offset is zero, that is when the carrier is at rest; a refused step
                     // shows the image for 5 frames.
                     int occupied = 0;
                     if (getNpcFor(targetElement) != null) {
                        occupied = 1;
                     }
                     if (direction == 1) {
                        boolean open = canStepTo(tileX, tileY - 1);
                        if (open && occupied == 0 || open && occupied != 0 && offsetX == 0 && offsetY == 0) {
                           stepTo(0, -1, 2, -1, halfW * -1, rowStep);
                        } else {
                           imageTimer = 5;
                        }
                     } else if (direction == 2) {
                        boolean open = canStepTo(tileX + 1, tileY);
                        if (open && occupied == 0 || open && occupied != 0 && offsetX == 0 && offsetY == 0) {
                           stepTo(1, 0, 2, 1, halfW * -1, rowStep * -1);
                        } else {
                           imageTimer = 5;
                        }
                     } else if (direction == 3) {
                        boolean open = canStepTo(tileX, tileY + 1);
                        if (open && occupied == 0 || open && occupied != 0 && offsetX == 0 && offsetY == 0) {
                           stepTo(0, 1, -2, 1, halfW, rowStep * -1);
                        } else {
                           imageTimer = 5;
                        }
                     } else if (direction == 4) {
                        boolean open = canStepTo(tileX - 1, tileY);
                        if (open && occupied == 0 || open && occupied != 0 && offsetX == 0 && offsetY == 0) {
                           stepTo(-1, 0, -2, -1, halfW, rowStep);
                        } else {
                           imageTimer = 5;
                        }
                     }
                     // An NPC under the new standing element is stopped for the slide if it was
                     // moving, and restarted when the step ends.
                     Unit unit = getNpcFor(targetElement);
                     if (unit != null && !ready) {
                        if (unit.isMoving()) {
                           pausedUnit = unit;
                           pausedUnit.setMoving(false);
                        } else {
                           pausedUnit = null;
                        }
                     }
                  }
               }
            }
            updated = true;
         } else {
            deathTimer = -1;
            panel.onLifeLost();
         }
      }

      /**
       * Completes the level when no open targets remain; otherwise reports that some do.
       */
      private void onGoal() {
         if (countOpenTargets() == 0) {
            minimap = false;
            panel.onLevelComplete();
            inputQueue.clear();
         } else {
            panel.onTargetsRemaining();
         }
      }

      /**
       * Handles what lies under the hero: a deadly element kills it, and a blocking ExitPoint runs
       * the goal check. Pickups are popped from under the roamer one by one, logged in moveLog and
       * reported, recursing while the next element beneath is also a pickup.
       */
      private void collectPickups() {
         if (targetElement != null) {
            Sprite node = targetElement.getNode();
            if (node.isDeadly()) {
               Unit unit = findUnitFor(targetElement);
               if (unit != null) {
                  unit.setMoving(false);
               }
               die();
            } else {
               if (targetElement instanceof ExitPoint && blockingElements.contains(targetElement)) {
                  onGoal();
                  return;
               }
               if (node instanceof Collectible && ((Collectible)node).isPickup()) {
                  ElementStack stack = getTile(tileX, tileY);
                  if (stack != null) {
                     Enemy self = (Enemy)stack.pop();
                     ExitPoint item = (ExitPoint)stack.pop();
                     targetElement = stack.peek();
                     moveLog.add(item);
                     moveLog.add(new Position(tileX, tileY));
                     Position pos = new Position(tileX, tileY);
                     pos.setType(4);
                     panel.onPickup(item, pos);
                     pickupPending = true;
                     stack.push(self);
                     collectPickups();
                  }
               } else {
                  pickupPending = false;
               }
               recenterCamera = true;
            }
         }
      }

      /**
       * Starts a step onto the neighbour at (dx, dy). A deadly top kills the hero and stops its
       * NPC, and a blocking ExitPoint runs the goal check without moving. An open ExitPoint
       * toggles its frame and asks every non-pushed ExitPoint NPC to toggle.
       */
      private void stepTo(int dx, int dy, int sx, int sy, int ox, int oy) {
         panel.onMove();
         ElementStack stack = getTile(tileX + dx, tileY + dy);
         targetElement = stack.peek();
         Sprite node = targetElement.getNode();
         if (node.isDeadly()) {
            Unit unit = findUnitFor(targetElement);
            if (unit != null) {
               unit.setMoving(false);
            }
            die();
         } else {
            if (targetElement instanceof ExitPoint && blockingElements.contains(targetElement)) {
               onGoal();
               return;
            }
            if (targetElement instanceof ExitPoint && ((ExitPoint)targetElement).isOpen()) {
               ((ExitPoint)targetElement).toggleFrame();
               for (Enumeration se = npcList.elements(); se.hasMoreElements();) {
                  Unit unit = (Unit)se.nextElement();
                  if (unit instanceof Npc) {
                     Npc npc = (Npc)unit;
                     if (npc.getElement() instanceof ExitPoint && npc.getBehavior() != Npc.BEHAVIOR_PUSHED) {
                        npc.requestToggle();
                     }
                  }
               }
            }
            // A pickup top is removed and logged before the move. Then the offset is set back over
            // the old tile, the roamer moves onto the new stack, and any carrier is released.
            done = false;
            if (node instanceof Collectible && ((Collectible)node).isPickup()) {
               ExitPoint item = (ExitPoint)stack.pop();
               Position pos = new Position(tileX + dx, tileY + dy);
               moveLog.add(item);
               moveLog.add(pos);
               Position marker = new Position(tileX + dx, tileY + dy);
               marker.setType(4);
               panel.onPickup(item, marker);
            }
            stepX = sx;
            stepY = sy;
            offsetX = ox;
            offsetY = oy;
            updateHeight(stack);
            moveTopElements(tileX, tileY, tileX + dx, tileY + dy, 1);
            if (attachedNpc != null) {
               attachedNpc.setCarrying(false);
               attachedNpc = null;
            }
            tileX += dx;
            tileY += dy;
            recenterCamera = true;
            ready = false;
            act();
         }
      }

      private void attachNpc(Element element) {
         Unit unit = findUnitFor(element);
         if (unit != null && unit instanceof Npc) {
            attachedNpc = (Npc)unit;
            attachedNpc.setCarrying(true);
         }
      }

      private void updateHeight(ElementStack stack) {
         int drop = heightDifference(stack);
         if (drop > 0) {
            height = drop;
         }
      }

      /**
       * Rotates through 1 to 4, with positive steps counting up and negative steps down, wrapping
       * at the ends. Example: rotate(4, 1) is 1, rotate(1, -1) is 4, and rotate(d, 2) turns round,
       * swapping 1 with 3 and 2 with 4.
       */
      private int rotate(int dir, int steps) {
         int index = dir - 1;
         byte[] dirs = new byte[4];
         dirs[0] = 1;
         dirs[1] = 2;
         dirs[2] = 3;
         dirs[3] = 4;
         int sign = -1;
         if (steps < 0) {
            sign = 1;
            steps *= -1;
         }
         for (int i = 0; i < steps; i++) {
            index -= 1 * sign;
            if (index > 3) {
               index = 0;
            } else if (index < 0) {
               index = 3;
            }
         }
         return dirs[index];
      }

      /**
       * The hero's base is its tile total minus the roamer's height; a positive result is a step
       * down, stored as height while sliding.
       */
      private int heightDifference(ElementStack stack) {
         return getTile(tileX, tileY).getTotalHeight() - roamer.getNode().getHeight() - stack.getTotalHeight();
      }

      public void queueUp() {
         inputQueue.add(String.valueOf(inputUp));
      }

      public void queueDown() {
         inputQueue.add(String.valueOf(inputDown));
      }

      public void queueRight() {
         inputQueue.add(String.valueOf(inputRight));
      }

      public void queueLeft() {
         inputQueue.add(String.valueOf(inputLeft));
      }

      public void queueSpawn() {
         inputQueue.add(String.valueOf(inputSpawn));
      }

      public void queueUse() {
         inputQueue.add(String.valueOf(inputUse));
      }

      /**
       * The hero may enter only an existing, non-empty, walkable stack off the marker tile whose
       * climb is at most reach. Example: a base of 10 accepts a total of 19 but not 20. A stack
       * topped by an NPC's element is open when that element is a non-flashing Enemy or when the
       * NPC is at rest.
       */
      private boolean canStepTo(int x, int y) {
         if (x >= 0 && x < gridSize && y >= 0 && y < gridSize) {
            if (x == Board.this.targetX && y == Board.this.targetY) {
               return false;
            }
            ElementStack stack = getTile(x, y);
            if (stack == null) {
               return false;
            }
            Element top = stack.peek();
            if (top == null) {
               return false;
            }
            Sprite node = top.getNode();
            if (node.isWalkable()) {
               int total = stack.getTotalHeight();
               // A roamer's or pickup's own height is left out, since the hero stands at its base.
               if (top instanceof Enemy) {
                  total -= node.getHeight();
               } else if (node instanceof Collectible && ((Collectible)node).isPickup()) {
                  total -= ((Collectible)node).getHeight();
               }
               if (total - (getTile(tileX, tileY).getTotalHeight() - roamer.getNode().getHeight()) <= reach) {
                  Unit unit = getNpcFor(top);
                  if (unit != null) {
                     if (top instanceof Enemy) {
                        if (((Enemy)top).isFlashing()) {
                           return false;
                        }
                        return true;
                     }
                     if (!(top instanceof Enemy) && unit.getOffsetX() == 0 && unit.getOffsetY() == 0) {
                        return true;
                     }
                     return false;
                  }
                  return true;
               }
            }
         }
         return false;
      }

      public void dispose() {
         inputQueue.clear();
         inputQueue = null;
         roamer = null;
         targetElement = null;
         startElement = null;
         attachedNpc = null;
         pausedUnit = null;
      }
   }

   /**
    * State shared by the hero and NPCs: tile and home, a pixel offset from the tile's projection
    * that steps back to zero after each move, the climb height, a direction from 1 to 4, and
    * per-frame flags.
    */
   public abstract class Unit {
      protected int offsetX;
      protected int offsetY;
      protected int height;
      protected int stepX;
      protected int stepY;
      protected int homeX;
      protected int homeY;
      protected int tileX;
      protected int tileY;
      protected int direction;
      protected boolean savedMoving = false;
      protected boolean moving = false;
      protected boolean done = false;
      /**
       * Set by act and cleared by paint each frame, so a unit reached twice in one frame acts only
       * once.
       */
      protected boolean updated = false;

      protected void resetFlag() {
         updated = false;
      }

      protected boolean isUpdated() {
         return updated;
      }

      protected int getOffsetX() {
         return offsetX;
      }

      protected int getOffsetY() {
         return offsetY;
      }

      protected int getHeight() {
         return height;
      }

      protected int getTileX() {
         return tileX;
      }

      protected int getTileY() {
         return tileY;
      }

      protected int getDirection() {
         return direction;
      }

      protected void restoreMoving() {
         moving = savedMoving;
      }

      protected boolean isMoving() {
         return moving;
      }

      protected boolean isDone() {
         return done;
      }

      protected void setMoving(boolean value) {
         moving = value;
      }

      public abstract void act();

      public abstract boolean isCarrying();
   }

   /**
    * Tile coordinate or move record; type is -1 unless set, and pickup markers passed to the panel
    * use 4.
    */
   public class Position {
      private int x;
      private int y;
      private int type = -1;

      Position(int x, int y) {
         this.x = x;
         this.y = y;
      }

      public void setType(int value) {
         type = value;
      }

      public int getType() {
         return type;
      }

      public int getX() {
         return x;
      }

      public int getY() {
         return y;
      }
   }
}
