package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile-based scrolling map.
 *
 * Renders into an off-screen buffer, then copies to screen.
 * This way maps larger than the screen can be scrolled.
 *
 */
public final class TileMap {

    /**
     * The tile map's off-screen buffer.
     */
    private Image buffer;

    /**
     * The width of the off-screen buffer (in pixels).
     */
    private int bufferWidth;

    /**
     * The height of the off-screen buffer (in pixels).
     */
    private int bufferHeight;

    /**
     * The x position of the "view" within the game world.
     * The screen is positioned on top of the view.
     */
    public int viewX;

    /**
     * The y position of the "view" within the game world.
     * The screen is positioned on top of the view.
     */
    public int viewY;

    /**
     * The x position of the view when the tiles were last painted to the
     * buffer.
     */
    private int drawnX;

    /**
     * The y position of the view when the tiles were last painted to the
     * buffer.
     */
    private int drawnY;

    /**
     * True if this tile map contains tiles.
     * If false, the size of the map is taken from the level data.
     */
    private boolean hasTiles;

    /**
     * True if this tile map has a background image.
     */
    private boolean hasBackground;

    /**
     * The tile set image.
     */
    private Image tileset;

    /**
     * The number of tiles per row in the tile set.
     * This determines how the source image is sliced.
     */
    private int tilesPerRow;

    /**
     * The number of columns (a.k.a. tiles per row in the map).
     */
    public int columns;

    /**
     * The number of rows (a.k.a. tiles per column in the map).
     */
    public int rows;

    /**
     * The width of a tile, in pixels.
     */
    public static int tileWidth;

    /**
     * The height of a tile, in pixels.
     */
    public static int tileHeight;

    /**
     * A 2D array of tile IDs; zero means no tile is drawn.
     */
    private short[][] tiles;

    /**
     * The background image drawn behind the tiles.
     */
    private Image background;

    /**
     * Loads a tile map from the level data.
     */
    public TileMap(LevelData level) {
        loadLevel(level);
    }

    /**
     * Loads a new level.
     */
    private void loadLevel(LevelData level) {
        hasTiles = level.hasTiles;
        hasBackground = level.hasBackground;
        if(hasTiles) {
            tileset = MediaLoader.getImage(5, level.tilesetId);

            /* Read the map data. */
            ByteArrayInputStream byteStream;
            DataInputStream dataStream;
            byteStream = new ByteArrayInputStream(
                    MediaLoader.readMediaEntry("/media/m_d_map", level.mapId));
            dataStream = new DataInputStream(byteStream);
            try {
                columns = dataStream.readInt();
                rows = dataStream.readInt();
                tileWidth = dataStream.readInt();
                tileHeight = dataStream.readInt();

                // Slices the tile set into columns by whole tiles; any leftover width on the right
                // of the tile set image is never used.
                tilesPerRow = (tileset.getWidth() / tileWidth);

                /* Create a 2D array to house the tiles. */
                tiles = new short[rows][columns];

                /* Read the tiles in row by row. */
                for(int i = 0; i < rows; i++) {
                    for(int j = 0; j < columns; j++) {
                        tiles[i][j] = dataStream.readShort();
                    }
                }
                dataStream.close();
            }
            catch(IOException err) {
                err.printStackTrace();
            }

            /* Set the dimensions of the buffer (screen is 240x320). */
            // A screen and a part tile on each side, but never more columns than the map has.
            bufferWidth =
                    Math.min(columns, columns * tileWidth <= 240
                        ? columns
                        : (240 % tileWidth == 0
                            ? (240/tileWidth) + 1
                            : (240/tileWidth) + 2))
                * tileWidth;
            // Same sizing rule against the 320-pixel screen height; with 16-pixel tiles a tall map
            // gets 21 buffer rows (336 px).
            bufferHeight =
                    Math.min(rows, rows * tileHeight <= 320
                        ? rows
                        : (320 % tileHeight == 0
                            ? (320/tileHeight) + 1
                            : (320/tileHeight) + 2))
               * tileHeight;

            /* Draw the tiles into the off-screen buffer. */
            buffer = Image.createImage(bufferWidth, bufferHeight);
            Graphics graphics = buffer.getGraphics();
            // The buffer starts black, so tile ID zero and any rows or columns left unread show as
            // black.
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            // Only the top-left block of the map that fits the buffer is drawn here; the rest is
            // drawn later by refreshTiles as the view scrolls.
            for(int i = 0; i < bufferHeight/tileHeight; i++) {
                for(int j = 0; j < bufferWidth/tileWidth; j++) {
                    if(tiles[i][j] > 0) {
                        // Tile IDs are stored one-based so that zero can mean an empty cell;
                        // drawTile takes the zero-based index.
                        drawTile(graphics, tiles[i][j]-1, j*tileWidth, i*tileHeight);
                    }
                }
            }
        }
        else {
            columns = level.columns;
            rows = level.rows;
            tileWidth = level.tileWidth;
            tileHeight = level.tileHeight;
        }

        /* Set the offset of the map on the game screen. */
        if(columns*tileWidth <= 240) {
            GameState.screenOffsetX = (240 - columns*tileWidth)/2;
        }
        else {
            GameState.screenOffsetX = 0;
        }
        if(rows*tileHeight <= 320) {
            // The shift by one halves the value, the same as the division used for the x offset.
            GameState.screenOffsetY = (320 - rows*tileHeight) >> 1;
        }
        else {
            GameState.screenOffsetY = 0;
        }

        /* Read the background image. */
        if(hasBackground)
            background = MediaLoader.getImage(1, level.backgroundId);
    }

