/*
 * Reads packed game resources: init decodes the images, animations and sprite types into the
 * shared registry, and transform builds a Board from one map file by placing elements on tiles and
 * applying hero, exit, target, direction and trigger records. Both read binary streams strictly in
 * sequence, so every skipped record must consume exactly its byte count. Collectible elements
 * placed by transform are kept in a static list so tiles can share one ExitPoint instance, and
 * init must fill the registry before transform looks ids up.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class LevelLoader extends TileMapLoader
{
    private GameCanvas   game;
    private int             currentLevel;
    
    /**
     * Object's class serves only to reach getResourceAsStream; the leading slash in each resource
     * name makes it an absolute path.
     */
    private final Class   loaderClass;
    
    /* holds all componentes placed in a level for edit- and game-mode*/
    private static Vector placedComponents;
    
    public LevelLoader(GameCanvas game)
    {
        this.game = game;
        loaderClass = (new Object()).getClass();
        // The list is static, so each new loader replaces the one that getPlacedComponents hands
        // to every caller.
        placedComponents = new Vector();
    }

    public int getCurrentLevel()
    {
        return currentLevel;
    }

    /**
     * loads the referenced components into the shared registry
     */
    public void init(int mapIndex) throws Exception
    {
        try {
            if(mapIndex >= 0)
                loadMapInfo(mapIndex);
           
            // images.dat holds only raw image bytes; their count, sizes and type numbers come from
            // game.dat, so the two streams must advance together.
            InputStream inpImages = loaderClass.getResourceAsStream("/images.dat");
            DataInputStream imageStream = new DataInputStream(inpImages);

            InputStream inpGame = loaderClass.getResourceAsStream("/game.dat");
            
            DataInputStream tstream = new DataInputStream(inpGame);
            //clean-up all resources
            status = "deinit GCTS";
            // Clearing first means every registry lookup below starts from an empty registry.
            SharedRegistry.getInstance().clearAll();
            status = "GC()";
            System.gc();
            
            // status is updated before each step so the wrapped exception at the end names the
            // record that failed.
            status ="IMG START";
            int imgCount = tstream.readInt();
            Image images[] = new Image[imgCount];
            int size = 0;
            int fromType = 0;
            byte[] sdata = null;
            // Each image record is a size and a type number; the bytes are decoded, or skipped by
            // size so the next record in images.dat starts at the right offset.
            for(int i = 0; i < imgCount; i++) {
                size = tstream.readInt();
                fromType = tstream.readInt();
                status ="constr img: "+i;
                // only load image-data if it will actually be required 
                if(containsValue(fromType)) {
                    // check if the SharedRegistry has an image for this type allready,
                    // in this case skip this image 
                    if(SharedRegistry.getInstance().get(fromType) == null) {
                        status ="constr img2: "+i +", SIZE="+size+", fromType="+fromType +", NR="+imgCount+", MEM: " + Runtime.getRuntime().freeMemory();
                        if(imageStream != null) {status += ", stream ok";}else{status += ", stream NULL";}

                        // The buffer is sized exactly to the record, and readFully throws on a
                        // short stream instead of decoding partial data.
                        sdata = new byte[size];
                        imageStream.readFully(sdata);
                        status += ("CI!="+sdata);
                        images[i] = Image.createImage(sdata,0,sdata.length);
                        status += ("OK");
                    }
                    else {
                        // The bytes are skipped and the slot stays null, which makes any animation
                        // using this image incomplete below.
                        imageStream.skipBytes(size);
                    }
                }
                else { 
                    images[i] = null;
                    imageStream.skipBytes(size);

                }
            }
            imageStream.close();
            
            status ="ANIM START";
            // Each animation record is a frame count, a delay, a type, then one image index per
            // frame.
            int animCount = tstream.readInt();
            Animation animations[] = new Animation[animCount];
            int frameCount = 0;
            for(int i = 0 ; i < animCount; i++) {
                status ="constr anim:"+i;
                frameCount = tstream.readInt();
                Image[] frames = new Image[frameCount];
                
                int delay = tstream.readInt();
                
                int type = tstream.readInt();
                
                int frame = 0;
                boolean allFound = true;
                
                // Both branches read one index per frame the same way; an index at or beyond
                // imgCount throws and aborts init.
                for(int k = 0; k < frames.length;) {
                    if(type == 1) {
                        frame = tstream.readInt();
                        frames[k] = images[frame];
                        
                        if(images[frame] == null) { allFound = false; }
                        
                        // add the read frame to the current animation
                        k++;
                    }
                    else {
                        frame = tstream.readInt();
                        frames[k] = images[frame];

                        if(images[frame] == null) { allFound = false; }
                        k++;
                    }
                }
                // An animation is built only when every frame image exists; type 1 becomes
                // directional, type 2 single, and any other type or missing frame leaves the slot
                // null.
                if(allFound) {
                    if(type == 1)
                        animations[i] = new Animation(
                            frames, delay, Animation.TYPE_DIRECTIONAL);
                    else if(type == 2)
                        animations[i] = new Animation(
                                frames, delay, Animation.TYPE_SINGLE);
                }
            }
                        
            // Each define record starts with its sprite kind: 1 makes an AnimatedSprite, 2 an
            // animated Collectible, 3 a still Collectible.
            int defines = tstream.readInt();
            for(int i = 0; i < defines; i++) {
                status ="constr type: "+i;
                fromType = tstream.readInt();
                
                // only if the type is required - this guarantees that this 
                // is also the first occurence of the value 
                if(containsValue(i) &&
                SharedRegistry.getInstance().get(i) == null) {
                    // Need is tested with the define index i, the number transform later passes to
                    // the registry as an id. A needed record reads four ints (node, height,
                    // walkable, deadly), plus seven more for kinds 2 and 3; node indexes the
                    // animations for kinds 1 and 2 and the images for kind 3.
                    status = "type needed: "+i;
                    int node = tstream.readInt();
                    int height = tstream.readInt();
                    boolean walkable = toBoolean(tstream.readInt());
                    boolean deadly = toBoolean(tstream.readInt());
                    
                    boolean pickup = false, visible = false, rotateable = false, blocking = false;
                    int amount = 0, kind = 0, pushMode = 0;
                    if(fromType == 2 ||
                       fromType == 3) {
                        pickup = toBoolean(tstream.readInt());
                        visible = toBoolean(tstream.readInt());
                        amount = tstream.readInt();
                        kind = tstream.readInt();
                        pushMode = tstream.readInt();
                        
                        rotateable = toBoolean(tstream.readInt());
                        blocking = toBoolean(tstream.readInt());
                    }
                    
                    // A kind other than 1, 2 or 3 leaves entry null, and that null is still stored
                    // for this define.
                    Sprite entry = null;

                    if(fromType == 1) {
                        entry = new AnimatedSprite(
                            animations[node], height, walkable, deadly);
                    }
                    else if(fromType == 2) {
                        entry = new Collectible(
                            animations[node], height, walkable, deadly, pickup, amount, 
                            visible,pushMode,blocking,kind);
                    }
                    else if(fromType == 3) {
                            entry = new Collectible(
                                images[node], height, walkable, deadly, pickup, amount,
                                visible,pushMode,blocking,kind);
                    }
                    // With ready set every define makes one add call in order, skipped ones adding
                    // null below; otherwise set places the entry at index i.
                    if(ready) {
                        status = "adding type: "+i;
                        SharedRegistry.getInstance().add(entry);                                
                    }
                    else {
                        status = "setting type: "+i;
                        SharedRegistry.getInstance().set(entry,i);
                    }
                  }
                  else {
                        //skip the data of the unused type
                        if(fromType == 2 ||
                           fromType == 3) 
                            tstream.skipBytes(44);
                        else 
                            tstream.skipBytes(16);
                        
                        // The skip sizes match the read branch: 16 bytes for the four common ints,
                        // 44 when the seven extra ints of kinds 2 and 3 follow.
                        if(ready) {
                            status ="adding type NULL";
                            SharedRegistry.getInstance().add(null);
                        }
                      }
            }  
            // Dropping the local arrays lets unregistered images and animations be collected,
            // while registered sprites keep theirs.
            images = null;
            animations = null;
            System.gc();
            
            tstream.close();   
            // Clearing ready makes any later init store entries with set instead of add.
            ready = false;
        }
        catch(Exception e)
        {            
            // Every failure is rethrown with the last status text; only the message of the cause
            // is kept, not its stack trace.
            throw new Exception("ERROR S60 LOADER: " + status + " | " +e.getMessage());
        }
    }


    /**
     * Scans the elements already placed for one whose node is a Collectible equal to entry. An
     * invisible match is returned for sharing; a visible match or no match gives null, so the
     * caller makes its own ExitPoint, and Enemy nodes never match.
     */
    private Element findSharedComponent(int type, Sprite entry)
    {
        Element retval;
        Sprite reference;
        Enumeration iter = placedComponents.elements();
        
        
        //search for an equal instance in the level
        // note that this mechanism doesnt work for Enemy and that makes sense ^ ^
        while(iter.hasMoreElements())
        {
            retval = (Element)iter.nextElement();
            reference = retval.getNode();
            
            if(reference instanceof Collectible && entry.equals(reference))
            {
                // a visible collectible needs a new instance, thus
                // null is returned
                if (((Collectible)reference).isVisible())
                    return null;
                else
                    return retval;
            }
        }
        return null;
    }
    
    public Board transform(Board board, int level, int colorStyle, int colorRgb)throws Exception
    {             
        int entriesCount;
        Element entry = null;
        Sprite reference = null;
        // Emptied first, so sharing only happens between tiles of the map now being read.
        placedComponents.removeAllElements();
        InputStream inp = null;
        
        try
        {
            inp  = loaderClass.getResourceAsStream("/map_" + level + ".dat"); 
            DataInputStream tstream = new DataInputStream(inp);
            
            // The header is three ints: the side length used for both board dimensions, the
            // player's shot count, then a count; the tile grid follows.
            int mapSize = tstream.readInt();
            int shotCount = tstream.readInt();
            entriesCount = tstream.readInt();
            
            currentLevel = level;
            // Map 99 carries an extra UTF string after the header, read only to move past it.
            if(level == 99) {
                tstream.readUTF();
            }
            // An existing board is disposed and dropped before the new one is built, so old and
            // new tile data are not held at the same time.
            if(board == null) board  = new Board(mapSize, game,colorStyle,colorRgb);
            else { 
                    board.dispose();
                    board = null;
                    System.gc();
                    board  = new Board(mapSize, game,colorStyle,colorRgb);
            }
            System.gc();
            
            
            game.setShots(shotCount,false);
            
            // Cells come in the order (0,0), (0,1) up to (0,mapSize-1), then (1,0) and so on, each
            // as a count followed by that many registry ids.
            for(int idx = 0,count;idx < mapSize; idx++)
               for(int idy = 0;idy < mapSize; idy++) {
                   
                   count = tstream.readInt();
                   
                   for(int k = 0,id; k < count; k++) {
                       id = tstream.readInt();
  
                       // Ids are registry indices, so init must have filled the registry first.
                       reference = SharedRegistry.getInstance().get(id);
                       entry = null;
                       
                       // A Collectible reuses an invisible ExitPoint already placed for an equal
                       // sprite, or gets a new one that is recorded for later tiles; each
                       // AnimatedSprite gets its own Enemy, and any other reference, including
                       // null, leaves entry null.
                       if(reference instanceof Collectible) {
                           entry = findSharedComponent(id,reference);
                           
                           if(entry == null) {
                               entry = new ExitPoint((Collectible)reference);
                               placedComponents.addElement(entry);
                           }
                       }
                       else if(reference instanceof AnimatedSprite) {
                           entry = new Enemy((AnimatedSprite)reference);
                       }
                       
                       /**
                        * always add a new Element to the board - there can be
                        * Elements of the same entry for different factors like
                        * the direction of movement when it will be set
                        */
                       if(board.getTile(idx,idy) == null)
                           board.setTile(idx,idy, new ElementStack(5));
                       // A tile's stack is created on its first id with room for 5; every id
                       // pushes one entry, null included.
                       board.getTile(idx,idy).push(entry);
                       
                       // Checked once per id, so a tile holding two blocking ids is passed to
                       // addTile twice.
                       if(reference instanceof Collectible)
                            if(((Collectible)reference).isBlocking())
                                board.addTile(board.getTile(idx,idy));
                   }
               }//board tiles
                        
            /* initialize static informations such as locations and predefined
             * variables such as statics solids etc 
             */
            int row, column, id = 0;
            
            // set mapPos for hero and origin
            
            row =tstream.readInt();
            // The hero record is a row, a column and an id; the element trimStack returns for them
            // must be an Enemy, which is marked as hero and placed.
            column=tstream.readInt();
           
            id = tstream.readInt();
            
            entry = trimStack(board.getTile(row,column),id);
            
            if(entry instanceof Enemy) {
                ((Enemy)entry).setHero(true);
                board.placeHero(((Enemy)entry), row, column);
            }
            else throw new Exception("can't set an non-actor component as hero");
            
            //get exit-points
            entriesCount = tstream.readInt();
            
            // Each exit record is x, y and an id, resolved on its tile the same way; anything
            // other than an ExitPoint aborts the load.
            for(int i = 0,xidx,yidx,type; i < entriesCount; i++) {
                xidx = tstream.readInt();
                yidx = tstream.readInt();
                type = tstream.readInt();
                                
                entry = trimStack(board.getTile(xidx,yidx), type);
                
                if(entry instanceof ExitPoint)
                    board.addPendingUnit((ExitPoint)entry);
                else
                    throw new Exception("can't set an actor as exit-point");
            }
            
            //read target locations
            int x,y;
            // Target locations are coordinate pairs handed to queueMove in file order.
            entriesCount = tstream.readInt();
            for(int i = 0; i < entriesCount; i++) {
                x = tstream.readInt();
                y = tstream.readInt();    
                 
                board.queueMove(x, y);
            }
            
            // read the start directions of actors
            entriesCount = tstream.readInt();
            // Start directions apply to the top element of the tile, which must be an Enemy;
            // setStartDirection also sets its current direction.
            for(int i = 0,direction; i < entriesCount; i++) {
                x = tstream.readInt();
                y = tstream.readInt();    
                direction = tstream.readInt();
                
                entry = board.getTile(x,y).peek();
                if(entry instanceof Enemy)
                    ((Enemy)entry).setStartDirection(direction);
                else throw new Exception("can't set start direction for a non-actor component");
            }
            
            
            // next read the exit-points of the level which start open
            entriesCount = tstream.readByte();
            
            // This section reads single bytes for the count and each coordinate, unlike the int
            // sections around it, and a top element that is not an ExitPoint is passed over
            // without error.
            for(int i = 0; i < entriesCount; i++) {
                x = tstream.readByte();
                y = tstream.readByte();    
                
                entry = board.getTile(x,y).peek();
                
                if(entry instanceof ExitPoint)
                    ((ExitPoint)entry).setOpen(true);
            }
            
            // try to initialize and set triggers per tile
            entriesCount = tstream.readInt();
            // A trigger record is x, y, an origin id, on and off numbers, a visible flag, two size
            // ints, then a point count followed by that many x, y pairs.
            for(int i = 0,origin, onNo, offNo, visible, pointCount; i < entriesCount; i++) {
                x = tstream.readInt();
                y = tstream.readInt();
                origin = tstream.readInt();
                
                ElementStack tile = board.getTile(x,y);
                
                entry = trimStack(tile,origin);
                
                onNo=tstream.readInt();
                offNo=tstream.readInt();
                visible=tstream.readInt();
                
                int[] tmpSize = new int[2];
                tmpSize[0]=tstream.readInt();
                tmpSize[1]=tstream.readInt();
        
                pointCount = tstream.readInt();
                int[][] coordinates = new int[pointCount][2];
                
                for(int j = 0; j < pointCount; j++) {
                    coordinates[j][0] = tstream.readInt();
                    coordinates[j][1] = tstream.readInt();
                }
                
                //if the element is shared, the tile gets its own instance
                if(findSharedComponent(-1,
                entry.getNode()) != null) {
                    // findSharedComponent returns non-null only for an invisible Collectible, so
                    // the cast holds; the tile's top is popped and the private ExitPoint pushed,
                    // and it is not added to placedComponents.
                    entry = new ExitPoint((Collectible)entry.getNode());
                    tile.pop();
                    tile.push(entry);
                }
                
                board.spawnNpc(x,y,entry,onNo,offNo,coordinates,
                        tmpSize[0],tmpSize[1],toBoolean(visible));
            }
           return board; 
        }
        catch (Exception ex) 
        {
            // Any failure, including the format checks above, is printed and replaced by an
            // exception naming only the level; the finally block closes the stream either way.
            ex.printStackTrace();
            throw new Exception("error while reading the level: " + level);
        }
        finally
        {
            if(inp != null) inp.close();
        }
    }
    
     /**
      * Returns the live static list, so callers see the elements recorded by the latest transform.
      */
     public static Vector getPlacedComponents() {
        return placedComponents;
    }
     
     /**
      * A holder for two Collectibles and five ints with getters; clear drops the Collectible
      * references and keeps the numbers.
      */
     class LevelLink {
         
         private Collectible source;
         private Collectible target;
         private int s;
         private int t;
         private int left;
         private int top;
         private int flag;
         
         public LevelLink(Collectible source, Collectible target, int s, int t, int left, int top, int flag) {
    
             this.source = source;
             this.flag = flag;
             this.left = left;
             this.top = top;
             this.target = target;
             this.s = s;
             this.t = t;
         }
         
         public Collectible getSource() {
            return source;
         }
         
         public Collectible getTarget() {
             return target;
         }
         
         public int getLeft() {
            return left;
         }
         
         public int getTop() {
             return top;
         }
         
         public int getKind() {
            return this.s;
         }
         
         public int getSize() {
            return this.t;
         }
         
         public int getFlag() {
            return flag;
         }
         
         public void clear() {
             source = null;
             target = null;
         }
     }

}
