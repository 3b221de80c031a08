package unnamed;

/**
 * One map level: its size, tile set, tile map entry and background.
 */
public final class LevelData {
    public int width;
    public int height;
    public boolean hasTiles;
    public boolean hasBackground;
    public int tilesetId;
    public int mapId;
    public int columns;
    public int rows;
    /**
     * Pixel size of one tile: 15 columns of 16 pixels span 240.
     */
    public int tileWidth;
    public int tileHeight;
    public int backgroundId;
}