    /**
     * Handles scrolling.
     */
    public final void refreshTiles() {

        // Maps without tiles have no buffer, so there is nothing to scroll.
        if(tileset == null)
            return;

        // The buffer wraps around: map column c is kept in buffer column c % bufferColumns, so
        // scrolling only redraws the columns that came into view instead of the whole buffer.
        if(viewX > drawnX) {

            /* Draw new columns of tiles along the x-axis. */
            Graphics graphics = buffer.getGraphics();
            int bufferColumns  = buffer.getWidth()/tileWidth;
            int bufferRows     = buffer.getHeight()/tileHeight;
            int mapColumnStart = drawnX/tileWidth;
            int mapColumnEnd   = viewX/tileWidth;
            int mapRowStart    = drawnY/tileHeight;
            // A jump wider than the buffer would redraw the same buffer columns more than once, so
            // only the last bufferColumns columns are drawn.
            if(mapColumnEnd-mapColumnStart > bufferColumns) {
                mapColumnStart = mapColumnEnd-bufferColumns;
            }
            for(int i = mapColumnStart; i < mapColumnEnd; i++) {
                // When scrolling right, the column that comes into view sits one whole buffer
                // width ahead of the column that went out of view.
                int mapColumn = bufferColumns + i;
                for(int j = 0; j < buffer.getHeight()/tileHeight; j++) {
                    int mapRow = mapRowStart + j;
                    // Cells outside the map are skipped, so edges near the borders keep whatever
                    // was in the buffer before.
                    if(mapRow  >= 0 && mapRow   < rows)
                    if(mapColumn >= 0 && mapColumn < columns) {
                        if(tiles[mapRow][mapColumn] > 0) {
                            drawTile(graphics, tiles[mapRow][mapColumn]-1,
                                     tileWidth *(mapColumn % bufferColumns),
                                     tileHeight*(mapRow    % bufferRows));
                        }
                    }
                }
            }

            drawnX = viewX;
        }

        // When scrolling left, the new columns are the map columns themselves, walked from the old
        // start down to the new one, including both ends.
        if(viewX < drawnX) {

            /* Draw new columns of tiles along the x-axis. */
            Graphics graphics = buffer.getGraphics();
            int bufferColumns  = buffer.getWidth()/tileWidth;
            int bufferRows     = buffer.getHeight()/tileHeight;
            int mapColumnStart = drawnX/tileWidth;
            int mapColumnEnd   = viewX/tileWidth;
            int mapRowStart    = drawnY/tileHeight;
            if(mapColumnStart-mapColumnEnd > bufferColumns) {
                mapColumnStart = mapColumnEnd+bufferColumns;
            }
            for(int i = mapColumnStart; i >= mapColumnEnd; i--) {
                int mapColumn = i;
                for(int j = 0; j < buffer.getHeight()/tileHeight; j++) {
                    int mapRow = mapRowStart + j;
                    if(mapRow  >= 0 && mapRow   < rows)
                    if(mapColumn >= 0 && mapColumn < columns) {
                        if(tiles[mapRow][mapColumn] > 0) {
                            drawTile(graphics, tiles[mapRow][mapColumn]-1,
                                     tileWidth *(mapColumn % bufferColumns),
                                     tileHeight*(mapRow    % bufferRows));
                        }
                    }
                }
            }

            drawnX = viewX;
        }

        // Same wrap-around rule for rows: map row r lives in buffer row r % bufferRows, and the
        // new row is one buffer height below the row that went out of view.
        if(viewY > drawnY) {

            /* Draw new rows of tiles along the y-axis. */
            Graphics graphics = buffer.getGraphics();
            int bufferRows     = buffer.getHeight()/tileHeight;
            int bufferColumns  = buffer.getWidth()/tileWidth;
            int mapRowStart    = drawnY/tileHeight;
            int mapRowEnd      = viewY/tileHeight;
            int mapColumnStart = drawnX/tileWidth;
            if(mapRowEnd-mapRowStart > bufferRows) {
                mapRowStart = mapRowEnd-bufferRows;
            }
            for(int i = mapRowStart; i < mapRowEnd; i++) {
                for(int j = 0; j < buffer.getWidth()/tileWidth; j++) {
                    int mapRow = bufferRows + i;
                    int mapColumn = mapColumnStart + j;
                    if(mapRow  >= 0 && mapRow   < rows)
                    if(mapColumn >= 0 && mapColumn < columns) {
                        if(tiles[mapRow][mapColumn] > 0) {
                            drawTile(graphics, tiles[mapRow][mapColumn]-1,
                                     tileWidth *(mapColumn % bufferColumns),
                                     tileHeight*(mapRow    % bufferRows));
                        }
                    }
                }
            }

            drawnY = viewY;
        }

        // Upward scroll: redraws the rows from the old start down to the new one, including both
        // ends.
        if(viewY < drawnY) {

            /* Draw new rows of tiles along the y-axis. */
            Graphics graphics = buffer.getGraphics();
            int bufferColumns  = buffer.getWidth()/tileWidth;
            int bufferRows     = buffer.getHeight()/tileHeight;
            int mapRowStart    = drawnY/tileHeight;
            int mapRowEnd      = viewY/tileHeight;
            int mapColumnStart = drawnX/tileWidth;
            if(mapRowStart-mapRowEnd > bufferRows) {
                mapRowStart = mapRowEnd+bufferRows;
            }
            for(int i = mapRowStart; i >= mapRowEnd; i--) {
                for(int j = 0; j < buffer.getWidth()/tileWidth; j++) {
                    int mapRow = i;
                    int mapColumn = mapColumnStart + j;
                    if(mapRow  >= 0 && mapRow   < rows)
                    if(mapColumn >= 0 && mapColumn < columns) {
                        if(tiles[mapRow][mapColumn] > 0) {
                            drawTile(graphics, tiles[mapRow][mapColumn]-1,
                                     tileWidth*(mapColumn % bufferColumns),
                                     tileHeight*(mapRow % bufferRows));
                        }
                    }
                }
            }

            drawnY = viewY;
        }
    }

