/*
 * Serves tiles from one local archive file through osmdroid's provider chain. The caller sets the
 * tile source with setConfig and the listener with setListener, then calls load. load adds a
 * file-archive provider for the source's file, and that provider takes the tile source current at
 * that moment, so setConfig must come first.
 */
package app.tileprovider;

import android.content.Context;

import app.source.TileSource;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.ZipFileArchive;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * Tile provider for an offline tile archive (a zip with name/z/x/y tiles, or another archive
 * type osmdroid reads). load() opens the archive of the source and reports to the listener.
 */
public class TileLoader extends MapTileProviderArray {

    public interface LoadListener {
        void onLoaded();

        void onError(String message);
    }

    private final String archiveName;
    private LoadListener listener;

    public TileLoader(IRegisterReceiver receiver, String archiveName) {
        // Starts with osmdroid's default tile source, which setConfig replaces.
        super(TileSourceFactory.DEFAULT_TILE_SOURCE, receiver);
        this.archiveName = archiveName;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public void setConfig(ITileSource config) {
        setTileSource(config);
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    public void load(IRegisterReceiver receiver, TileSource source, Context context) {
        File file = source.getFile();
        // A missing file reports onError and adds no provider.
        if (file == null || !file.exists()) {
            if (listener != null) listener.onError("File not found: " + archiveName);
            return;
        }
        IArchiveFile archive = ArchiveFileFactory.getArchiveFile(file);
        // getArchiveFile gives null for a file type osmdroid cannot open. No provider is then
        // added, yet onLoaded is still called below.
        if (archive != null) {
            // Tiles are found under whatever folder name the archive uses.
            if (archive instanceof ZipFileArchive) {
                ((ZipFileArchive) archive).setIgnoreTileSource(true);
            }
            // Uses the receiver passed to load, not the one given to the constructor. A second
            // call to load adds another provider.
            mTileProviderList.add(new MapTileFileArchiveProvider(receiver, getTileSource(),
                    new IArchiveFile[]{archive}));
        }
        if (listener != null) listener.onLoaded();
    }
}
