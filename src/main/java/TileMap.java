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
            if(this.tiles != null) {
                this.tiles = null;
            }

            if(this.images != null) {
                this.images = null;
            }

            InputStream r = this.getClass().getResourceAsStream(path);

            if(r == null) {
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

            int bidimensionnal;
            for(bidimensionnal = 0; bidimensionnal < tileSetCount; ++bidimensionnal) {
                atlasPath[bidimensionnal] = dis.readUTF();
            }

            for(bidimensionnal = 0; bidimensionnal < layerCount; ++bidimensionnal) {
                boolean paintMask;
                if(version >= 7) {
                    dis.readByte();
                    paintMask = dis.readBoolean();
                } else {
                    dis.readShort();
                    paintMask = false;
                    if(bidimensionnal < tileSetCount) {
                        atlasPath[bidimensionnal] = null;
                    }
                }

                if(paintMask) {
                    // Rows are stored with their own lengths
                    this.tiles[bidimensionnal] = new byte[this.rows][];

                    for(int j = 0; j < this.rows; ++j) {
                        short argPackColor = dis.readShort();
                        this.tiles[bidimensionnal][j] = new byte[argPackColor];

                        for(int k = 0; k < argPackColor; ++k) {
                            this.tiles[bidimensionnal][j][k] = dis.readByte();
                        }
                    }
                } else {
                    this.tiles[bidimensionnal] = new byte[this.rows][this.columns];

                    for(int j = 0; j < this.rows; ++j) {
                        for(int k = 0; k < this.columns; ++k) {
                            byte argPack = dis.readByte();
                            this.tiles[bidimensionnal][j][k] = argPack;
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