    /**
     * Draws a single tile to the off-screen buffer.
     *
     * @param graphics the buffer
     * @param index the index of the tile in the tile set
     * @param x - the x position of the tile within the buffer
     * @param y - the y position of the tile within the buffer
     */
    private void drawTile(Graphics graphics, int index, int x, int y) {
        // Tile index is read row-major across the tile set; with 8 tiles per row, index 11 is row
        // 1, column 3.
        int tileRow = index/tilesPerRow;
        int tileColumn = index%tilesPerRow;
        graphics.drawRegion(tileset,
                            tileColumn*tileWidth, tileRow*tileHeight,
                            tileWidth, tileHeight,
                            0, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Paints the tile map to the screen.
     */
    public final void paint(Graphics graphics) {
        // The background image scrolls with the view, one to one, and is drawn behind the tiles.
        if(hasBackground) {
            graphics.drawImage(background, GameState.screenOffsetX - viewX,
                                        GameState.screenOffsetY - viewY,
                                        Graphics.TOP|Graphics.LEFT);
        }
        if(hasTiles) {
            // Undoes the wrap-around in the buffer. With a 256-px buffer and viewX 300, the buffer
            // is drawn at 256 - 300 = -44 px plus the screen offset.
            int x = GameState.screenOffsetX - viewX + (viewX/buffer.getWidth())*buffer.getWidth();
            int y = GameState.screenOffsetY - viewY + (viewY/buffer.getHeight())*buffer.getHeight();
            graphics.drawImage(buffer, x, y, Graphics.TOP|Graphics.LEFT);
            // Because the buffer wraps, the screen may need a second copy below, to the right, and
            // in the corner to fill it.
            if(y + buffer.getHeight() < 320) {
                graphics.drawImage(buffer, x, y + buffer.getHeight(), Graphics.TOP|Graphics.LEFT);
            }
            if(x + buffer.getWidth() < 240) {
                graphics.drawImage(buffer, x + buffer.getWidth(), y, Graphics.TOP|Graphics.LEFT);
            }
            if(y + buffer.getHeight() < 320 && x + buffer.getWidth() < 240) {
                graphics.drawImage(buffer, x + buffer.getWidth(), y + buffer.getHeight(), Graphics.TOP|Graphics.LEFT);
            }
        }
    }
}
