/*
 * Reads metadata tags from one asset's byte range on the worker thread of an InfoLoadTask and
 * returns them as a LoadResult. Any runtime failure of the retriever gives LoadResult.empty()
 * instead. The retriever is released and the descriptor closed in the finally block, whichever way
 * the method exits.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags; it closes the descriptor when done.
 */
class AssetInfoLoader extends InfoLoadTask<AssetFileDescriptor> {

    AssetInfoLoader(LoadListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's bytes within the file that the
            // descriptor opens.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return LocalInfoLoader.readTags(retriever);
        } catch (RuntimeException e) {
            return LoadResult.empty();
        } finally {
            LocalInfoLoader.release(retriever);
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }
}
