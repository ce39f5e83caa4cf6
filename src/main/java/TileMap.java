/*
 * Reads a versioned binary tile map into tiles[layer][row][column] byte arrays. The header gives
 * the grid size and the layer and tile set counts, and fields added in versions 4 and 5 are
 * skipped. Tile set paths follow, then each layer, which is either a full rows-by-columns grid or,
 * when its paint flag is set in version 7 and later, rows stored with their own lengths.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class TileMap {
    public byte[][][] tiles;
    public short columns;
    public short rows;
    private Image[] images;

    public final void load(String path, boolean argVisible) {
        try {
            // Previous map data is dropped before reading, so it is not kept after a failed load.
            if(this.tiles != null) {
                this.tiles = null;
            }

            if(this.images != null) {
                this.images = null;
            }

            InputStream r = this.getClass().getResourceAsStream(path);

            if(r == null) {
                // A missing resource fails with the path as the message; like any other error, it
                // is rethrown unchecked.
                throw new Exception(path);
            }

            DataInputStream dis = new DataInputStream(r);
            short version = dis.readShort();
            this.columns = dis.readShort();
            this.rows = dis.readShort();
            short layerCount = dis.readShort();
            byte tileSetCount = dis.readByte();
            dis.readByte();
            if(version >= 4) {
                dis.readShort();
            }

            if(version >= 5) {
                dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
            }

            this.tiles = new byte[layerCount][][];
            String[] atlasPath = new String[tileSetCount];

            int i;
            for(i = 0; i < tileSetCount; ++i) {
                atlasPath[i] = dis.readUTF();
            }

            for(i = 0; i < layerCount; ++i) {
                boolean paintMask;
                // Before version 7, a layer has a two-byte header and is always a full grid.
                if(version >= 7) {
                    dis.readByte();
                    paintMask = dis.readBoolean();
                } else {
                    dis.readShort();
                    paintMask = false;
                    if(i < tileSetCount) {
                        atlasPath[i] = null;
                    }
                }

                if(paintMask) {
                    // Rows are stored with their own lengths
                    this.tiles[i] = new byte[this.rows][];

                    for(int j = 0; j < this.rows; ++j) {
                        // Each row's length prefix can differ from columns, so rows may be short
                        // or ragged.
                        short length = dis.readShort();
                        this.tiles[i][j] = new byte[length];

                        for(int k = 0; k < length; ++k) {
                            this.tiles[i][j][k] = dis.readByte();
                        }
                    }
                } else {
                    // Row-major: the columns bytes of each row are read in order.
                    this.tiles[i] = new byte[this.rows][this.columns];

                    for(int j = 0; j < this.rows; ++j) {
                        for(int k = 0; k < this.columns; ++k) {
                            this.tiles[i][j][k] = dis.readByte();
                        }
                    }
                }
            }

            dis.close();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
